/*
 * Shows the message center page in a WebView, or, when the launching intent asks for a message
 * whose click URL is stored, opens that URL in a separate HTML5WebView screen and then closes
 * itself. onViewLoad reads the intent in showMessageIfNeed, which sets showMessageDetail and
 * needLoadDetail, and only then calls initUI, which picks between a timed finish and building the
 * WebView. The WebViewClient, the touch listener and the bottom buttons share the flags
 * loadZipDetail and receiveError. These flags decide when history is cleared, when the bundled
 * error page is shown, and whether the left button reloads the start page. The Back key and the
 * top-left button both leave through doButtonLeft.
 */
package com.zenranix.jiakao.android.kemu3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.message.MessageDBUtils;
import cn.callalin.android.common.message.MessageUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.Setting;

public class MessageActivity extends BaseActivity {

	/**
	 * Intent extra keys read by this activity; the detail key acts only together with a non-empty
	 * INTENT_SHOW_MESSAGE_ID.
	 */
	public static final String INTENT_SHOW_MESSAGE_DETAIL = "show_message";

	public static final String INTENT_LOAD_DETAIL = "load_message_detail";

	public static final String INTENT_SHOW_MESSAGE_ID = "show_message_id";

	public static final String INTENT_SHOW_TOP_PANEL = "showTopPanel";

	public static final String INTENT_SHOW_TOOL_BAR = "showToolBar";

	public static final String INTENT_SHOW_REFRESH_BUTTON = "showRefreshBtn";

	private Handler handler;

	/**
	 * Set only when a stored click URL was found and opened in HTML5WebView; initUI then builds no
	 * WebView.
	 */
	private boolean showMessageDetail;

	/**
	 * Starts from INTENT_LOAD_DETAIL and is also set when the message has no stored click URL; the
	 * first finished page load consumes it.
	 */
	private boolean needLoadDetail;

	private String messageId;

	/**
	 * Preference file and key holding netFirst; both are also handed to the chrome client and the
	 * callalin URI handler.
	 */
	private static final String SHARE_NAME = "message_share_";

	private static final String SHARE_KEY = "message_share_key_";

	private boolean netFirst;

	@Override
	protected int getLayoutId() {
		return R.layout.message_main;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);
		// The handler must exist before initUI, which posts the delayed finish to it and passes it
		// to the web clients.
		handler = new Handler();
		showMessageIfNeed();
		initUI();
	}

	/**
	 * Acts only when INTENT_SHOW_MESSAGE_DETAIL is true and the id is non-empty; then it clears
	 * the tips flag, hides the main screen's message icon and marks the message read, whether or
	 * not a click URL exists.
	 */
	private void showMessageIfNeed() {
		needLoadDetail = getIntent().getBooleanExtra(INTENT_LOAD_DETAIL, false);
		messageId = getIntent().getStringExtra(INTENT_SHOW_MESSAGE_ID);
		boolean showMessage = getIntent().getBooleanExtra(INTENT_SHOW_MESSAGE_DETAIL, false);
		if (showMessage && MiscUtils.isNotEmpty(messageId)) {
			String detailUrl = MessageDBUtils.getMsgClickUrl(messageId);
			if (MiscUtils.isNotEmpty(detailUrl)) {
				showMessageDetail = true;
				MessageUtils.trackUrl(detailUrl);
				Intent intent = new Intent(this, HTML5WebView.class);
				intent.putExtra("change_title", true);
				intent.putExtra("defaultTitle", MessageDBUtils.getMessageTitle(messageId));
				intent.putExtra("showProgress", true);
				intent.putExtra("showToolBar", true);
				intent.putExtra("baseURL", detailUrl);
				intent.putExtra("formJsInjectWhitelist", Setting.getInstance().getFormInjectWhiteList());
				startActivity(intent);
			} else {
				// No stored URL, so the detail is loaded inside this activity's WebView once the
				// first page finishes.
				needLoadDetail = true;
			}
			Setting.getInstance().setShowTips(false);
			Setting.getInstance().save();
			if (MainActivity.main != null) {
				MainActivity.main.dismissMessageIcon();
			}
			MessageDBUtils.setMessageReaded(messageId);
		}
	}

	private ProgressBar progressBar;

	/**
	 * Set when a loading URL contains "detail"; while set, load errors do not switch to the error
	 * page and the left button reloads the start URL instead of going back.
	 */
	private boolean loadZipDetail;

	/**
	 * True after the bundled asset error page has finished loading; taps then reload the start
	 * page.
	 */
	private boolean receiveError;

	private void initUI() {
		setTopTitle("消息中心");
		// With the detail screen opened and the main activity alive, this screen builds no WebView
		// and finishes after 2000 ms.
		if (showMessageDetail && MainActivity.main != null && !MainActivity.main.isFinishing()) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 2000);
		} else {
			// Defaults to true when nothing is stored.
			netFirst = MiscUtils.getSharepreferenceValue(SHARE_NAME, SHARE_KEY, true);
			LinearLayout main = (LinearLayout) findViewById(R.id.main);
			final View mainView = View.inflate(this, R.layout.html5_web_view, null);
			main.addView(mainView, new ViewGroup.LayoutParams(-1, -1));
			FrameLayout frameLayout = (FrameLayout) mainView.findViewById(R.id.web_main);
			if (getIntent().getBooleanExtra(INTENT_SHOW_TOP_PANEL, false)) {
				findViewById(R.id.panel_top).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.panel_top).setVisibility(View.GONE);
			}

			frameLayout.removeViewAt(1);
			final WebView webView = (WebView) mainView.findViewById(R.id.web_view_bottom);
			webView.setVisibility(View.VISIBLE);
			// Exposes this activity to page scripts under the name mcwebcore.
			webView.addJavascriptInterface(this, "mcwebcore");
			ActivityUtils.enableHTML5(this, webView, netFirst);

			final StringBuilder builder = new StringBuilder("http://applet.example/product/msgbox.example/system.html");
			// buildJsonUrl extends the start URL in the builder using getVersion(); the resulting
			// string is also what error-page taps and the refresh button reload.
			CallalinUrl.buildJsonUrl(this, builder, getVersion(), false, null);

			progressBar = (ProgressBar) mainView.findViewById(R.id.webview_progress);
			webView.setWebChromeClient(MessageUtils.createMessageWebChromeClient(this, null, progressBar, handler, null,
					SHARE_NAME, SHARE_KEY, Setting.getInstance().getFormInjectWhiteList()));
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					mainView.findViewById(R.id.webview_progress).setVisibility(View.VISIBLE);
					refreshBottomBtn(mainView, view, true);
					if (url.contains("detail")) {
						loadZipDetail = true;
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mainView.findViewById(R.id.webview_progress).setVisibility(View.GONE);
					// Trace: a load error brings up the asset page, whose finish sets
					// receiveError; a tap reloads the start URL, and its finish resets the flag
					// and clears history so Back cannot return to the error page.
					if (receiveError && !url.contains("file:///android_asset")) {
						receiveError = false;
						view.clearHistory();
					} else if (url.contains("file:///android_asset")) {
						receiveError = true;
					}
					// Leaving a detail page for a non-detail URL clears history so Back does not
					// re-enter detail pages.
					if (loadZipDetail && !url.contains("detail")) {
						loadZipDetail = false;
						view.clearHistory();
					}
					refreshBottomBtn(mainView, view, false);
					// The flag is cleared before loading, so the content page's own finish does
					// not trigger another load; the message id becomes the URL fragment.
					if (needLoadDetail && MiscUtils.isNotEmpty(messageId)) {
						needLoadDetail = false;
						webView.loadUrl("http://applet.example/product/msgbox.example/system-content.html#"
								+ messageId);
					}
					ActivityUtils.injectWebview(webView, Setting.getInstance().getFormInjectWhiteList(), url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result;
					if (url.startsWith("callalin")) {
						ActivityUtils.handleCallalinUri_old1(Uri.parse(url), null, view, MessageActivity.this, handler,
								null, false, null, 0, null, SHARE_KEY, SHARE_NAME);
						result = true;
					} else if (url.startsWith("tel")) {
						// A split limit of 2 keeps everything after the first colon, e.g.
						// "tel:13800000000" gives "13800000000"; a call is placed only if
						// isCellphone accepts it.
						String call = url.split(":", 2)[1];
						if (MiscUtils.isNotEmpty(call) && MiscUtils.isCellphone(call)) {
							CallPhoneManager.getInstance().callPhone(call, "tel");
						}
						result = true;
					} else if (!url.startsWith("http")) {
						try {
							// Other schemes go to the system; if no app can open them, the
							// exception is printed and the URL is still reported as handled.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						result = true;
					} else {
						result = super.shouldOverrideUrlLoading(webView, url);
					}
					return result;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// 网络不可用提示
					if (!loadZipDetail) {
						view.loadUrl("file:///android_asset/data/error_page/error.htm");
					}
				}
			});

			// With no error page showing, touches pass through to the WebView. On the error page
			// every event is consumed, and a down/up pair moving under 10 px on both axes reloads
			// the start URL, e.g. down (100,200) and up (105,195) differ by 5 and 5.
			webView.setOnTouchListener(new View.OnTouchListener() {

				float x;

				float y;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result;
					if (!receiveError) {
						result = false;
					} else {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							x = event.getX();
							y = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							float x1 = event.getX();
							float y1 = event.getY();
							if (receiveError && Math.abs(x1 - x) < 10 && Math.abs(y1 - y) < 10) {
								webView.loadUrl(builder.toString());
							}
						}
						result = true;
					}
					return result;
				}
			});
			webView.loadUrl(builder.toString());
			// Wires the toolbar buttons after the first load has been requested, with the same
			// start URL used for reloads.
			initWebBottomBtn(mainView, webView, builder.toString());
		}
	}

	/**
	 * Enables the left and right buttons from the WebView history and stores true in the refresh
	 * button's tag while loading (isFrist) or false otherwise; its click listener reads that tag.
	 */
	private void refreshBottomBtn(View mainView, WebView view, boolean isFrist) {
		Button btn_left = (Button) mainView.findViewById(R.id.btn_left);
		if (view.canGoBack()) {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_left_1);
			btn_left.setClickable(true);
		} else {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_left);
			btn_left.setClickable(false);
		}
		btn_left = (Button) mainView.findViewById(R.id.btn_right);
		if (view.canGoForward()) {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_right_1);
			btn_left.setClickable(true);
		} else {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_right);
			btn_left.setClickable(false);
		}
		btn_left = (Button) mainView.findViewById(R.id.btn_refresh);
		if (isFrist) {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_stop);
			btn_left.setTag(true);
		} else {
			btn_left.setBackgroundResource(R.drawable.web_bottom_btn_bg_refresh);
			btn_left.setTag(false);
		}
	}

	/**
	 * The toolbar is hidden unless its extra is true, while the refresh button is shown unless its
	 * extra is false.
	 */
	private void initWebBottomBtn(final View mainView, final WebView webView, final String reloadUrl) {
		if (getIntent().getBooleanExtra(INTENT_SHOW_TOOL_BAR, false)) {
			findViewById(R.id.html_tool_bar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.html_tool_bar).setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra(INTENT_SHOW_REFRESH_BUTTON, true)) {
			findViewById(R.id.html_refresh_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.html_refresh_btn).setVisibility(View.GONE);
		}
		mainView.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is null before any page start, which falls through to reload.
				Boolean isStop = (Boolean) mainView.findViewById(R.id.btn_refresh).getTag();
				if (isStop != null && isStop) {
					webView.stopLoading();
				} else {
					webView.reload();
				}
			}
		});
		mainView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		mainView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In detail mode the left button returns to the start page instead of stepping
				// through history.
				if (loadZipDetail) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.goBack();
				}
			}
		});
		mainView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mainView.findViewById(R.id.html_refresh_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.loadUrl(reloadUrl);
			}
		});
	}

	/**
	 * Version passed to buildJsonUrl when the start URL is built.
	 */
	public String getVersion() {
		return "4.3";
	}

	@Override
	protected void doButtonLeft() {
		if (MainActivity.main != null && !MainActivity.main.isFinishing()) {
			finish();
		} else {
			startActivity(new Intent(this, More.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doButtonLeft();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
