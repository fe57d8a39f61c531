/*
 * Shows web pages in an Activity that stacks two WebViews. The "up" view shows a bundled offline
 * page first, and the "bottom" view loads the network URL built from the intent; a rotation
 * animation swaps the bottom view in when the page sends the show command. Pages call back through
 * JavaScript prompts and "callalin" scheme links, and handleCallalinUri dispatches these by path
 * to dialogs, toasts, phone calls, new windows, preference writes, and title or toolbar changes.
 * initData must run before initUI, which reads the handler, flags and URLs it sets. A background
 * thread finishes the activity after its sleep or a page-requested timeout, and the share button
 * or a share broadcast captures the screen to a JPEG that is then broadcast for sharing.
 */
package cn.callalin.android.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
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
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.message.MessageUtils;
import cn.callalin.android.common.ui.InputMethodLinearLayout;
import cn.callalin.android.common.ui.RotateAnimation;
import cn.callalin.android.common.utils.CompatibleUtils;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.utils.StatisticsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML5的功能在initUI里通过ActivityUtils.enableHTML5开启
 */
public class HTML5WebView extends Activity {

	/**
	 * Intent extra keys read by initData, initUI and initToolBar; the /open command also writes
	 * several of them when it starts another instance of this activity.
	 */
	public static final String INTENT_DEFAULT_TITLE = "defaultTitle";
	public static final String INTENT_BASE_URL = "baseURL";
	public static final String INTENT_DEFAULT_URL = "defaultURL";
	public static final String INTENT_USE_DEFAULT_URL = "useDefaultURL";
	/**
	 * Only the landscape value is acted on for this extra, in initUI, where it also hides every
	 * panel and shows the small back button.
	 */
	public static final String INTENT_ORIENTATION = "showOrientation";
	/**
	 * Extra on the ACTION_GOTO_SHARE broadcast holding the absolute path of the captured JPEG.
	 */
	public static final String INTENT_PHOTO_PATH = "photo_path";
	public static final String INTENT_SHOW_TOP_PANEL = "showTopPanel";
	/**
	 * List passed to ActivityUtils.injectWebview after each bottom page finishes, and to the
	 * bottom chrome client's data.
	 */
	public static final String INTENT_FORM_JS_WHITE_LIST = "formJsInjectWhitelist";
	public static final String INTENT_SHOW_PROGRESS = "showProgress";
	/** 若为true, 每次加载页面，title都会变成网页中的title */
	public static final String INTENT_CHANGE_TITLE = "change_title";
	/** 加载结束后隐藏Progress的延迟时间 */
	public static final String INTENT_PROGRESS_DELAY = "ProgressDelay";
	/**
	 * Action of the broadcast sent by doShareScreen once the screenshot file is written.
	 */
	public static final String ACTION_GOTO_SHARE = "action_callalin_share";
	public static final String INTENT_SHOW_TOOL_BAR = "showToolBar";
	public static final String INTENT_SHOW_REFRESH_BUTTON = "showRefreshBtn";
	/**
	 * Values accepted by the "orientation" query parameter in initOrientation; any other value
	 * leaves the current orientation unchanged.
	 */
	public static final String ORIENTATION_VERTICAL = "portrait";// 竖屏
	public static final String ORIENTATION_HORIZONTAL = "landscape";// 横屏
	public static final String ORIENTATION_AUTO = "auto";// 自动

	/**
	 * Query parameter name initOrientation reads from the start URL and from every URL the bottom
	 * view navigates to.
	 */
	private static final String ORIENTATION = "orientation";
	/**
	 * Request code for the image picker; onActivityResult only answers the upload callback for
	 * this code.
	 */
	private static final int SELECT_PICTURE_REQUEST_CODE = 2014;
	/**
	 * SharedPreferences file holding the per-URL offline and network-first flags; it is also given
	 * to the bottom chrome client as its share name.
	 */
	private static final String SHARE_NAME = "html5_share";
	/** The offline flag's key is this before the page's URL; the URL alone keys network-first. */
	private static final String OFFLINE_KEY_PREFIX = "offline:";

	/**
	 * Base URL from the intent; besides seeding loadBuilder it is the preference key for both
	 * per-page flags.
	 */
	private String loadURL;
	/**
	 * Offline asset page shown in upWeb, used only when offLine is true and this is non-empty.
	 */
	private String defaultURL;
	private TextView titleView;
	/**
	 * bottomWeb carries the network page; upWeb shows the offline page until show() swaps them, or
	 * is removed and destroyed in initUI when no offline page is used.
	 */
	private WebView bottomWeb, upWeb;
	private String titleContent;
	private MyReceiver receiver;
	private LinearLayout toolBar;
	private ProgressBar progress;
	private FrameLayout webViewContainer;
	/**
	 * Pending file-chooser callback stored by startSelectFile, answered in onActivityResult and
	 * then cleared in onResume.
	 */
	private ValueCallback<Uri> uploadFile;
	private boolean changeTitle, showTopPanel;
	private boolean showToolBar, showRefreshButton;
	/**
	 * Timeout in the unit MiscUtils.sleep takes, set by show(); looperThread reads it and resets
	 * it to -1, so each new request extends the wait only once.
	 */
	private long timeOut;
	/**
	 * Set true by show() when a timeout is requested and false in onDestroy; the looper loop runs
	 * only while it is true.
	 */
	private volatile boolean needLoop;
	private Thread looperThread;
	/**
	 * Makes sure the view swap inside the animation callback happens once, even though the
	 * callback fires on many frames past the midpoint.
	 */
	private volatile boolean startedAnimation;
	/** 是否在展示离线页面, 是否在footer上展示Progress */
	private boolean offLine, showProgress;
	private Handler handler;
	/**
	 * loadURL plus whatever CallalinUrl.buildJsonUrl appends; used for the first load in onResume,
	 * for taps on the error page and for the refresh button.
	 */
	private StringBuilder loadBuilder;
	private ArrayList<String> whiteList;
	private int captureSoundId;
	private SoundPool soundPool;
	/**
	 * Statistics calls in onResume and onPause are made only when this title-derived name is
	 * non-empty.
	 */
	private String pageName;
	/** 加载结束后隐藏Progress的延迟时间 */
	private long progressDelay;
	/** 网络优先 */
	private volatile boolean netFirst;
	/** 底部的Webview是否加载出错 */
	private volatile boolean bottomReceiveError;

	/**
	 * initData must come first: initUI reads the handler, offLine, netFirst, whiteList and loadURL
	 * that it sets, and the orientation is then taken from loadURL's query.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();// 初始化数据
		initUI();// 初始化布局
		initOrientation(Uri.parse(loadURL));
	}

	/**
	 * 根据url中的orientation参数设置屏幕方向
	 */
	private void initOrientation(Uri uri) {
		// Values other than the three constants, and a missing parameter, leave the orientation
		// alone; the catch also covers getQueryParameter throwing on non-hierarchical URIs such as
		// "mailto:x".
		try {
			String orientation = uri.getQueryParameter(ORIENTATION);
			if (MiscUtils.isNotEmpty(orientation)) {
				if (ORIENTATION_VERTICAL.equals(orientation)) {
					// 转到竖屏
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (ORIENTATION_HORIZONTAL.equals(orientation)) {
					// 转到横屏
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (ORIENTATION_AUTO.equals(orientation)) {
					// 自动切换
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The small back button is the only way out in landscape, where the top panel, tool bar and
	 * refresh button are all hidden.
	 */
	private void dismissSmallBackBtn() {
		findViewById(R.id.html_small_back_btn).setVisibility(View.GONE);
	}

	private void showSmallBackBtn() {
		findViewById(R.id.html_small_back_btn).setVisibility(View.VISIBLE);
		// The click listener is set again on each call; the button only finishes the activity.
		findViewById(R.id.html_small_back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Besides reloads on later resumes, this is where bottomWeb gets its first load after
		// onCreate. When returning from the image picker, onActivityResult has already answered
		// uploadFile, so the page is not reloaded and the field is just cleared.
		if (bottomWeb != null
				&& loadBuilder != null && uploadFile == null) {
			bottomWeb.loadUrl(loadBuilder.toString());
		} else if (uploadFile != null) {
			uploadFile = null;
		}

		// 页面名不为空时才进行统计
		if (MiscUtils.isNotEmpty(pageName)) {
			StatisticsUtils.getInstance().onResume(this, pageName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 页面名不为空时才进行统计
		if (MiscUtils.isNotEmpty(pageName)) {
			StatisticsUtils.getInstance().onPause(this, pageName);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the looper by clearing needLoop and interrupting it, so it does not finish an
		// activity that is already being destroyed, and releases the receiver and sound pool
		// registered in initData.
		unregisterReceiver(receiver);
		soundPool.release();
		needLoop = false;
		looperThread.interrupt();
		upWeb.destroy();
		bottomWeb.destroy();
		super.onDestroy();
	}

	/**
	 * 向网页中的JS暴露本对象的接口
	 */
	private void addWebJS(WebView webView) {
		// The same activity object is exposed under two JavaScript names, so pages written against
		// either name reach it.
		webView.addJavascriptInterface(this, "callalin");
		webView.addJavascriptInterface(this, "mcwebcore");

	}

	/**
	 * 当前是否是的横屏
	 */
	private boolean isCurrentOrientationLandscape() {
		int ori = getResources().getConfiguration().orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		// Wraps the inflated layout so size changes can be reported: a smaller size hides all
		// panels, and a larger size restores only those the intent enabled.
		InputMethodLinearLayout main = new InputMethodLinearLayout(this);
		main.addView(View.inflate(this, R.layout.html5_web_view, null),
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		main.setOnSizeChangeListener(new InputMethodLinearLayout.OnSizeChangeListener() {

			@Override
			public void onSizeSmaller() {
				// Uses the handler created in initData, so the 100 ms delayed panel changes run on
				// the main thread after the resize settles.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.html_tool_bar).setVisibility(
								View.GONE);
						findViewById(R.id.html_refresh_btn).setVisibility(
								View.GONE);
						findViewById(R.id.panel_top).setVisibility(View.GONE);
						// In landscape, the small back button replaces the hidden top panel as the
						// way to close the page.
						if (isCurrentOrientationLandscape()) {
							showSmallBackBtn();
						}
					}
				}, 100);

			}

			@Override
			public void onSizeLarger() {
				// Each panel is restored only if its intent flag is set; in landscape it stays
				// hidden and the small back button is shown instead.
				if (showToolBar) {
					if (isCurrentOrientationLandscape()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showSmallBackBtn();
								findViewById(R.id.html_tool_bar).setVisibility(
										View.GONE);

							}
						}, 100);

					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissSmallBackBtn();
								findViewById(R.id.html_tool_bar).setVisibility(
										View.VISIBLE);
							}
						}, 100);

					}
				}
				if (showRefreshButton) {
					if (isCurrentOrientationLandscape()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showSmallBackBtn();
								findViewById(R.id.html_refresh_btn)
										.setVisibility(View.GONE);
							}
						}, 100);
					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissSmallBackBtn();
								findViewById(R.id.html_refresh_btn)
										.setVisibility(View.VISIBLE);
							}
						}, 100);

					}
				}
				if (showTopPanel) {
					if (isCurrentOrientationLandscape()) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showSmallBackBtn();
								findViewById(R.id.panel_top).setVisibility(
										View.GONE);

							}
						}, 100);

					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismissSmallBackBtn();
								findViewById(R.id.panel_top).setVisibility(
										View.VISIBLE);
							}
						}, 100);

					}
				}
			}
		});
		setContentView(main);
		// Read here rather than in initData; the flag is later consulted by the size listener
		// above.
		showTopPanel = getIntent().getBooleanExtra(INTENT_SHOW_TOP_PANEL, false);
		if (showTopPanel) {
			findViewById(R.id.panel_top).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_top).setVisibility(View.GONE);
		}

		// The container holds both WebViews. bottomWeb is first given HTML5 support using
		// netFirst, which initData read from preferences.
		webViewContainer = (FrameLayout) findViewById(R.id.web_main);
		bottomWeb = (WebView) findViewById(R.id.web_view_bottom);
		upWeb = (WebView) findViewById(R.id.web_view_up);
		addWebJS(upWeb);
		addWebJS(bottomWeb);
		titleView = (TextView) findViewById(R.id.top_title);
		toolBar = (LinearLayout) findViewById(R.id.html_tool_bar);
		// 开启HTML5功能
		ActivityUtils.enableHTML5(this, bottomWeb, netFirst);
		// Must run before the bottom chrome client below is built, because that client receives
		// the progress bar reference at construction.
		initProgressBar();
		// 处理 Javascript弹窗
		WebChromeClient webChrome = new WebChromeClient() {

			// Prompt-based bridge for upWeb. The message "invoke" runs the command later on the
			// handler, confirms the prompt with "" at once, and then runs the returned JavaScript
			// in the view. The message "execute" runs the command at once and returns its
			// JavaScript as the prompt value. Any other message cancels the prompt.
			@Override
			public boolean onJsPrompt(final WebView view, String url,
					String message, String defaultValue,
					final JsPromptResult promptResult) {
				// The prompt's default value carries the command URI, for example a URI whose path
				// is "/toast" and whose query has message=hi.
				final Uri uri = Uri.parse(defaultValue);
				if ("invoke".equals(message)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							final String result = handleCallalinUri(uri);

							handler.post(new Runnable() {
								@Override
								public void run() {
									if (MiscUtils.isNotEmpty(result)
											&& !isFinishing()) {
										view.loadUrl("javascript:" + result);
									}
								}
							});
						}
					});
					promptResult.confirm("");
				} else if ("execute".equals(message)) {
					String result = handleCallalinUri(uri);
					promptResult.confirm(result);
				} else {
					promptResult.cancel();
				}
				return true;
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Doubles the requested space: 5 MB needed gives a 10 MB app cache quota.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated size; an estimate of 2 MB gives a 4 MB database
				// quota.
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.i("info", "newProgress: " + newProgress);
				// The bar is hidden in offline mode, so progress is only pushed while it is
				// visible.
				if (progress.getVisibility() == View.VISIBLE) {
					progress.setProgress(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A page title replaces the header only if changeTitle is set or no title came
				// with the intent; titles longer than five characters are cut, so "Welcome Home"
				// shows as "Welco...".
				if (changeTitle || MiscUtils.isEmpty(titleContent)) {
					if (title.length() > 5) {
						titleView.setText(title.subSequence(0, 5) + "...");
					} else {
						titleView.setText(title);
					}
				}
				super.onReceivedTitle(view, title);
			}
		};
		upWeb.setWebChromeClient(webChrome);
		showToolBar = getIntent().getBooleanExtra(INTENT_SHOW_TOOL_BAR, false);
		showRefreshButton = getIntent().getBooleanExtra(
				INTENT_SHOW_REFRESH_BUTTON, false);
		// Shared state for the bottom chrome client: this activity, the main-thread handler,
		// loadURL as the share key, the preference file name and the JS whitelist.
		MessageUtils.CallalinWebChromeClient.CallalinWebChromeClientData data = new MessageUtils.CallalinWebChromeClient.CallalinWebChromeClientData();
		data.activity = this;
		data.handler = handler;
		data.shareKey = loadURL;
		data.shareName = SHARE_NAME;
		data.whiteList = whiteList;
		// The last argument is the tool bar when the intent asked for it, otherwise the standalone
		// refresh button.
		bottomWeb
				.setWebChromeClient(new MessageUtils.CallalinWebChromeClient(
						data,
						null,
						progress,
						null,
						showToolBar ? findViewById(R.id.html_tool_bar)
								: findViewById(R.id.html_refresh_btn)) {

					@Override
					public boolean onJsPrompt(WebView view, String url,
							String message, String defaultValue,
							JsPromptResult promptResult) {
						Uri uri = Uri.parse(defaultValue);
						boolean processed;
						// "/close" is handled here before delegating; the prompt is confirmed
						// first so the page's blocking prompt call returns before the activity
						// finishes.
						if ("/close".equals(uri.getPath())) {
							promptResult.confirm("");
							finish();
							processed = true;
						} else {
							processed = super.onJsPrompt(view, url, message,
									defaultValue, promptResult);
						}
						return processed;
					}

					@Override
					public void onReceivedTitle(WebView view, String title) {
						// Same five-character truncation as upWeb, but this override does not call
						// the superclass.
						if (changeTitle || MiscUtils.isEmpty(titleContent)) {
							if (title.length() > 5) {
								titleView.setText(title.subSequence(0, 5)
										+ "...");
							} else {
								titleView.setText(title);
							}
						}

					}

					@Override
					public void openFileChooser(
							ValueCallback<Uri> uploadFile, String acceptType,
							String capture) {
						Log.i("info", "openFileChooser----3---" + acceptType
								+ "---" + capture);
						// Only image requests open the picker; any other type is answered with
						// null at once, so the page's file input is not left waiting.
						if ("image/*".equals(acceptType)) {
							startSelectFile(uploadFile);
						} else {
							uploadFile.onReceiveValue(null);
						}
					}

					@Override
					public void openFileChooser(
							ValueCallback<Uri> uploadFile, String acceptType) {
						Log.i("info", "openFileChooser----2---" + acceptType);
						if ("image/*".equals(acceptType)) {
							startSelectFile(uploadFile);
						} else {
							uploadFile.onReceiveValue(null);
						}
					}

					@Override
					public void openFileChooser(
							ValueCallback<Uri> uploadFile) {
						Log.i("info", "openFileChooser----1");
						startSelectFile(uploadFile);
					}

					private void startSelectFile(
							ValueCallback<Uri> uploadFile) {
						// Stored so onActivityResult can answer it and onResume can tell a picker
						// return from an ordinary resume.
						HTML5WebView.this.uploadFile = uploadFile;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						startActivityForResult(intent,
								SELECT_PICTURE_REQUEST_CODE);
					}
				});
		// 配置下载功能
		bottomWeb.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled in the WebView; the URL is handed to
				// MiscUtils.goToSite.
				MiscUtils.goToSite(HTML5WebView.this, url);
			}
		});

		upWeb.getSettings().setJavaScriptEnabled(true);
		upWeb.setVerticalScrollbarOverlay(true);
		upWeb.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				boolean processed;
				// upWeb intercepts only "callalin" links and ignores the command's returned
				// JavaScript; everything else gets the default WebViewClient handling.
				if (uri.getScheme().equals("callalin")) {
					// 对mucang协议进行处理
					handleCallalinUri(uri);
					processed = true;
				} else {
					processed = super.shouldOverrideUrlLoading(view, url);
				}
				return processed;
			}
		});
		// 配置下载功能
		upWeb.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				MiscUtils.goToSite(HTML5WebView.this, url);
			}
		});

		if (MiscUtils.isNotEmpty(titleContent)) {
			// Intent titles of eight or more characters are cut to seven plus "...": "Driving
			// Test" becomes "Driving...".
			if (titleContent.length() >= 8) {
				titleView.setText(titleContent.substring(0, 7) + "...");
			} else {
				titleView.setText(titleContent);
			}
		}
		// While the error page is showing, every touch is swallowed. A tap that moves less than 10
		// px on both axes between down and up reloads loadBuilder: a down at (100,200) and an up
		// at (105,207) reloads, while an up at (100,230) does not.
		bottomWeb.setOnTouchListener(new View.OnTouchListener() {
			// Down coordinates are kept in the listener so the later up event can be compared with
			// them.
			float x;
			float y;

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				boolean consumed;
				if (!bottomReceiveError) {
					consumed = false;
				} else {
					switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						x = ev.getX();
						y = ev.getY();
						break;
					// Compares the release point with the stored down point to tell a tap from a
					// scroll.
					case MotionEvent.ACTION_UP:
						float x1 = ev.getX();
						float y1 = ev.getY();
						// 在错误页上轻点时重新加载
						if (Math.abs(x1 - x) < 10 && Math.abs(y1 - y) < 10) {
							WebView web = (WebView) view;
							web.loadUrl(loadBuilder.toString());
						}
						break;
					}
					// 加载出错时拦截所有触摸事件
					consumed = true;
				}
				return consumed;
			}
		});
		bottomWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Offline pages show progress only when INTENT_SHOW_PROGRESS was set; online pages
				// always show it.
				if (!offLine || showProgress) {
					progress.setVisibility(View.VISIBLE);
				}
				refreshBottomBtn(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Zooms out 500 ms after the page finishes, giving the page time to lay out first.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						zoomOutWebview();
					}
				}, 500);
				
				LogUtils.i("info", "finish: " + url);
				if (bottomReceiveError && !url.contains("file:///")) {
					bottomReceiveError = false;
					view.clearHistory();
				} else if (url.contains("file:///")) {
					bottomReceiveError = true;
				}
				refreshBottomBtn(false);
				if (!offLine || showProgress) {
					// With a zero delay the bar hides at once; otherwise it hides after
					// progressDelay ms, the value of the INTENT_PROGRESS_DELAY extra.
					if (progressDelay == 0) {
						progress.setVisibility(View.GONE);
					} else {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								progress.setVisibility(View.GONE);
							}
						}, progressDelay);
					}
				}
				// 在加载结束时注入JS
				ActivityUtils.injectWebview(view, whiteList, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Defaults to handled, so only http and file URLs that the superclass lets through
				// are loaded by the WebView itself.
				boolean processed = true;
				Uri uri = Uri.parse(url);
				// Every navigation can change the screen orientation through its own "orientation"
				// query parameter.
				initOrientation(uri);
				// For "callalin" links, any JavaScript returned by the command is run in this view
				// unless the activity is finishing.
				if (uri.getScheme().equals("callalin")) {
					// 拦截并处理
					String result = handleCallalinUri(uri);
					if (MiscUtils.isNotEmpty(result) && !isFinishing()) {
						view.loadUrl("javascript:" + result);
					}
				} else if (url.startsWith("tel")) {
					// Takes everything after the first colon: "tel:5551234" gives "5551234", which
					// is dialled only if MiscUtils.isCellphone accepts it.
					String tel = url.split(":", 2)[1];
					if (MiscUtils.isNotEmpty(tel)
							&& MiscUtils.isCellphone(tel)) {
						// 打电话
						CallPhoneManager.getInstance().callPhone(tel, "tel");
					}
				} else if (url.startsWith("http") || url.startsWith("file:")) {
					// The default WebViewClient returns false here, so the WebView loads these
					// URLs itself.
					processed = super.shouldOverrideUrlLoading(view, url);
				} else {
					// 让系统去处理
					try {
						// Other schemes are offered to the system as ACTION_VIEW; if no app can
						// handle them, the exception is logged and the page stays put.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				return processed;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.loadUrl("file:///android_asset/activity/new_error_page/error.htm");
			}

		});

		// In offline mode with a default page, upWeb shows it and bottomWeb waits for show() to be
		// swapped in. Otherwise upWeb is dropped and bottomWeb is shown directly.
		if (MiscUtils.isNotEmpty(defaultURL) && offLine) {
			upWeb.loadUrl(defaultURL);
		} else {
			bottomWeb.setVisibility(View.VISIBLE);
			webViewContainer.removeView(upWeb);
			upWeb.destroy();
		}
		findViewById(R.id.top_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});
		String currentOrientation = getIntent().getStringExtra(
				INTENT_ORIENTATION);
		// A landscape request from the intent forces landscape and hides every panel, leaving the
		// small back button as the exit.
		if (ORIENTATION_HORIZONTAL.equals(currentOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			findViewById(R.id.html_refresh_btn).setVisibility(View.GONE);
			findViewById(R.id.html_tool_bar).setVisibility(View.GONE);
			findViewById(R.id.panel_top).setVisibility(View.GONE);
			showSmallBackBtn();
		}

		initToolBar();
	}

	/**
	 * 尽量缩小页面
	 */
	private void zoomOutWebview() {
		// zoomOut runs before the count check, so the loop stops as soon as zooming fails, after
		// at most eleven calls.
		for (int i = 0; bottomWeb.zoomOut() && i < 10; i++) {
		}
	}

	/**
	 * Reports MiscUtils's connectivity check; this is one of the public methods on the object
	 * exposed to page JavaScript.
	 */
	public boolean isOnline() {
		return MiscUtils.isConnectAvailable();
	}

	/**
	 * 获取版本号
	 */
	public String getVersion() {
		// This string is passed to CallalinUrl.buildJsonUrl when the start URL is built in
		// initData.
		return "4.3";
	}

	/**
	 * 初始化进度条
	 */
	private void initProgressBar() {
		// Offline mode starts with the bar hidden; onPageStarted shows it again if
		// INTENT_SHOW_PROGRESS was set.
		progress = (ProgressBar) findViewById(R.id.webview_progress);
		if (offLine) {
			// 在离线情况下，默认不展示Progress
			progress.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理mucang协议传过来的消息
	 */
	private String handleCallalinUri(final Uri uri) {
		// Returns JavaScript for the caller to run, or "". Any "callback" parameter has "$context"
		// replaced by JSON, so callback=done($context) yields done({"value":"''"}) for ordinary
		// commands. The action is then chosen by authority and path.
		String result = "";
		String path = uri.getPath();
		String callback = uri.getQueryParameter("callback");
		// Only name=callalin.version is answered here: with a callback, the value is a JSON string
		// mapping that name to 4.0; without one, the result is "1.0". Other names fall through to
		// the generic handling below.
		if ("/hostinfo".equals(path)) {
			try {
				String key = uri.getQueryParameter("name");
				if ("callalin.version".equals(key)) {
					// 获取版本号
					if (MiscUtils.isNotEmpty(callback)) {
						JSONObject obj = new JSONObject();
						obj.put(key, 4.0);
						JSONObject value = new JSONObject();
						value.put("value", obj.toString());
						callback = callback.replace("$context", value.toString());
						result = callback;
						return result;
					} else {
						return "1.0";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "1.0";
			}
		}
		if (MiscUtils.isNotEmpty(callback)) {
			JSONObject value = new JSONObject();
			try {
				value.put("value", "''");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback = callback.replace("$context", value.toString());
			result = callback;
		}
		// The storage authority is checked before the path chain, so its URIs never reach the
		// other commands; only "/set" writes key=value to its own preference file.
		if ("approot.storage".equals(uri.getAuthority())) {

			if ("/set".equals(path)) {
				String key = uri.getQueryParameter("key");
				String keyValue = uri.getQueryParameter("value");
				MiscUtils.setSharedPreferenceValue("callalin_storage_share_name", key, keyValue);
			}

		} else if ("/show".equals(path)) {
			final String toolbar = uri.getQueryParameter("toolbar");
			final String timeout = uri.getQueryParameter("timeout");
			final String showCallback = result;
			// A missing or unparsable timeout gives 0, and show() then arms no auto-close timer.
			show(Boolean.parseBoolean(toolbar), MiscUtils.parseInt(timeout, 0), showCallback);
		} else if ("/open".equals(path)) {
			String urlName = uri.getQueryParameter("url");
			String target = uri.getQueryParameter("target");
			boolean showToolBar = Boolean.parseBoolean(uri
					.getQueryParameter("toolbar"));
			if (target != null && "_blank".equals(target)) {
				String title = uri.getQueryParameter("title");
				String close = uri.getQueryParameter("close");
				String defaultUrl = uri.getQueryParameter("offline");
				defaultUrl = "file:///android_asset/data/" + defaultUrl;
				Intent intent = new Intent(this, HTML5WebView.class);
				intent.putExtra(INTENT_BASE_URL, urlName);
				intent.putExtra(INTENT_DEFAULT_TITLE, title);
				intent.putExtra(INTENT_SHOW_TOOL_BAR, showToolBar);
				intent.putExtra(INTENT_SHOW_PROGRESS, true);
				if (checkAssetsFileExists(defaultUrl)) {
					intent.putExtra(INTENT_DEFAULT_URL, defaultUrl);
				}
				startActivity(intent);
				if ("self".equals(close)) {
					finish();
				}
			} else {
				// Without _blank, the URL loads in bottomWeb and the tool bar follows the toolbar
				// parameter.
				if (showToolBar) {
					this.toolBar.setVisibility(View.VISIBLE);
				} else {
					this.toolBar.setVisibility(View.GONE);
				}
				bottomWeb.loadUrl(urlName);
			}
		} else if ("/close".equals(path)) {
			// Both "/close" and "/destory" simply finish the activity.
			finish();
		} else if ("/destory".equals(path)) {
			finish();
		} else if ("/setting".equals(path)) {
			// Setting titleContent also stops later page titles from replacing the header unless
			// changeTitle is set, because onReceivedTitle checks whether it is empty.
			titleContent = uri.getQueryParameter("webview.title");
			if (MiscUtils.isNotEmpty(titleContent)) {
				titleView.setText(titleContent);
			}
		} else if ("/changemode".equals(path)) {
			// The new offline flag is saved under "offline:" plus loadURL and read back by
			// initData on the next launch. In this session, the field changes how progress is
			// shown and whether show() swaps views.
			String mode = uri.getQueryParameter("mode");
			if ("online".equals(mode)) {
				if (offLine) {
					offLine = false;
				}
			} else if ("offline".equals(mode)) {
				if (!offLine) {
					offLine = true;
				}
			}
			MiscUtils.setSharedPreferenceValue(SHARE_NAME, OFFLINE_KEY_PREFIX + loadURL, offLine);
		} else if ("/networkmode".equals(path)) {
			// Stored under the bare loadURL; the local variable shadows the field, so netFirst
			// only changes on the next initData.
			String mode = uri.getQueryParameter("mode");
			boolean netFirst = "networkfirst".equals(mode);
			MiscUtils.setSharedPreferenceValue(SHARE_NAME, loadURL, netFirst);
		} else if ("/toolbar".equals(path)) {
			// Applied through the handler, like the dialog and phone commands below.
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean toolbar = Boolean.parseBoolean(uri
							.getQueryParameter("enable"));
					if (toolbar) {
						HTML5WebView.this.toolBar.setVisibility(View.VISIBLE);
					} else {
						HTML5WebView.this.toolBar.setVisibility(View.GONE);
					}
				}
			});

		} else if ("/callphone".equals(path)) {
			// Repeated label and phone parameters are paired by position in showCallPhone.
			final String title = uri.getQueryParameter("title");
			final String event = uri.getQueryParameter("event");
			final List<String> labels = uri.getQueryParameters("label");
			final List<String> phones = uri.getQueryParameters("phone");
			handler.post(new Runnable() {
				@Override
				public void run() {
					showCallPhone(title, event, labels, phones);
				}
			});

		} else if ("/alert".equals(path)) {
			final String message = uri.getQueryParameter("message");
			final String title = uri.getQueryParameter("title");
			handler.post(new Runnable() {
				@Override
				public void run() {
					showMyDialog(message, title);
				}
			});
		} else if ("/toast".equals(path)) {
			String message = uri.getQueryParameter("message");
			if (!isFinishing()) {
				MiscUtils.showMessageToast(this, message);
			}
		} else if ("/dialog".equals(path)) {
			final String message = uri.getQueryParameter("message");
			final String action = uri.getQueryParameter("action");
			final String cancel = uri.getQueryParameter("cancel");
			final String title = uri.getQueryParameter("title");
			handler.post(new Runnable() {
				@Override
				public void run() {
					showMyDialog(title, message, action, cancel);
				}
			});

		} else if ("/dialphone".equals(path)) {
			// Dials straight away, without a dialog or the cellphone check used for tel: links.
			String event = uri.getQueryParameter("event");
			String phoneNumber = uri.getQueryParameter("phone");
			Log.i("info", phoneNumber + "----" + event);
			CallPhoneManager.getInstance().callPhone(phoneNumber, event);
		}
		return result;
	}

	/**
	 * 检查资源文件是否存在
	 */
	private boolean checkAssetsFileExists(String fileName) {
		boolean isExists = false;
		AssetManager am = getAssets();
		try {
			InputStream is = am.open(fileName.replace("file:///android_asset/", ""));
			isExists = is != null;
		} catch (Exception e) {
		}
		return isExists;
	}

	/**
	 * 显示的Dialog
	 */
	private void showMyDialog(String message, String title) {
		// One-button alert that the user cannot cancel with the back key; the button only closes
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * 带触发消息的Dialog
	 * @param title 标题
	 * @param message 信息
	 * @param action 点击确定时的触发消息
	 * @param cancel 点击取消时的触发消息
	 */
	private void showMyDialog(String title, String message, final String action,
			final String cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (MiscUtils.isNotEmpty(action) && action.startsWith("callalin")) {
					handleCallalinUri(Uri.parse(action));
				} else {
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (MiscUtils.isNotEmpty(cancel) && cancel.startsWith("callalin")) {
					handleCallalinUri(Uri.parse(cancel));
				} else {
					dialog.dismiss();
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 电话拨号
	 * @param title 标题
	 * @param event 拨号事件
	 * @param labels 电话对应的名称
	 * @param phones 电话号码
	 */
	private void showCallPhone(String title, final String event,
			List<String> labels, List<String> phones) {

		// Pairs stop at the shorter list, so three labels and two phones give two buttons; no
		// pairs shows a toast instead of the dialog.
		List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		for (int i = 0; i < labels.size() && i < phones.size(); i++) {
			String label = labels.get(i);
			String phone = phones.get(i);
			Pair<String, String> pair = new Pair<String, String>(label, phone);
			pairs.add(pair);
		}
		if (!MiscUtils.isEmpty(pairs)) {
			final Dialog dialog = new Dialog(this, R.style.dialog);
			View contentView = View.inflate(this, R.layout.call_phone_dialog,
					null);
			dialog.setContentView(contentView);
			LinearLayout main = (LinearLayout) contentView
					.findViewById(R.id.call_phone_main);

			for (final Pair<String, String> pair : pairs) {
				View dialView = View.inflate(this, R.layout.green_button, null);
				TextView tv = (TextView) dialView
						.findViewById(R.id.daijia_dialog_driver);
				TextView tv2 = (TextView) dialView
						.findViewById(R.id.daijia_dialog_tv);
				tv.setText(pair.left);
				tv2.setText(pair.right);
				dialView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Dashes are removed before dialling, so "555-1234" dials "5551234" with
						// the page's event name.
						CallPhoneManager.getInstance().callPhone(
								pair.right.replace("-", ""), event);
						dialog.dismiss();
					}
				});
				main.addView(dialView);
			}

			Button dismiss = new Button(this);

			// Cancel button 240 by 40 dp with a 20 dp top margin, text size 20 dp converted to
			// pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					MiscUtils.getPxByDip(240), MiscUtils.getPxByDip(40));
			lp.topMargin = MiscUtils.getPxByDip(20);
			dismiss.setLayoutParams(lp);
			dismiss.setBackgroundResource(R.drawable.white_btn);
			dismiss.setTextColor(0xFF8E8E8E);
			dismiss.setText("取消");
			dismiss.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					MiscUtils.getPxByDip(20));
			dismiss.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			main.addView(dismiss);
			dialog.show();
		} else {
			Toast.makeText(this, "当前电话为空！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads every intent extra and stored flag the UI depends on, starts the auto-close thread,
	 * builds the start URL and registers the share receiver.
	 */
	private void initData() {
		// 超时后自动关闭页面的线程
		looperThread = new Thread() {
			// After its first sleep, the thread keeps sleeping for each timeout that show() has
			// set, clearing it each time; when no new timeout is pending it finishes the activity.
			// Example: show(timeout 3000) sets timeOut to 3000 and interrupts, and the loop sleeps
			// 3000 and exits unless another show() set a new value meanwhile.
			@Override
			public void run() {
				MiscUtils.sleep(6000000);
				while (timeOut > 0 && needLoop) {
					long sleepTime = timeOut;
					timeOut = -1;
					MiscUtils.sleep(sleepTime);
				}
				if (!isFinishing()) {
					finish();
				}
			}
		};
		// One-stream pool for the capture sound that doShareScreen plays.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		captureSoundId = soundPool.load(this, R.raw.capture, 1);
		looperThread.start();
		handler = new Handler();
		titleContent = getIntent().getStringExtra(INTENT_DEFAULT_TITLE);
		pageName = titleContent;
		loadURL = getIntent().getStringExtra(INTENT_BASE_URL);
		defaultURL = getIntent().getStringExtra(INTENT_DEFAULT_URL);
		// The page is offline if the intent asks for it or the stored flag says so; the stored
		// flag defaults to true when nothing has been saved yet.
		offLine = getIntent().getBooleanExtra(INTENT_USE_DEFAULT_URL, false)
				|| MiscUtils.getSharepreferenceValue(SHARE_NAME, OFFLINE_KEY_PREFIX + loadURL, true);
		// Network-first defaults to true when /networkmode has never stored a value for this URL.
		netFirst = MiscUtils.getSharepreferenceValue(SHARE_NAME, loadURL, true);
		showProgress = getIntent()
				.getBooleanExtra(INTENT_SHOW_PROGRESS, false);
		changeTitle = getIntent().getBooleanExtra(INTENT_CHANGE_TITLE, false);
		progressDelay = getIntent().getLongExtra(INTENT_PROGRESS_DELAY, 0L);
		loadBuilder = new StringBuilder(loadURL);
		whiteList = getIntent().getStringArrayListExtra(
				INTENT_FORM_JS_WHITE_LIST);
		// Extends loadBuilder in place, using the version string from getVersion.
		CallalinUrl.buildJsonUrl(this, loadBuilder, getVersion(), false, null);
		receiver = new MyReceiver();
		// The high priority plus abortBroadcast in MyReceiver keeps an ordered share broadcast
		// from reaching lower-priority receivers.
		IntentFilter intentFilter = new IntentFilter("share_protocol_action");
		intentFilter.setPriority(1000);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * 刷新底部前进、后退、刷新按钮的状态
	 */
	private void refreshBottomBtn(boolean loading) {

		// Back and forward follow whichever WebView is visible. The refresh button's tag records
		// loading state for refreshWebView: true means a press stops loading, false means it
		// reloads.
		Button back = (Button) findViewById(R.id.btn_left);

		WebView webView = bottomWeb.getVisibility() == View.VISIBLE ? bottomWeb
				: upWeb;
		if (webView.canGoBack()) {
			back.setBackgroundResource(R.drawable.web_bottom_btn_bg_left_1);
			back.setClickable(true);
		} else {
			back.setBackgroundResource(R.drawable.web_bottom_btn_bg_left);
			back.setClickable(false);
		}
		Button forward = (Button) findViewById(R.id.btn_right);
		if (webView.canGoForward()) {
			forward.setBackgroundResource(R.drawable.web_bottom_btn_bg_right_1);
			forward.setClickable(true);
		} else {
			forward.setBackgroundResource(R.drawable.web_bottom_btn_bg_right);
			forward.setClickable(false);
		}

		Button refresh = (Button) findViewById(R.id.btn_refresh);
		if (loading) {
			refresh.setBackgroundResource(R.drawable.web_bottom_btn_bg_stop);
			refresh.setTag(true);
		} else {
			refresh.setBackgroundResource(R.drawable.web_bottom_btn_bg_refresh);
			refresh.setTag(false);
		}
	}

	/**
	 * 数据准备好后展示给用户
	 */
	private void show(final boolean toolbar, final long timeout,
			final String callback) {
		// Posted to the main thread. The swap animation runs only in offline mode while bottomWeb
		// is still hidden, and a positive timeout arms the looper by setting timeOut and needLoop
		// and interrupting it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					if (offLine && bottomWeb.getVisibility() == View.GONE) {
						showBottomWebView();
					}
					if (!toolbar) {
						toolBar.setVisibility(View.GONE);
					} else {
						toolBar.setVisibility(View.VISIBLE);
					}
					if (timeout > 0) {
						timeOut = timeout;
						needLoop = true;
						looperThread.interrupt();
					}
				}
			}
		});
	}

	/**
	 * 实现动画效果
	 */
	private void showBottomWebView() {
		// Rotates the container around its centre; past the halfway point the bottom view is shown
		// and the top view hidden, once per activity since startedAnimation is never reset.
		RotateAnimation anim = new RotateAnimation(
				webViewContainer.getWidth() / 2,
				webViewContainer.getHeight() / 2, true);
		anim.setInterpolatedTimeListener(new RotateAnimation.InterpolatedTimeListener() {

			@Override
			public void interpolatedTime(float interpolatedTime) {
				if (interpolatedTime > 0.5f && !startedAnimation) {
					startedAnimation = true;
					bottomWeb.setVisibility(View.VISIBLE);
					upWeb.setVisibility(View.GONE);
				}
			}
		});
		webViewContainer.startAnimation(anim);
	}

	/**
	 * 初始化底部条数据和事件监听器
	 */
	private void initToolBar() {
		// Re-reads the intent flags for panel visibility and wires the navigation, refresh, close
		// and share buttons.
		boolean showToolBar = getIntent().getBooleanExtra(INTENT_SHOW_TOOL_BAR,
				false);
		if (showToolBar) {
			toolBar.setVisibility(View.VISIBLE);
		} else {
			toolBar.setVisibility(View.GONE);
		}
		boolean showRefreshBtn = getIntent().getBooleanExtra(
				INTENT_SHOW_REFRESH_BUTTON, false);
		if (showRefreshBtn) {
			findViewById(R.id.html_refresh_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.html_refresh_btn).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						WebView webView = bottomWeb.getVisibility() == View.VISIBLE ? bottomWeb
								: upWeb;
						webView.goBack();
					}
				});
		findViewById(R.id.btn_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						WebView webView = bottomWeb.getVisibility() == View.VISIBLE ? bottomWeb
								: upWeb;
						webView.goForward();
					}
				});
		findViewById(R.id.btn_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						refreshWebView();
					}
				});
		findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});
		Button share = (Button) findViewById(R.id.btn_share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doShareScreen(null, null);
			}
		});
		// The standalone refresh button reloads the full start URL from loadBuilder rather than
		// the current page.
		findViewById(R.id.html_refresh_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						WebView webView = bottomWeb.getVisibility() == View.VISIBLE ? bottomWeb
								: upWeb;
						webView.loadUrl(loadBuilder.toString());
					}
				});
	}

	/**
	 * 获取状态栏的高度
	 */
	private int getStateBarHeight() {
		// Looks up the platform's status_bar_height dimension so the screenshot can crop it off.
		return Resources.getSystem().getDimensionPixelSize(
				Resources.getSystem().getIdentifier("status_bar_height",
						"dimen", "android"));
	}

	/**
	 * 截屏
	 */
	private void takeScreenShot(File shareFile) {
		// Crops the status bar from the window's drawing cache: on a 1080x1920 display with a 63
		// px bar, the JPEG is 1080x1857 taken from y=63, at quality 80. Any failure is only
		// logged.
		Log.i("info", "start");
		try {
			View view = getWindow().getDecorView();
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			DisplayMetrics metrics = DataUtils.getCurrentDisplayMetrics();
			Bitmap b1 = view.getDrawingCache();
			Bitmap b2 = Bitmap.createBitmap(b1, 0, getStateBarHeight(),
					metrics.widthPixels, metrics.heightPixels
							- getStateBarHeight());
			view.destroyDrawingCache();
			FileOutputStream fos = new FileOutputStream(shareFile);
			b2.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			CompatibleUtils.scanFile(this, new String[] { shareFile.getAbsolutePath() },
					null);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用户截屏
	 * @param shareMessage 要分享的消息
	 * @param shareType 分享的平台
	 */
	private void doShareScreen(final String shareMessage, final String shareType) {
		// Covers the screen with a white window, then on the handler plays the capture sound and
		// saves a screenshot under /shareImage/ with a UUID name. A worker thread fades and
		// removes the overlay, then broadcasts the file path with the optional message and
		// platform.
		LogUtils.i("ShareDev", "doCaptureShare...");
		// A one-element array lets the posted runnable tell the worker thread that the file is
		// written, since captured locals must be final.
		final boolean[] data = new boolean[1];
		final View view = new View(this);
		view.setBackgroundColor(Color.WHITE);
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING, PixelFormat.TRANSLUCENT);
		wm.addView(view, lp);
		handler.post(new Runnable() {

			@Override
			public void run() {
				soundPool.play(captureSoundId, 1, 1, 1, 0, 1f);
				final File shareFile = DataUtils.createIfNotExistsOnSDCard("/shareImage/" + MiscUtils.getUUID() + ".jpg");
				takeScreenShot(shareFile);
				data[0] = true;
				new Thread() {
					@Override
					public void run() {
						// 白色遮罩逐渐淡出
						for (int i = 0; i < 20; i++) {
							// Alpha falls by 255/20 per step: step 0 gives 255, step 10 gives 127,
							// step 19 gives 12, with the colour kept white.
							final int t = (int) (255 - 255 / 20.0 * i);
							final int color = 0xFFFFFF | (t << 24);
							MiscUtils.sleep(50);
							handler.post(new Runnable() {
								@Override
								public void run() {
									view.setBackgroundColor(color);
								}
							});
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									wm.removeViewImmediate(view);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						while (!data[0]) {
							MiscUtils.sleep(50);
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								Intent share = new Intent(ACTION_GOTO_SHARE);
								share.putExtra(INTENT_PHOTO_PATH, shareFile.getAbsolutePath());
								share.putExtra("share_protocol_message", shareMessage);
								share.putExtra("share_protocol_type", shareType);
								sendBroadcast(share);
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * 刷新webview
	 */
	private void refreshWebView() {
		// The tag is set by refreshBottomBtn; before any page has started it is null, and the
		// button reloads.
		WebView webView = bottomWeb.getVisibility() == View.VISIBLE ? bottomWeb
				: upWeb;
		Button b = (Button) findViewById(R.id.btn_refresh);
		Boolean loading = (Boolean) b.getTag();
		if (loading != null && loading) {
			webView.stopLoading();
		} else {
			webView.reload();
		}
	}

	/**
	 * 接受系统返回的选择的图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling or returning no data delivers null, which still releases the page's pending
		// file input; the field itself is cleared in onResume.
		Log.i("info", resultCode + "---" + "fuck");
		if (requestCode == SELECT_PICTURE_REQUEST_CODE && uploadFile != null) {
			Uri uri = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				uri = data.getData();
			}
			uploadFile.onReceiveValue(uri);
		}
	}

	/**
	 * 接收到Share广播后的处理代码
	 */
	private class MyReceiver extends BroadcastReceiver {

		/**
		 * Registered only for "share_protocol_action"; it aborts the broadcast and captures the
		 * screen with the message and type extras it carries.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("share_protocol_action".endsWith(action)) {
				abortBroadcast();
				String shareMessage = intent
						.getStringExtra("share_protocol_message");
				String shareType = intent
						.getStringExtra("share_protocol_type");
				doShareScreen(shareMessage, shareType);
			}
		}
	}

	/**
	 * 键值对
	 * 
	 * @param <Left>
	 * @param <Right>
	 */
	private static class Pair<Left, Right> {
		/**
		 * Holds a label on the left and a phone number on the right for each call button.
		 */
		public Left left;
		public Right right;

		Pair(Left left, Right right) {
			this.left = left;
			this.right = right;
		}
	}
}
