/*
 * Wraps the ShareSDK library to share text and images to QQ, QZone, Tencent Weibo, Sina Weibo,
 * WeChat and WeChat Moments, and adds helpers for notifications, screenshots and composed share
 * images. onApplicationStart sets up the shared SoundPool and refreshes a cached list of share
 * texts at most once per day, which getShareContent later samples at random. A share starts with
 * share or doShareScreen, which open ShareSDKUIActivity with a serialized ShareSDKParams. The
 * per-platform shareWith methods copy the relevant params into that platform's ShareParams and may
 * show a short notification first. Network work runs on plain background threads, and UI work is
 * posted through the caller's Handler.
 */
package cn.callalin.new_weibo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.CompatibleUtils;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.weibo.R;
import cn.callalin.weibo.utils.WeiboUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareSDKClient {
	/**
	 * Broadcast sent by showNotification each time it shows a notification, just before the
	 * platform share call runs.
	 */
	public static final String INTENT_ACTION_START_SHARE = "cn.callalin.new_weibo.ShareSDKClient.startShare";
	/**
	 * Key in the WEI_BO_SHARE_NAME preference store for the time, in milliseconds, of the last
	 * successful content fetch. needUpdateShareContent compares it with today.
	 */
	private static final String WEI_BO_SHARE_KEY_LAST_UPDATE = "shareSDK_lastUpdateTime";
	private static final String WEI_BO_SHARE_NAME = "shareSDK_ShareName";
	/**
	 * Key holding the fetched JSON array text, from which getShareContent picks one entry at
	 * random.
	 */
	private static final String WEI_BO_SHARE_KEY_SHARE_CONTENT = "shareSDK_shareContent";

	/**
	 * Action of the broadcast sent 3 seconds after a QQ or WeChat share call. It carries
	 * ACTION_RESULT_OK set to true and the platform name under ACTION_SHARE_NAME. The constants
	 * below are extra keys, not actions.
	 */
	public static final String INTENT_ACTION_SHARE_RESULT = "cn.callalin.new_weibo.ShareSDKClient.shareResult";
	public static final String ACTION_RESULT_OK = "cn.callalin.new_weibo.ShareSDKClient.shareResult.ok";
	public static final String ACTION_RESULT_CANCEL = "cn.callalin.new_weibo.ShareSDKClient.shareResult.cancel";
	public static final String ACTION_RESULT_ERROR = "cn.callalin.new_weibo.ShareSDKClient.shareResult.error";
	public static final String ACTION_SHARE_NAME = "cn.callalin.new_weibo.ShareSDKClient.shareResult.shareName";

	/**
	 * Serializable so share can pass it to ShareSDKUIActivity as the "share_params" intent extra.
	 * Each shareWith method reads a different subset of these fields.
	 */
	public static class ShareSDKParams implements Serializable {
		private static final long serialVersionUID = 8639583162027580355L;

		public String defaultshareTextContent;

		/**
		 * A local file path: generateShareBitmap reads it and returns a composed image path, and
		 * the WeChat methods pass it as the image path.
		 */
		public String imageData;

		public boolean needGenerateBitmap;

		/**
		 * Image path for QQ, QZone and both Weibo platforms. doShareScreen fills it with the
		 * screenshot file.
		 */
		public String shareImagePath;

		/**
		 * Main share text. The WeChat methods also send it as the title.
		 */
		public String shareTextContent;

		public String site;

		public String siteUrl;

		public String title;

		public String titleUrl;
		
		/**
		 * Accounts followed on Sina Weibo after a completed share, but only when a listener was
		 * given. Null or empty means no follows.
		 */
		public String[] sinaAutoFollowNames;
		
		public String[] QQAutoFollowNames;
		
		public boolean needSendCallbackBrocast;

		/**
		 * Shallow copy: both name arrays become shared with the source, so changing an element
		 * through either object changes both.
		 */
		public void copy(ShareSDKParams shareSdkParams) {
			defaultshareTextContent = shareSdkParams.defaultshareTextContent;
			imageData = shareSdkParams.imageData;
			needGenerateBitmap = shareSdkParams.needGenerateBitmap;
			shareImagePath = shareSdkParams.shareImagePath;
			shareTextContent = shareSdkParams.shareTextContent;
			site = shareSdkParams.site;
			siteUrl = shareSdkParams.siteUrl;
			title = shareSdkParams.title;
			titleUrl = shareSdkParams.titleUrl;
			sinaAutoFollowNames = shareSdkParams.sinaAutoFollowNames;
			QQAutoFollowNames = shareSdkParams.QQAutoFollowNames;
			needSendCallbackBrocast = shareSdkParams.needSendCallbackBrocast;
		}

	}

	/**
	 * 单纯的分享接口，无任何业务逻辑和分享内容的定制
	 * 
	 * @param context
	 * @param shareSdkParams
	 */
	public void share(Activity context, ShareSDKParams shareSdkParams) {
		// Passes -1 as the icon id. The shareWith methods show a notification only for ids above
		// zero.
		this.share(context, shareSdkParams, -1);
	}

	/**
	 * Initialises ShareSDK, then hands the params and icon id to ShareSDKUIActivity as extras. No
	 * platform share call is made here.
	 */
	public void share(Activity context, ShareSDKParams shareSdkParams, int notificationIconId) {
        // 初始化ShareSDK
        ShareSDK.initSDK(context);
		Intent share = new Intent(context, ShareSDKUIActivity.class);
		share.putExtra("share_params", shareSdkParams);
		share.putExtra("share_icon_id", notificationIconId);
		context.startActivity(share);
	}

	/**
	 * Created and loaded only in onApplicationStart, so playCaptureSound needs that method to have
	 * run first, or soundPool is still null.
	 */
	private static SoundPool soundPool;
	private static int captureSoundId;

	public static void playCaptureSound() {
		// Plays at full volume on both channels, priority 1, no loop, normal rate.
		soundPool.play(captureSoundId, 1, 1, 1, 0, 1);
	}

	public static void stopShareSDK(Context context) {
		// 结束ShareSDK
		ShareSDK.stopSDK(context);
	}

	/**
	 * If isValid fails, it posts a toast and finishes the activity without sharing. Otherwise it
	 * sends title, link, text and image to QQ with the caller's listener unchanged.
	 */
	public static void shareWithQQ(Activity context, Handler actionHandler, ShareSDKParams shareSdkParams, String shareContent, int notificationIconId, PlatformActionListener listener) {
		final Platform qqPlatform = ShareSDK.getPlatform(context, QQ.NAME);
		if (!qqPlatform.isValid()) {
			showToast(actionHandler, "未安装QQ客户端，请安装后分享！");
			context.finish();
			return;
		}

		if (notificationIconId > 0) {
			showNotification(context, actionHandler, notificationIconId, shareContent);
		}

		QQ.ShareParams sp = new QQ.ShareParams();
		sp.title = shareSdkParams.title;
		sp.titleUrl = shareSdkParams.titleUrl;
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.shareImagePath;
		qqPlatform.setPlatformActionListener(listener);

		qqPlatform.share(sp);
		// The result broadcast always reports success after a fixed 3000 ms, whatever the listener
		// later receives.
		actionHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(INTENT_ACTION_SHARE_RESULT);
				intent.putExtra(ACTION_RESULT_OK, true);
				intent.putExtra(ACTION_SHARE_NAME, qqPlatform.getName());
				context.sendBroadcast(intent);
			}
		}, 3000);
	}

	/**
	 * Makes no client check. It sends only text and image, and wraps the listener so that a
	 * completed share can trigger auto-follows.
	 */
	public static void shareWithQQWeibo(Activity context, Handler handler, final ShareSDKParams shareSdkParams, String notificationString, int notificationIconId, final PlatformActionListener listener) {
		if (notificationIconId > 0) {
			showNotification(context, handler, notificationIconId, notificationString);
		}
		final Platform qqWeiboPlatform = ShareSDK.getPlatform(context, TencentWeibo.NAME);
		cn.sharesdk.tencent.weibo.TencentWeibo.ShareParams sp = new cn.sharesdk.tencent.weibo.TencentWeibo.ShareParams();
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.shareImagePath;
		qqWeiboPlatform.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				if (listener != null) {
					listener.onError(platform, action, t);
				}
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (listener != null) {
					listener.onComplete(platform, action, res);
					// Follows happen only inside this listener-present branch, so a call with a
					// null listener never follows anyone.
					if (shareSdkParams.QQAutoFollowNames != null &&
							shareSdkParams.QQAutoFollowNames.length > 0) {
						// Clearing the platform listener before following means callbacks from the
						// follow actions reach no listener, this wrapper included, so they cannot
						// start another round of follows.
						platform.setPlatformActionListener(null);
						for (String followName : shareSdkParams.QQAutoFollowNames) {
							followFriend(platform, followName);
						}
					}
				}
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				if (listener != null) {
					listener.onCancel(platform, action);
				}
			}
		});
		qqWeiboPlatform.share(sp);
	}

	/**
	 * Makes no client check. It sends the site name and site URL alongside title, link, text and
	 * image, with the caller's listener unwrapped.
	 */
	public static void shareWithQZone(Activity context, Handler handler, final ShareSDKParams shareSdkParams, String notificationString, int notificationIconId,
			PlatformActionListener listener) {
		if (notificationIconId > 0) {
			showNotification(context, handler, notificationIconId, notificationString);
		}
		final Platform qzonePlatform = ShareSDK.getPlatform(context, QZone.NAME);
		cn.sharesdk.tencent.qzone.QZone.ShareParams sp = new cn.sharesdk.tencent.qzone.QZone.ShareParams();
		sp.title = shareSdkParams.title;
		sp.titleUrl = shareSdkParams.titleUrl;
		sp.site = shareSdkParams.site;
		sp.siteUrl = shareSdkParams.siteUrl;
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.shareImagePath;
		qzonePlatform.setPlatformActionListener(listener);
		qzonePlatform.share(sp);
	}

	/**
	 * Mirrors shareWithQQWeibo, but follows sinaAutoFollowNames after a completed share.
	 */
	public static void shareWithSinaWeibo(Activity context, Handler handler, final ShareSDKParams shareSdkParams, String notificationString, int notificationIconId, final PlatformActionListener listener) {
		if (notificationIconId > 0) {
			showNotification(context, handler, notificationIconId, notificationString);
		}
		Platform weiboPlatform = ShareSDK.getPlatform(context, SinaWeibo.NAME);
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.shareImagePath;
		weiboPlatform.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				if (listener != null) {
					listener.onError(platform, action, t);
				}
			}
			
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				if (listener != null) {
					listener.onComplete(platform, action, res);
					if (shareSdkParams.sinaAutoFollowNames != null &&
							shareSdkParams.sinaAutoFollowNames.length > 0) {
						
						platform.setPlatformActionListener(null);
						for (String followName : shareSdkParams.sinaAutoFollowNames) {
							followFriend(platform, followName);
						}
					}
				}
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				if (listener != null) {
					listener.onCancel(platform, action);
				}
			}
		});
		weiboPlatform.share(sp);
	}

	/**
	 * The notification, and its start broadcast, go out before the client check, so they still
	 * appear when WeChat is missing and the activity is then finished. siteUrl becomes the link,
	 * and shareType is the fixed value 4.
	 */
	public static void shareWithWeiXin(Activity context, Handler handler, ShareSDKParams shareSdkParams, String notificationString, int notificationIconId, PlatformActionListener listener) {
		if (notificationIconId > 0) {
			showNotification(context, handler, notificationIconId, notificationString);
		}
		final Platform weixinPlateform = ShareSDK.getPlatform(context, Wechat.NAME);
		if (!weixinPlateform.isValid()) {
			showToast(handler, "未安装微信客户端，请安装后分享！");
			context.finish();
			return;
		}

		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.shareType = 4;
		sp.title = shareSdkParams.shareTextContent;
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.imageData;
		sp.url = shareSdkParams.siteUrl;
		weixinPlateform.setPlatformActionListener(listener);
		weixinPlateform.share(sp);
		// As with QQ, a success broadcast follows 3000 ms after the share call, independent of the
		// listener.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(INTENT_ACTION_SHARE_RESULT);
				intent.putExtra(ACTION_RESULT_OK, true);
				intent.putExtra(ACTION_SHARE_NAME, weixinPlateform.getName());
				context.sendBroadcast(intent);
			}
		}, 3000);
	}

	/**
	 * Same params and client check as shareWithWeiXin, but sends no delayed result broadcast.
	 */
	public static void shareWithWeiXinFriend(Activity context, Handler handler, ShareSDKParams shareSdkParams, String notificationString, int notificationIconId, PlatformActionListener listener) {
		if (notificationIconId > 0) {
			showNotification(context, handler, notificationIconId, notificationString);
		}
		final Platform weixinFriendPlateform = ShareSDK.getPlatform(context, WechatMoments.NAME);
		if (!weixinFriendPlateform.isValid()) {
			showToast(handler, "未安装微信客户端，请安装后分享！");
			context.finish();
			return;
		}
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.shareType = 4;
		sp.title = shareSdkParams.shareTextContent;
		sp.text = shareSdkParams.shareTextContent;
		sp.imagePath = shareSdkParams.imageData;
		sp.url = shareSdkParams.siteUrl;
		weixinFriendPlateform.setPlatformActionListener(listener);
		weixinFriendPlateform.share(sp);
	}
	
	/**
	 * Skips any name that MiscUtils.isNotEmpty rejects. Otherwise it asks the platform to follow
	 * that account.
	 */
	public static void followFriend(Platform dstPlatform, String followName) {
		if (MiscUtils.isNotEmpty(followName)) {
			dstPlatform.followFriend(followName);
		}
		
	}

	/**
	 * Stacks header art, the downloaded image, a default image and footer art into one JPEG. It
	 * returns the new file path, or the original imageData when any bitmap fails to decode. Write
	 * errors propagate to the caller.
	 */
	public static String generateShareBitmap(Context context, String imageData) throws Exception {
		Bitmap topBmp = BitmapFactory.decodeResource(context.getResources(), MiscUtils.getResourcesIdentifier(context, "drawable/share_top_bg"));
		Bitmap bottomBmp = BitmapFactory.decodeResource(context.getResources(), MiscUtils.getResourcesIdentifier(context, "drawable/share_bottom_bg"));
		Bitmap middle = BitmapFactory.decodeResource(context.getResources(), MiscUtils.getResourcesIdentifier(context, "drawable/default_share_image"));
		Bitmap topDownLoadBitmap = WeiboUtils.readBitmapFromFile(new File(imageData));
		if (topBmp != null && bottomBmp != null && middle != null && topDownLoadBitmap != null) {
			int totalWidth = Math.max(topBmp.getWidth(), bottomBmp.getWidth());
			int width = (int) (0.8 * totalWidth);
			// The downloaded image is scaled to 80% of the widest art, keeping its aspect.
			// Example: art widths 600 and 500 give totalWidth 600 and width 480, so a 1000x500
			// image gives imageHeight 500*600*0.8/1000 = 240.
			int imageHeight = (int) (topDownLoadBitmap.getHeight() * totalWidth * 0.8 / topDownLoadBitmap.getWidth());
			// Leaves 30 px above the downloaded image and 38 px between the default image and the
			// footer. The default image is drawn at the same height as the downloaded one, hence
			// imageHeight * 2.
			int totalHeight = topBmp.getHeight() + bottomBmp.getHeight() + 30 + 38 + imageHeight * 2;

			Bitmap shareBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
			Canvas shareCanvas = new Canvas(shareBitmap);
			// Opaque light blue fills every area the four bitmaps do not cover.
			shareCanvas.drawARGB(255, 228, 245, 255);
			// 画头部
			shareCanvas.drawBitmap(topBmp, null, new Rect((totalWidth - topBmp.getWidth()) / 2, 0, (totalWidth - topBmp.getWidth()) / 2 + topBmp.getWidth(), topBmp.getHeight()), null);
			// The downloaded image is centred horizontally in a box width wide, starting 30 px
			// below the header.
			shareCanvas.drawBitmap(topDownLoadBitmap, null, new Rect((totalWidth - width) / 2, topBmp.getHeight() + 30, (totalWidth - width) / 2 + width, topBmp.getHeight() + 30 + imageHeight),
					null);
			// The default image is stretched into a box of the same size directly below, whatever
			// its own aspect ratio.
			shareCanvas.drawBitmap(middle, null, new Rect((totalWidth - width) / 2, topBmp.getHeight() + 30 + imageHeight, (totalWidth - width) / 2 + width, topBmp.getHeight() + 30 + imageHeight * 2),
					null);
			// The footer is anchored to the canvas bottom and centred horizontally.
			shareCanvas.drawBitmap(bottomBmp, null, new Rect((totalWidth - bottomBmp.getWidth()) / 2, totalHeight - bottomBmp.getHeight(), (totalWidth - bottomBmp.getWidth()) / 2 + bottomBmp.getWidth(),
					totalHeight), null);
			// Each call writes a new UUID-named file at JPEG quality 90.
			File shareFile = getShareFile();
			FileOutputStream fos = new FileOutputStream(shareFile);
			shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			imageData = shareFile.getAbsolutePath();
		}
		return imageData;
	}

	/**
	 * Call once at startup. It initialises ShareSDK, starts the daily share-text refresh if due,
	 * and creates the capture SoundPool that playCaptureSound and doShareScreen use.
	 */
	public static void onApplicationStart(Context context) {
		// 初始化ShareSDK
		ShareSDK.initSDK(context);
		if (needUpdateShareContent()) {
			new Thread() {
				@Override
				public void run() {
					try {
						StringBuilder url = new StringBuilder("http://share.example/api/open/share/get.htm");
						CallalinUrl.buildJsonUrl(url, "4.3", true, null);
						String responseString = HttpUtils.httpGet(url.toString());
						JSONObject responseJson = new JSONObject(responseString);
						// Only a successful response stores both the list and the timestamp. A
						// failed fetch leaves the old time, so the next start tries again.
						if (responseJson.optBoolean("success")) {
							JSONArray data = responseJson.optJSONArray("data");
							Log.i("info", "share list: " + data.toString());
							MiscUtils.setSharedPreferenceValue(WEI_BO_SHARE_NAME, WEI_BO_SHARE_KEY_SHARE_CONTENT, data.toString());
							setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		// 音效播放
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		// The SoundPool allows one stream at a time, on the notification audio stream.
		captureSoundId = soundPool.load(context, R.raw.capture, 1);

	}

	private static void setLastUpdateTime(long timeInMillis) {
		MiscUtils.setSharedPreferenceValue(WEI_BO_SHARE_NAME, WEI_BO_SHARE_KEY_LAST_UPDATE, timeInMillis);
	}

	/**
	 * 每一次的启动过程中，分享的内容进行检查，如果不是同一天需要更新，则从服务器上进行读取
	 * 
	 * @return
	 */
	private static boolean needUpdateShareContent() {
		// With no stored time the default is -1, which is one millisecond before the epoch and
		// never today, so the first start always fetches.
		long lastUpdateTime = MiscUtils.getSharepreferenceValue(WEI_BO_SHARE_NAME, WEI_BO_SHARE_KEY_LAST_UPDATE, -1L);
		if (MiscUtils.isTheSameDay(new Date(lastUpdateTime), Calendar.getInstance().getTime())) {
			Log.i("info", "not need update");
			return false;
		}

		Log.i("info", "need update");
		return true;
	}

	public static interface  ShareContentListener {
	    void onReceiveShareContent(String content);
	}

	/**
	 * Runs on a new thread and calls the listener on that thread, not on the UI thread. The
	 * listener gets the response's data string, or null when the request fails or success is
	 * false.
	 */
	public static void getShareContentByContext(final HashMap<String, Object> contextMap, final String placeId, final ShareContentListener listener) {
	    new Thread() {
	        @Override
	        public void run() {
	            String shareContent = null;
	            StringBuilder shareContentUrl = new StringBuilder("http://share.example/api/open/share/get-share.htm");
	            try {
	                JSONObject contextJson = new JSONObject(contextMap);
	                // placeid is appended as given, while contextMap is turned into JSON and
	                // URL-encoded as UTF-8 under _context. Only after that does buildJsonUrl add
	                // its part.
	                shareContentUrl.append("?").append("placeid=").append(placeId);
                    shareContentUrl.append("&_context=").append(URLEncoder.encode(contextJson.toString(), "UTF-8"));
                    CallalinUrl.buildJsonUrl(shareContentUrl, "4.3", true, null);
                    String jsonString = HttpUtils.httpGet(shareContentUrl.toString());
                    JSONObject resultJson = new JSONObject(jsonString);
                    if (resultJson.optBoolean("success")) {
                        shareContent = resultJson.optString("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block calls the listener once per call, even after an exception,
                    // provided a listener was given.
                    if (listener != null) {
                        listener.onReceiveShareContent(shareContent);
                    }
                }
            }
        }.start();
    }

	/**
	 * Returns one random entry of the cached array, or "" when nothing usable is stored.
	 */
	public static String getShareContent() {
		String shareContent = "";
		try {
			String shareJson = MiscUtils.getSharepreferenceValue(WEI_BO_SHARE_NAME, WEI_BO_SHARE_KEY_SHARE_CONTENT, "");
			JSONArray shareJsonArray = new JSONArray(shareJson);
			// 内容为空时会抛出异常，返回空串
			int maxValue = shareJsonArray.length();
			Random random = new Random();
			// nextInt(0) throws for an empty array, and the catch turns that into the "" result
			// too. With three entries the index is 0, 1 or 2.
			int randomIndex = random.nextInt(maxValue);
			shareContent = shareJsonArray.optString(randomIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shareContent;
	}

	/**
	 * 这里是关于分享信息展示做的一些通知展示内容
	 * 
	 * @param context
	 * @param handler
	 * @param iconId
	 * @param shareContent
	 */
	public static void showNotification(Context context, final Handler handler, int iconId, String shareContent) {
		// Every notify and cancel here uses the same fixed id, so only one such notification
		// exists at a time.
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first makes a repeated call replace the notification rather than stack a new
		// one.
		nm.cancel(178956971);
		Notification notification = new Notification(iconId, shareContent, System.currentTimeMillis());
		notification.setLatestEventInfo(context, shareContent, shareContent, PendingIntent.getActivity(context, 0, new Intent(), 0));
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(178956971, notification);
		// The notification is removed after 1500 ms even if never tapped. FLAG_AUTO_CANCEL also
		// removes it on tap, and the PendingIntent wraps an empty Intent.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				nm.cancel(178956971);
			}
		}, 1500);
		// The start broadcast is sent only from here, so it goes out only when a shareWith method
		// gets an icon id above zero.
		sendStartShareBroadcast(context);
	}

	private static void sendStartShareBroadcast(Context context) {
		Intent intent = new Intent(INTENT_ACTION_START_SHARE);
		context.sendBroadcast(intent);
	}

	/**
	 * Copies the decor view's drawing cache, crops off the status bar, writes JPEG at quality 80
	 * and asks for a media scan. Exceptions are printed and swallowed, so the file can be left
	 * empty or partial.
	 */
	public static void takeScreenShot(Activity activity, File file) {
		try {
			View view = activity.getWindow().getDecorView();
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			DisplayMetrics displayMetrics = DataUtils.getCurrentDisplayMetrics();
			Bitmap b1 = view.getDrawingCache();
			// Example: on a 1080x1920 display with a 75 px status bar, the crop starts at y = 75
			// and is 1845 px tall.
			Bitmap b = Bitmap.createBitmap(b1, 0, getStateBarHeight(), displayMetrics.widthPixels, displayMetrics.heightPixels - getStateBarHeight());
			view.destroyDrawingCache();
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			CompatibleUtils.scanFile(activity, new String[] { file.getAbsolutePath() }, null);
			fos.flush();
			fos.close();
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the framework's own "status_bar_height" dimension, not one from the app's resources.
     */
    private static int getStateBarHeight() {
        return Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * Posts the toast through the handler using the app-wide context from CallalinConfig, not the
     * activity that the callers finish right after posting.
     */
    private static void showToast(Handler handler, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CallalinConfig.getContext(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns a new UUID-named .jpg under /shareImage/ on external storage, so calls never reuse a
     * file.
     */
    public static File getShareFile() {
        return DataUtils.createIfNotExistsOnSDCard("/shareImage/" + MiscUtils.getUUID() + ".jpg");
    }

    /**
     * Shows a white overlay flash, plays the capture sound, takes a screenshot, fades the overlay
     * out over about one second, then starts the share with the screenshot as image.
     */
    public static void doShareScreen(final Activity context, final Handler handler, final ShareSDKParams params, final int notificationIconId) {
        // A one-element array lets the anonymous classes set and read the flag from different
        // threads.
        final boolean[] data = new boolean[]{false};
        final View view = new View(context);
        view.setBackgroundColor(Color.WHITE);
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, PixelFormat.TRANSLUCENT);
        // The overlay is its own window, so the decor view cache that takeScreenShot reads does
        // not contain it.
        wm.addView(view, lp);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // 播放音效
                playCaptureSound();
                // 截屏
                final File shareFile = ShareSDKClient.getShareFile();
                ShareSDKClient.takeScreenShot(context, shareFile);
                // Set before the fade thread starts, so the wait loop further down exits at once.
                data[0] = true;
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 20; i++) {
                            // Alpha falls by 12.75 per step over 20 steps, 50 ms apart: i = 0
                            // gives 255 and i = 19 gives 12. Each value is ORed with opaque-free
                            // white.
                            int alphaVal = (int) (255 - i * 12.75);
                            final int bgColor = (alphaVal << 24) | 0x00FFFFFF;
                            MiscUtils.sleep(50);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setBackgroundColor(bgColor);
                                }
                            });
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Any exception from removing the view, for example if it is
                                    // already detached, is ignored so the share still proceeds.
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
                                // Runs on the handler's thread once the fade is done. It stores
                                // the screenshot path in the caller's params object, then opens
                                // the share activity.
                                params.shareImagePath = shareFile.getAbsolutePath();
                                ShareSDKClient.doShare(context, params, notificationIconId);
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Creates a throwaway instance because share is an instance method. The instance holds no
     * state of its own.
     */
    static void doShare(Activity context, ShareSDKParams params, int notificationIconId) {
        ShareSDKClient shareClient = new ShareSDKClient();
        shareClient.share(context, params, notificationIconId);
    }

}
