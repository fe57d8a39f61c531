/*
 * Shows the "more" options screen: onViewLoad registers this activity as click listener on each
 * option row and hides rows based on app-market support and two boolean resources. onClick
 * dispatches by view id to other activities, in-app web pages, the update check, the privacy text
 * and sharing. An unread-message indicator is shown at load and cleared when the message center is
 * opened. Back leaves through doButtonLeft, which reopens MainActivity when it is not running.
 */
package com.zenranix.jiakao.android.kemu3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.callalin.android.common.activity.FeedBack;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.message.MessageDBUtils;
import cn.callalin.android.common.update.UpdateCenter;
import cn.callalin.android.common.update.UpdateManager;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

import java.io.File;

/**
 * 更多
 */
public class More extends BaseActivity implements View.OnClickListener {

	/**
	 * Root view kept so onClick can hide the unread indicator.
	 */
	private View view;

	/**
	 * Created with the activity and passed to the update check.
	 */
	private Handler handler = new Handler();

	@Override
	protected int getLayoutId() {
		return R.layout.more_option;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, final View view) {
		super.onViewLoad(savedInstanceState, view);
		this.view = view;
		setTopTitle("更多");

		View viewInMarket = view.findViewById(R.id.option_view_in_market);
		View viewInMarketLine = view.findViewById(R.id.option_view_in_market_line);
		View feedBack = view.findViewById(R.id.option_feed_back);
		// Without market support the market row and its divider are hidden and never get a
		// listener, and the feedback row gets another background.
		if (!MiscUtils.checkSupportMarket(this)) {
			viewInMarket.setVisibility(View.GONE);
			viewInMarketLine.setVisibility(View.GONE);
			feedBack.setBackgroundResource(R.drawable.list_item_cover_top2);
		} else {
			viewInMarket.setOnClickListener(this);
		}
		feedBack.setOnClickListener(this);
		view.findViewById(R.id.option_about).setOnClickListener(this);
		view.findViewById(R.id.option_check_update).setOnClickListener(this);
		view.findViewById(R.id.option_jptj).setOnClickListener(this);
		view.findViewById(R.id.option_privacy).setOnClickListener(this);
		view.findViewById(R.id.option_share).setOnClickListener(this);
		view.findViewById(R.id.option_share_setting).setOnClickListener(this);
		view.findViewById(R.id.option_sjbb).setOnClickListener(this);

		view.findViewById(R.id.option_message_center).setOnClickListener(this);

		// Rows hidden by these resources still keep their click listeners.
		boolean showJP = getResources().getBoolean(R.bool.showJP);
		boolean showSJ = getResources().getBoolean(R.bool.showSJ);
		if (!showJP) {
			findViewById(R.id.option_line_jptj_wrap).setVisibility(View.GONE);
		}
		if (!showSJ) {
			findViewById(R.id.option_line_sjbb_wrap).setVisibility(View.GONE);
		}

		// The indicator reflects unread state only at the time the screen loads.
		if (MessageDBUtils.haveMessageUnreaded()) {
			view.findViewById(R.id.new_txt_icon).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.new_txt_icon).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.option_feed_back:
			intent = new Intent(this, FeedBack.class);
			startActivity(intent);
			break;
		case R.id.option_share_setting:
			intent = new Intent(this, ShareSetting.class);
			startActivity(intent);
			break;
		case R.id.option_sjbb:
			ActivityUtils.startHTML5WebViewWithMainPage(this, "http://tuijian.example/wanchebibei/", "司机必备",
					null);
			break;
		case R.id.option_jptj:
			ActivityUtils.startHTML5WebViewWithMainPage(this,
					"http://ad.example/recommend/android/index.htm?qudao=" + UpdateManager.getVr(), "精品推荐",
					null);
			break;
		case R.id.option_message_center:
			intent = new Intent(this, MessageActivity.class);
			startActivity(intent);
			// All messages are marked read as soon as the message center starts, and the indicator
			// is hidden to match.
			MessageDBUtils.setAllMessageReaded();
			view.findViewById(R.id.new_txt_icon).setVisibility(View.GONE);
			break;
		case R.id.option_view_in_market:
			// Starting the market URI throws when no app handles it, which is reported with a
			// toast.
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, "您当前手机不支持应用商店！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.option_check_update:
			// 更新检查
			UpdateCenter.getInstance().checkUpdate(this, handler, true, false);
			break;
		case R.id.option_privacy:
			// Carriage returns are stripped, so CRLF line ends become LF before the text is passed
			// in the intent extras.
			String privacy = cn.callalin.android.common.utils.DataUtils.readAssetFileContent("data/privacy.txt")
					.replace("\r", "");
			intent = new Intent(this, ShowTextContent.class);
			intent.putExtra("__text_content__", privacy);
			intent.putExtra("__title__", "隐私协议");
			startActivity(intent);
			break;
		case R.id.option_about:
			intent = new Intent(this, About.class);
			startActivity(intent);
			break;
		case R.id.option_share:
			// A screenshot is captured only when the file is missing or empty, so an existing
			// non-empty capture is reused.
			File file = DataUtils.getCaptureCurrentFile();
			if (!file.exists() || file.length() == 0) {
				DataUtils.captureScreen(this, file);
			}
			intent = new Intent(this, Share.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void doButtonLeft() {
		if (MainActivity.main != null && !MainActivity.main.isFinishing()) {
			finish();
		} else {
			startActivity(new Intent(this, MainActivity.class));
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
