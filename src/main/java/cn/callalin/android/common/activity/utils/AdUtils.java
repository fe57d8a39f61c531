/*
 * Loads an HTML5 ad page (startup, interstitial or exit) into a WebView inflated from a layout,
 * then lays it over the activity's decor view when the page asks for it. A load call goes through
 * loadAd, which inflates adView and builds the URL, and then initAdWebView, which wires the
 * WebView clients and toolbar and starts the page load. The page sends commands as "callalin"
 * URIs, through link navigation or JS prompts, and handleCallalinUri dispatches them to show,
 * open, close, dial, dialog and storage actions. adView, webView, toolBarLayout, netFirst,
 * isExitAd and showDialog are shared across these paths, so one of the load methods must run
 * before show, destoryAdView or refreshBottomBtn. isAdLoaded is separate: it checks stored JSON
 * schedule rules for an ad id.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.R;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @描述： 广告工具类，用于开屏广告，插屏广告,退出广告
 */
public class AdUtils {

	// 保存网络优先模式的SharedPreferences名
	private static final String NET_SHARE_NAME = "CallalinShareName";

	/**
	 * Base page URLs; loadAd appends "#adid=<id>", so the startup ad loads START_UP_URL +
	 * "#adid=1".
	 */
	private static final String START_UP_URL = "https://applet.example/product/startup/";
	private static final String CHA_PING_URL = "https://applet.example/product/chaping/";
	private static final String EXIT_URL = "https://applet.example/product/exitad/";

	/**
	 * May be null; every callback site checks for null before calling it.
	 */
	private CallalinAdListener listener;

	private Activity context;

	/**
	 * Runnables posted here show dialogs and run URI commands that touch views, so under Android's
	 * threading rules it must be a handler on the activity's UI thread.
	 */
	private Handler handler;

	/**
	 * Set to true once any dialog has been shown and never set back to false, so every timed
	 * dismiss runnable stops calling onAdDismiss for this instance from then on.
	 */
	private boolean showDialog;

	/**
	 * Assigned in initToolBar; the /open and /toolbar commands toggle its visibility.
	 */
	private LinearLayout toolBarLayout;

	/**
	 * When true, a /show command schedules onAdDismiss after delayTime, and show() skips its own
	 * timeout so the dismissal is not scheduled twice.
	 */
	private boolean autoClose;

	/**
	 * Delay in milliseconds passed to Handler.postDelayed.
	 */
	private int delayTime;

	public AdUtils(Activity context, Handler handler, boolean autoClose, int delayTime) {
		this.context = context;
		this.handler = handler;
		this.autoClose = autoClose;
		this.delayTime = delayTime;
	}

	/**
	 * Defaults to no auto close and zero delay.
	 */
	public AdUtils(Activity context, Handler handler) {
		this(context, handler, false, 0);
	}

	/**
	 * @描述：加载开屏广告
	 */
	public void loadStartUpAd() {
		// The startup ad always uses ad id 1.
		loadAd(START_UP_URL, 1);
	}

	/**
	 * @描述：加载插屏广告
	 * @param adId
	 */
	public void loadChaPingAd(int adId) {
		loadAd(CHA_PING_URL, adId);
	}

	/**
	 * @描述：加载退出广告
	 * @param adId
	 *            退出广告加载的id
	 */
	public void loadExitAd(int adId) {
		// Must be set before loadAd, because initAdWebView and the WebView clients read it to tint
		// the background and hide the progress bar; it stays true for later loads on the same
		// instance.
		isExitAd = true;
		loadAd(EXIT_URL, adId);
	}

	/**
	 * @描述： 判断一个广告是否加载过 @param adId： 广告id @return 是否加载过
	 */
	public boolean isAdLoaded(int adId) {
		// Rules are kept per ad id as a JSON array in the protocol storage; the first rule that
		// matches now returns true.
		String key = "advert.loaded." + adId;
		String json = CallalinProtocolUtils.getStorageValue(key);
		if (MiscUtils.isNotEmpty(json)) {
			// One Calendar snapshot is taken, so every rule is compared against the same instant.
			Calendar calendar = Calendar.getInstance();
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject advertJson = array.optJSONObject(i);
					advertJson.optString("adId"); // 广告id
					// A missing condition object makes the next call throw inside the try, which
					// ends in false.
					JSONObject conditionJson = advertJson.optJSONObject("condition"); // 条件
					JSONArray dayArray = conditionJson.optJSONArray("daylist"); // 天
					JSONArray hourArray = conditionJson.optJSONArray("hourlist"); // 小时
					int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 当前的小时
					Date currentTime = calendar.getTime(); // 当前时间
					Date expiredtime = MiscUtils.parseDate(advertJson.optString("expiredTime"), "yyyy-MM-dd HH:mm:ss"); // 过期时间
					Date startTime = MiscUtils.parseDate(advertJson.optString("startTime"), "yyyy-MM-dd HH:mm:ss"); // 启用时间
					// Both bounds are strict: the current time must be after startTime and before
					// expiredTime.
					if (currentTime.after(startTime) && expiredtime.after(currentTime)) {
						// 满足基本条件～～～
						if (dayArray != null && dayArray.length() > 0) {
							for (int j = 0; j < dayArray.length(); j++) {
								Date date = MiscUtils.parseDate(dayArray.optString(j), "yyyy-MM-dd");
								if (MiscUtils.isTheSameDay(date, calendar.getTime())) {
									// A matching day with no hour list means the ad applies for
									// the whole day.
									if (hourArray == null || hourArray.length() == 0) {
										// 判断hourArray是否为空，为空，表示不限时间
										return true;
									}
									for (int k = 0; k < hourArray.length(); k++) {
										int hourInt = hourArray.optInt(k);
										if (currentHour == hourInt) {
											return true;
										}
									}
								}
							}
						} else {
							// 没有限制日期，，，,此时表示广告基本条件已经可以了～
							if (hourArray != null && hourArray.length() > 0) {
								// 有限制小时
								for (int k = 0; k < hourArray.length(); k++) {
									int hourInt = hourArray.optInt(k);
									if (currentHour == hourInt) {
										// 满足小时数的条件
										return true;
									}
								}
							} else {
								// No day list and no hour list: the time window alone is enough.
								return true;
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any parse or access error is logged and the method falls through to false.
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * @描述：设置广告回调
	 * @param listener
	 */
	public void setListener(CallalinAdListener listener) {
		this.listener = listener;
	}

	// 最外层的 view,广告出现的view
	private View adView;

	/**
	 * The full URL including "#adid=…", used as the key in NET_SHARE_NAME prefs; /networkmode
	 * writes under it.
	 */
	private String netWorkFirstKey; // 判断url networkFirst的key

	/**
	 * Read from prefs in initAdWebView with default true, then handed to enableHTML5.
	 */
	private boolean netFirst; // 当前的模式，默认网络优先

	private boolean isExitAd; // 是否是退出广告

	private ProgressBar progress;

	protected WebView webView;

	private void loadAd(String loadUrl, int adId) {
		// Each load inflates a new adView and replaces the reference; destoryAdView can only
		// remove the current one.
		adView = View.inflate(context, R.layout.html5_web_view, null);
		loadUrl = loadUrl + "#adid=" + adId;
		netWorkFirstKey = loadUrl;
		initAdWebView(loadUrl);
	}

	/**
	 * @描述：移除广告的view
	 * @param needCallback
	 *            是否需要回调onAdDismiss方法
	 */
	public void destoryAdView(boolean needCallback) {
		// Does nothing until a load has created both views; the view is removed from the window's
		// decor view.
		if (adView != null && webView != null) {
			ViewGroup group = (ViewGroup) context.getWindow().getDecorView();
			group.removeView(adView);
			if (needCallback && listener != null) {
				listener.onAdDismiss();
			}
		}
	}

	/**
	 * Passed to CallalinUrl.buildJsonUrl; the /hostinfo command answers with its own numbers
	 * instead.
	 */
	public String getVersion() {
		return "4.3";
	}

	// 判断网络是否可用
	public boolean isOnline() {
		return MiscUtils.isConnectAvailable();
	}

	private void initAdWebView(String loadUrl) {
		adView.findViewById(R.id.panel_top).setVisibility(View.GONE);

		if (isExitAd) {
			// ARGB colour with alpha 0x7f (about half opacity) over black, which dims the screen
			// behind the exit ad.
			adView.setBackgroundColor(0x7f000000);
		}
		FrameLayout webMainView = (FrameLayout) adView.findViewById(R.id.web_main);
		// Removes the second child of web_main.
		webMainView.removeViewAt(1);

		// The preference key is the bare URL, before buildJsonUrl extends the builder.
		netFirst = MiscUtils.getSharepreferenceValue(NET_SHARE_NAME, loadUrl, true);
		StringBuilder builder = new StringBuilder(loadUrl);
		CallalinUrl.buildJsonUrl(context, builder, getVersion(), false, null);

		Log.i("info", "ad load url:------" + builder.toString());

		progress = (ProgressBar) adView.findViewById(R.id.webview_progress);
		webView = (WebView) adView.findViewById(R.id.web_view_bottom);
		webView.setVisibility(View.VISIBLE);
		// The same object is exposed to page scripts under two names, "callalin" and "mcwebcore".
		webView.addJavascriptInterface(this, "callalin");
		// Transparent, so the adView background (the dimmed one for exit ads) shows through.
		webView.setBackgroundColor(0x00000000);
		webView.addJavascriptInterface(this, "mcwebcore");

		ActivityUtils.enableHTML5(context, webView, netFirst);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Exit ads never show the progress bar; other ads show it from the moment a page
				// starts loading.
				if (isExitAd) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.VISIBLE);
				}

				// true switches the refresh button to its stop look and marks it as loading.
				refreshBottomBtn(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progress.setVisibility(View.GONE);
				refreshBottomBtn(false);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the page with a bundled error page and notifies the listener.
				view.loadUrl("file:///android_asset/activity/new_error_page/error.htm");
				if (listener != null) {
					listener.onReceiveError();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("info", "should: " + url);
				// http(s) URLs get WebViewClient's default handling; callalin URIs run as
				// commands, and they and any other scheme are consumed by returning true.
				boolean ret = true;
				if (url.startsWith("http")) {
					ret = super.shouldOverrideUrlLoading(view, url);
				} else if (url.startsWith("callalin")) {
					Uri uri = Uri.parse(url);
					handleCallalinUri(uri);
				}
				return ret;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView webview, int progresss) {
				// Progress updates are ignored for exit ads because their bar stays hidden.
				if (!isExitAd)
					progress.setProgress(progresss);
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

				// Grants twice the estimated size so the page's database can grow without being
				// refused.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				quotaUpdater.updateQuota(requiredStorage * 2);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// The prompt's default value carries the command URI. For "invoke" the command
				// runs later on the handler's thread and the prompt returns at once; otherwise it
				// runs synchronously. In both cases the page gets an empty string, and returning
				// true keeps the WebView from showing its own prompt dialog.
				final Uri uri = Uri.parse(defaultValue);
				if ("invoke".equals(message)) {
					new Thread() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									String ret = handleCallalinUri(uri);
									if (MiscUtils.isNotEmpty(ret)) {
									}
								}
							});
						}
					}.start();
					result.confirm("");
				} else {
					String ret = handleCallalinUri(uri);
					if (MiscUtils.isNotEmpty(ret)) {
					}
					result.confirm("");
				}
				return true;
			}
		});
		// The toolbar is wired before loading, so toolBarLayout is set before the page can send
		// /open or /toolbar.
		initToolBar();
		webView.loadUrl(builder.toString());
	}

	private String handleCallalinUri(Uri uri) {
		Log.e("info", "handel aduri: " + uri.toString());
		String callback = "";
		// The path selects the command, and "callback" is a script template whose "$context"
		// placeholder is replaced.
		String path = uri.getPath();
		callback = uri.getQueryParameter("callback");

		// Checked before the storage authority, so /hostinfo wins even under approot.storage. With
		// a callback, "$context" becomes a JSON object whose "value" field holds the version
		// object as a string; without one, the result is "4.2".
		if ("/hostinfo".equals(path)) {
			try {
				String name = uri.getQueryParameter("name");
				if ("callalin.version".equals(name)) {
					if (MiscUtils.isNotEmpty(callback)) {
						JSONObject ret = new JSONObject();
						ret.put(name, 4.0);
						JSONObject data = new JSONObject();
						data.put("value", ret.toString());
						callback = callback.replace("$context", data.toString());
					} else {
						callback = "4.2";
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// hostinfo 直接返回回调，不再替换 $context
			return callback;
		} else if ("approot.storage".equals(uri.getAuthority())) {
			if ("/set".equals(path)) {
				String key = uri.getQueryParameter("key");
				String value = uri.getQueryParameter("value");
				MiscUtils.setSharedPreferenceValue("callalin_storage_share_name", key, value);
			}
		} else if ("/show".equals(path)) {
			String toolBar = uri.getQueryParameter("toolbar");
			String timeOut = uri.getQueryParameter("timeout");
			if (listener != null) {
				listener.onLoadAd(Boolean.parseBoolean(toolBar), MiscUtils.parseInt(timeOut, 0));
			} else {
				show(Boolean.parseBoolean(toolBar), MiscUtils.parseInt(timeOut, 0));
			}

			// Auto close fires after delayTime unless a dialog has been shown.
			if (autoClose) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (listener != null && !showDialog) {
							listener.onAdDismiss();
						}
					}
				}, delayTime);
			}
		} else if ("/open".equals(path)) {
			String url = uri.getQueryParameter("url");
			String target = uri.getQueryParameter("target");
			String toolbar = uri.getQueryParameter("toolbar");
			// "_blank" opens the URL in a new HTML5 page and reports leaving the app; any other
			// target loads it in the ad's WebView and sets the toolbar from the parameter.
			if (target != null && "_blank".equals(target)) {
				uri.getQueryParameter("title");
				ActivityUtils.startHTML5WebViewWithDetailPage(context, url, null);
				if (listener != null)
					listener.onLeaveApp();
			} else {
				webView.loadUrl(url);
				if (Boolean.parseBoolean(toolbar)) {
					toolBarLayout.setVisibility(View.VISIBLE);
				} else {
					toolBarLayout.setVisibility(View.GONE);
				}
			}
		} else if ("/close".equals(path)) {
			// /close and /destory both remove the ad and call onAdDismiss.
			destoryAdView(true);
		} else if ("/destory".equals(path)) {
			destoryAdView(true);
		} else if ("/setting".equals(path)) {

		} else if ("/changemode".equals(path)) {

		} else if ("/networkmode".equals(path)) {
			// Any mode other than "networkfirst" means false. The value is stored and read again
			// by the next load of the same URL.
			String mode = uri.getQueryParameter("mode");
			if ("networkfirst".equals(mode)) {
				netFirst = true;
			} else
				netFirst = false;

			MiscUtils.setSharedPreferenceValue(NET_SHARE_NAME, netWorkFirstKey, netFirst);
		} else if ("/toolbar".equals(path)) {
			boolean enable = MiscUtils.parseBoolean(uri.getQueryParameter("enable"), false);
			if (enable) {
				toolBarLayout.setVisibility(View.VISIBLE);
			} else {
				toolBarLayout.setVisibility(View.GONE);
			}
		} else if ("/callphone".equals(path)) {
			String title = uri.getQueryParameter("title");
			String event = uri.getQueryParameter("event");
			// Repeated label and phone parameters are paired by position in showCallPhone.
			List<String> labels = uri.getQueryParameters("label");
			List<String> phones = uri.getQueryParameters("phone");
			showCallPhone(title, event, labels, phones);
		} else if ("/alert".equals(path)) {
			final String msg = uri.getQueryParameter("message");
			final String title = uri.getQueryParameter("title");
			// Calls the two-argument dialog, which takes the message first and then the title.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showMyDialog(msg, title);
				}
			});
		} else if ("/toast".equals(path)) {
			String msg = uri.getQueryParameter("message");
			// Toasts are skipped once the activity is finishing.
			if (!context.isFinishing()) {
				MiscUtils.showMessageToast(context, msg);
			}
		} else if ("/dialog".equals(path)) {
			String msg = uri.getQueryParameter("message");
			final String action = uri.getQueryParameter("action");
			final String cancel = uri.getQueryParameter("cancel");
			final String title = uri.getQueryParameter("title");
			// The four-argument dialog takes the title first; its buttons may carry follow-up
			// URIs.
			showMyDialog(title, msg, action, cancel);
		} else if ("/dialphone".equals(path)) {
			final String event = uri.getQueryParameter("event");
			String phoneNumber = uri.getQueryParameter("phone");
			Log.i("info", phoneNumber + "----" + event);
			// Dials at once with no confirmation and reports leaving the app.
			CallPhoneManager.getInstance().callPhone(phoneNumber, event);
			if (listener != null)
				listener.onLeaveApp();
		} else if ("/goback".equals(path)) {
			// Finishes the host activity itself, not just the ad view.
			context.finish();
		}

		// Commands other than hostinfo return the callback with "$context" removed, so
		// "cb($context)" becomes "cb()".
		if (MiscUtils.isEmpty(callback)) {
			return "";
		} else {
			return callback.replace("$context", "");
		}
	}

	/**
	 * Each button's URI is re-dispatched if it is a callalin URI, opened in a new page if it
	 * starts with http, and otherwise just dismisses the ad. The dialog can't be cancelled, so
	 * only its buttons close it.
	 */
	private void showMyDialog(String title, String msg, final String action, final String cancel) {
		if (!context.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(msg);
			builder.setTitle(title);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (MiscUtils.isNotEmpty(action) && action.startsWith("callalin")) {
						Uri uri = Uri.parse(action);
						handleCallalinUri(uri);
					} else if (MiscUtils.isNotEmpty(action) && action.startsWith("http")) {
						ActivityUtils.startHTML5WebViewWithMainPage(context, action, title, null);
						if (listener != null) {
							listener.onLeaveApp();
						}
					} else {
						if (listener != null)
							listener.onAdDismiss();
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (MiscUtils.isNotEmpty(cancel) && cancel.startsWith("callalin")) {
						Uri uri = Uri.parse(cancel);
						handleCallalinUri(uri);
					} else if (MiscUtils.isNotEmpty(cancel) && cancel.startsWith("http")) {
						ActivityUtils.startHTML5WebViewWithMainPage(context, cancel, title, null);
						if (listener != null) {
							listener.onLeaveApp();
						}
					} else {
						if (listener != null)
							listener.onAdDismiss();
					}
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
			// Marks that a dialog is up, which suppresses the timed dismiss callbacks.
			showDialog = true;
		}
	}

	/**
	 * A single-button notice; pressing OK closes it and dismisses the ad.
	 */
	private void showMyDialog(String msg, String title) {
		if (!context.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);
			builder.setTitle(title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.onAdDismiss();
					}
				}
			});
			builder.setCancelable(false);
			builder.create().show();
			showDialog = true;
		}
	}

	private void showCallPhone(String title, final String event, List<String> labels, List<String> phones) {
		List<Pair<String, String>> contacts = new ArrayList<AdUtils.Pair<String, String>>();
		// Pairs stop at the shorter list, so three labels and two phones give two buttons.
		for (int i = 0; i < labels.size() && i < phones.size(); i++) {
			String label = labels.get(i);
			String phone = phones.get(i);
			final Pair<String, String> pair = new Pair<String, String>(label, phone);
			contacts.add(pair);
		}

		// With no pairs, a toast is shown instead of an empty dialog.
		if (!MiscUtils.isEmpty(contacts)) {
			final Dialog dialog = new Dialog(context, R.style.dialog);
			View root = View.inflate(context, R.layout.call_phone_dialog, null);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(root);
			LinearLayout layout = (LinearLayout) root.findViewById(R.id.call_phone_main);

			for (final Pair<String, String> pair : contacts) {
				View commonButton = View.inflate(context, R.layout.green_button, null);
				TextView tvName = (TextView) commonButton.findViewById(R.id.daijia_dialog_driver);
				TextView tvPhone = (TextView) commonButton.findViewById(R.id.daijia_dialog_tv);

				tvName.setText(pair.left);
				tvPhone.setText(pair.right);

				commonButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 打电话
						CallPhoneManager.getInstance().callPhone(pair.right.replace("-", ""), event);
						dialog.dismiss();
						if (listener != null) {
							listener.onLeaveApp();
						}
					}
				});
				layout.addView(commonButton);
			}

			// 加入取消按钮
			Button cancel = new Button(context);
			// The cancel button is 240x40 dp, with a 20 dp gap above it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MiscUtils.getPxByDip(240), MiscUtils.getPxByDip(40));
			params.topMargin = MiscUtils.getPxByDip(20);
			cancel.setLayoutParams(params);
			cancel.setBackgroundResource(R.drawable.white_btn);
			cancel.setTextColor(0xff8e8e8e);
			cancel.setText("取消");
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the 20 dp size is given in pixels.
			cancel.setTextSize(0, MiscUtils.getPxByDip(20));
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onAdDismiss();
					}
				}
			});
			layout.addView(cancel);
			dialog.show();
			showDialog = true;
		} else {
			Toast.makeText(context, "当前电话为空！", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows or hides the toolbar, puts the ad on the decor view and, if no auto close is set,
	 * schedules a dismiss after timeOut milliseconds.
	 */
	public void show(boolean showToolBar, long timeOut) {
		if (showToolBar) {
			adView.findViewById(R.id.html_tool_bar).setVisibility(View.VISIBLE);
		} else {
			adView.findViewById(R.id.html_tool_bar).setVisibility(View.GONE);
		}

		ViewGroup group = (ViewGroup) context.getWindow().getDecorView();
		// Removing first keeps a repeated show from adding a view that already has a parent, which
		// addView rejects; it also puts the ad on top.
		group.removeView(adView);
		group.addView(adView);

		// Skipped under autoClose, because /show has already scheduled that dismissal.
		if (timeOut > 0 && !autoClose) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (listener != null && !showDialog) {
						listener.onAdDismiss();
					}
				}
			}, timeOut);
		}
	}

	/**
	 * Enables back and forward buttons only when history allows, and switches the refresh button
	 * between stop and refresh.
	 */
	protected void refreshBottomBtn(boolean showStopButton) {
		Button btn = (Button) adView.findViewById(R.id.btn_left);
		if (webView.canGoBack()) {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_left_1);
			btn.setClickable(true);
		} else {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_left);
			btn.setClickable(false);
		}
		btn = (Button) adView.findViewById(R.id.btn_right);
		if (webView.canGoForward()) {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_right_1);
			btn.setClickable(true);
		} else {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_right);
			btn.setClickable(false);
		}
		btn = (Button) adView.findViewById(R.id.btn_refresh);
		if (showStopButton) {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_stop);
			// The tag holds the loading flag that the refresh button's click handler reads.
			btn.setTag(true);
		} else {
			btn.setBackgroundResource(R.drawable.web_bottom_btn_bg_refresh);
			btn.setTag(false);
		}
	}

	/**
	 * Binds toolBarLayout and the four toolbar buttons to WebView navigation and to closing the
	 * ad.
	 */
	private void initToolBar() {
		toolBarLayout = (LinearLayout) adView.findViewById(R.id.html_tool_bar);
		adView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		adView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		adView.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While loading, a tap stops the page; otherwise it reloads it.
				Boolean isLoading = (Boolean) toolBarLayout.findViewById(R.id.btn_refresh).getTag();
				if (isLoading != null && isLoading) {
					webView.stopLoading();
				} else {
					webView.reload();
				}
			}
		});
		adView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destoryAdView(true);
			}
		});
	}

	/**
	 * Callbacks from the ad page; onLoadAd receives the toolbar flag and timeout from /show.
	 */
	public static interface CallalinAdListener {
		/**
		 * @描述：HTML5要求加载广告的时候 点击关闭广告
		 */
		public void onAdDismiss();

		/**
		 * @描述：HTML加载时发生错误
		 */
		public void onReceiveError();

		/**
		 * @描述：将要加载广告
		 * @param isLoad
		 *            是否加载广告
		 * @param timeoout
		 *            加载广告的超时时间
		 */
		public void onLoadAd(boolean isLoad, long timeoout);

		/**
		 * @描述：用户将要离开程序
		 */
		public void onLeaveApp();
	}

	/**
	 * Holds a label (left) and phone number (right) for the call dialog.
	 */
	private static class Pair<Left, Right> {
		Pair(Left left, Right right) {
			this.left = left;
			this.right = right;
		}

		public Left left;
		public Right right;
	}
}
