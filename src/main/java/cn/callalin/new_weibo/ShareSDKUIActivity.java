/*
 * Activity that offers one button per share target and hands the chosen share to ShareSDKClient.
 * onCreate reads ShareSDKParams from the intent and fills in the share text if it is empty. initUI
 * may then generate the share image and wires the buttons. Every share button starts the share and
 * closes the activity at once, so results are handled later by a listener that either shows a
 * toast or sends a broadcast, depending on params.needSendCallbackBrocast.
 */
package cn.callalin.new_weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.new_weibo.ShareSDKClient.ShareSDKParams;
import cn.callalin.weibo.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class ShareSDKUIActivity extends Activity {

	/**
	 * Intent extra key for the serialized ShareSDKParams; onCreate reads it without a null check.
	 */
	public static final String INTENT_SHARE_PARAMS = "share_params";
	/**
	 * Intent extra key for a notification icon resource; -1 means none was given.
	 */
	public static final String INTENT_ICON_ID = "share_icon_id";
	/**
	 * Bound to the main looper, so runnables posted from SDK callback threads run on the UI
	 * thread.
	 */
	private Handler handler;
	private int icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_share_ui);
		handler = new Handler(Looper.getMainLooper());
		final ShareSDKParams params = (ShareSDKParams) getIntent().getSerializableExtra(INTENT_SHARE_PARAMS);
		// Text fallback order: params' own text, then ShareSDKClient.getShareContent(), then
		// params.defaultshareTextContent. For example, an empty text and an empty current content
		// use the default.
		if (MiscUtils.isEmpty(params.shareTextContent)) {
			String currentShareContent = ShareSDKClient.getShareContent();
			if (MiscUtils.isEmpty(currentShareContent)) {
				params.shareTextContent = params.defaultshareTextContent;
			} else {
				params.shareTextContent = currentShareContent;
			}
		}

		// Stays -1 when the extra is missing, which turns notifications off in
		// showNoticicationIfNeed.
		icon = getIntent().getIntExtra(INTENT_ICON_ID, -1);
		final Context context = this;

		initUI(context, params);
	}

	private void initUI(Context context, final ShareSDKParams params) {

		// One listener is shared by all buttons and outlives this activity, since each button
		// calls finish() right after starting a share.
		final PlatformActionListener listener = createPlatformActionListener(context, params);

		if (params.needGenerateBitmap) {
			try {
				// Replaces the path with the generated image; on failure the exception is printed
				// and the original path is kept.
				params.shareImagePath = ShareSDKClient.generateShareBitmap(context, params.shareImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		findViewById(R.id.share_qq_friend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithQQ(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				// Closes the picker without waiting for the result; the listener reports it later.
				finish();
			}
		});

		findViewById(R.id.share_qq_weibo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithQQWeibo(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				finish();
			}
		});

		findViewById(R.id.share_qzone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithQZone(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				finish();
			}
		});

		findViewById(R.id.share_sina_weibo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithSinaWeibo(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				finish();
			}
		});

		findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithWeiXin(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				finish();
			}
		});

		findViewById(R.id.share_weixin_friend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareSDKClient.shareWithWeiXinFriend(ShareSDKUIActivity.this, handler, params, "分享进行中...", icon, listener);
				finish();
			}
		});

		findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows a notification only when an icon id came with the intent.
	 */
	private void showNoticicationIfNeed(String message) {
		if (icon != -1) {
			ShareSDKClient.showNotification(this, handler, icon, message);
		}
	}

	/**
	 * Uses the context from CallalinConfig instead of this activity, because the activity has
	 * already called finish() when share results arrive.
	 */
	private void showToast(final String text) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CallalinConfig.getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * With needSendCallbackBrocast false, results show as toasts; otherwise one broadcast per
	 * result is sent on the shareResult action, with an error, ok or cancel flag.
	 */
	private PlatformActionListener createPlatformActionListener(final Context context, final ShareSDKParams params) {
		PlatformActionListener listener = new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				if (!params.needSendCallbackBrocast) {
					showToast("分享失败，请稍候再试！");
				} else {
					Intent intent = new Intent("cn.callalin.new_weibo.ShareSDKClient.shareResult");
					intent.putExtra("cn.callalin.new_weibo.ShareSDKClient.shareResult.error", true);
					sendBroadcast(intent);
				}
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (!params.needSendCallbackBrocast) {
					showToast("分享成功！");
				} else {
					Intent intent = new Intent("cn.callalin.new_weibo.ShareSDKClient.shareResult");
					intent.putExtra("cn.callalin.new_weibo.ShareSDKClient.shareResult.ok", true);
					// Only the success broadcast carries the platform name.
					intent.putExtra("cn.callalin.new_weibo.ShareSDKClient.shareResult.shareName", platform.getName());
					sendBroadcast(intent);
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				// A cancel shows no toast; it is reported only when broadcasts are requested.
				if (params.needSendCallbackBrocast) {
					Intent intent = new Intent("cn.callalin.new_weibo.ShareSDKClient.shareResult");
					intent.putExtra("cn.callalin.new_weibo.ShareSDKClient.shareResult.cancel", true);
					sendBroadcast(intent);
				}
			}
		};
		return listener;
	}

}
