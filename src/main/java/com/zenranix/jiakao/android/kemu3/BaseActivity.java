/*
 * Frames every screen in one shared layout: a header with back button, title and right button,
 * above a main panel. onCreate is final and sets base_layout, then initUI binds the header, puts
 * the subclass content into the panel and calls onViewLoad last, so subclasses set up their views
 * there. The back key and back button both go through doButtonLeft, which finishes by default. By
 * default the right button flashes a white overlay, captures the screen to a file and opens Share
 * with takePhoto set. The title text is kept across saved instance state.
 */
package com.zenranix.jiakao.android.kemu3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.ui.MarqueeText;
import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

public abstract class BaseActivity extends Activity {
	/**
	 * Created while the activity is built on the main thread, so work posted here from worker
	 * threads runs on the UI thread.
	 */
	protected Handler handler = new Handler();
	protected LinearLayout mainPanel;
	protected Button btnBack, btnRight;
	private MarqueeText titleView;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_layout);

		initUI(savedInstanceState);
	}

	/**
	 * Toasts are dropped once the activity is finishing; posting through handler lets callers on
	 * any thread use this.
	 */
	protected void showMessage(final String message) {
		if (!isFinishing()) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// titleView was set by initUI during onCreate, which runs before onRestoreInstanceState.
		titleView.setText(savedInstanceState.getCharSequence("titleView"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("titleView", titleView.getText());
	}

	private void initUI(Bundle savedInstanceState) {
		mainPanel = (LinearLayout) findViewById(R.id._main_panel);
		titleView = (MarqueeText) findViewById(R.id.top_title);
		btnBack = (Button) findViewById(R.id.top_back);
		btnRight = (Button) findViewById(R.id.top_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doButtonLeft();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doButtonRight();
			}
		});

		int layoutId = getLayoutId();
		View view;
		// An id of 0 means the subclass builds its content in code through getLayoutView.
		if (layoutId == 0) {
			view = getLayoutView();
		} else {
			view = View.inflate(this, layoutId, null);
		}
		mainPanel.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Runs after the content is in the panel, so subclasses can find their views there.
		onViewLoad(savedInstanceState, view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handle = true;
			doButtonLeft();
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	public void setTopTitleWithoutTrail(String title) {
		titleView.setText(title);
	}

	public void setTopTitle(String title) {
		titleView.setText(MiscUtils.addTrail(title, 7));
	}

	protected void doButtonLeft() {
		finish();
	}

	/**
	 * Makes a flash effect: a full-screen white view covers the window, the capture runs on a
	 * later handler turn, then a worker thread fades the overlay over 20 steps of 50 ms, about one
	 * second, removes it and opens Share.
	 */
	protected void doButtonRight() {
		// A one-element array lets the anonymous classes set and read a flag that a final local
		// could not hold.
		final boolean[] data = new boolean[1];
		final View view = new View(this);
		view.setBackgroundColor(0xffffffff);
		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.TYPE_APPLICATION,
			WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, PixelFormat.TRANSLUCENT);
		wm.addView(view, lp);
		handler.post(new Runnable() {

			@Override
			public void run() {
				MyApplication.getInstance().playCaptureSound();
				DataUtils.captureScreen(BaseActivity.this, DataUtils.getCaptureCurrentFile());
				data[0] = true;
				new Thread() {
					@Override
					public void run() {
						// Fade the white overlay out over 20 steps
						for (int i = 0; i < 20; i++) {
							// Alpha drops by 255 / 20.0 = 12.75 each step while the colour stays
							// white: i = 0 gives 0xff, i = 1 gives 242, i = 19 gives 12.75, cast
							// to 12.
							final int bgColor = ((int) (0xff - 255 / 20.0 * i) << 24) | 0xffffff;
							MiscUtils.sleep(50);
							// View changes go through handler because this loop runs on a worker
							// thread.
							handler.post(new Runnable() {
								public void run() {
									view.setBackgroundColor(bgColor);
								}
							});
						}
						handler.post(new Runnable() {
							public void run() {
								try {
									// If removal throws, the error is ignored and the Share step
									// still runs.
									wm.removeViewImmediate(view);
								} catch (Exception e) {
								}
							}
						});
						while (!data[0]) {
							MiscUtils.sleep(50);
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								Intent goTakePhoto = new Intent(BaseActivity.this, Share.class);
								goTakePhoto.putExtra("takePhoto", true);
								startActivity(goTakePhoto);
							}
						});
					}
				}.start();
			}
		});
	}

	protected void hideHeader() {
		// GONE hides the header area of base_layout without leaving space for it.
		findViewById(R.id.common_header).setVisibility(View.GONE);
	}

	protected void onViewLoad(Bundle savedInstanceState, View view) {
	}

	/**
	 * Only used when getLayoutId returns 0.
	 */
	protected View getLayoutView() {
		return null;
	}

	protected abstract int getLayoutId();

}
