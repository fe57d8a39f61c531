package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Web screens' shared work: the WebView set-up, starting HTML5WebView, the form script for trusted
 * pages and the applet calls (is an app installed, fetch it, start it).
 */
public class ActivityUtils {

	/** The form script, run on pages that match the whitelist. */
	private static final String FORM_INJECT_JS = "activity/form_inject.js";

	/**
	 * Null until loadFormInjectJs runs; while it is null, injectWebview injects nothing.
	 */
	private static String formInjectJs;

	/**
	 * The default list of url patterns, used wherever a screen passes null. An empty list from a
	 * screen is not null, so it replaces this one and nothing matches.
	 */
	private static ArrayList<String> whiteList;

	private ActivityUtils() {
	}

	/**
	 * Switches on what the pages need: JavaScript, DOM storage, databases and the app cache; the
	 * cache is used first unless netFirst.
	 */
	@SuppressWarnings("deprecation")
	public static void enableHTML5(Context context, WebView webView, boolean netFirst) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
		// 1024 * 1024 * 50 = 52,428,800 bytes, that is 50 MB.
		settings.setAppCacheMaxSize(1024 * 1024 * 50);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		// LOAD_DEFAULT lets the HTTP cache headers decide; LOAD_CACHE_ELSE_NETWORK uses any cached
		// copy, even a stale one, before the network.
		settings.setCacheMode(netFirst ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	/** The web screen's main-page form: title bar and refresh button, no tool bar. */
	public static void startHTML5WebViewWithMainPage(Context context, String url, String title,
			ArrayList<String> pageWhiteList) {
		Intent intent = new Intent(context, HTML5WebView.class);
		intent.putExtra(HTML5WebView.INTENT_BASE_URL, url);
		intent.putExtra(HTML5WebView.INTENT_DEFAULT_TITLE, title);
		intent.putExtra(HTML5WebView.INTENT_SHOW_TOP_PANEL, true);
		intent.putExtra(HTML5WebView.INTENT_SHOW_TOOL_BAR, false);
		intent.putExtra(HTML5WebView.INTENT_SHOW_REFRESH_BUTTON, true);
		intent.putExtra(HTML5WebView.INTENT_SHOW_PROGRESS, true);
		intent.putExtra(HTML5WebView.INTENT_CHANGE_TITLE, false);
		start(context, intent, pageWhiteList);
	}

	/** The web screen's detail-page form: the page's own title and the tool bar. */
	public static void startHTML5WebViewWithDetailPage(Context context, String url, ArrayList<String> pageWhiteList) {
		Intent intent = new Intent(context, HTML5WebView.class);
		intent.putExtra(HTML5WebView.INTENT_BASE_URL, url);
		intent.putExtra(HTML5WebView.INTENT_CHANGE_TITLE, true);
		intent.putExtra(HTML5WebView.INTENT_SHOW_TOOL_BAR, true);
		intent.putExtra(HTML5WebView.INTENT_SHOW_PROGRESS, true);
		intent.putExtra(HTML5WebView.INTENT_SHOW_TOP_PANEL, false);
		intent.putExtra(HTML5WebView.INTENT_SHOW_REFRESH_BUTTON, false);
		start(context, intent, pageWhiteList);
	}

	private static void start(Context context, Intent intent, ArrayList<String> pageWhiteList) {
		// Null falls back to the shared whiteList; any other list, even an empty one, goes to the
		// screen as it is.
		intent.putExtra(HTML5WebView.INTENT_FORM_JS_WHITE_LIST, pageWhiteList != null ? pageWhiteList : whiteList);
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity, such as the Application.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The older form of the page protocol: its arguments go to CallalinProtocolUtils. */
	public static String handleCallalinUri_old1(Uri uri, WebView upWebView, WebView bottomWebView, Activity activity,
			Handler handler, ViewGroup viewGroup, boolean openNewWindow, Boolean offLine, int animStyle, View toolBar,
			String shareKey, String saveShareName) {
		CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
		data.callalinUri = uri;
		data.upWebView = upWebView;
		data.bottomWebView = bottomWebView;
		data.activity = activity;
		data.handler = handler;
		data.viewGroup = viewGroup;
		data.openNewWindow = openNewWindow;
		data.offLine = offLine;
		data.animStyle = animStyle;
		data.toolBar = toolBar;
		data.netWorkFirstKey = shareKey;
		data.onlineShareKey = shareKey;
		data.saveShareName = saveShareName;
		// This path always hands on the shared list, never a per-screen one.
		data.formInjectWhiteList = whiteList;
		return CallalinProtocolUtils.handleCallalinUri(data);
	}

	/**
	 * /applet/check?package=&callback=: the callback with {"value":{"installed":..,"progress":..}},
	 * progress being the download's percent when the page started one (-1 when it failed).
	 */
	public static String handleCheckInstallUri(Activity activity, Uri uri, HashMap<String, Integer> stateMap) {
		String pkg = uri.getQueryParameter("package");
		boolean installed;
		try {
			// Any exception counts as not installed, not only an unknown package.
			activity.getPackageManager().getPackageInfo(pkg, 0);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		Integer progress;
		synchronized (stateMap) {
			progress = stateMap.get(pkg);
		}
		// A package with no recorded download reports progress 0.
		return callback(uri, "installed", installed, "progress", progress == null ? 0 : progress);
	}

	/**
	 * /applet/install?package=&url=&callback=: fetches the app's package on a thread of its own,
	 * keeping its progress in stateMap, then hands it to the installer and tells the page.
	 */
	public static void handleDownloadUri(final Activity activity, final Uri uri,
			final HashMap<String, Integer> stateMap, final WebView webView, final Handler handler) {
		final String pkg = uri.getQueryParameter("package");
		final String url = uri.getQueryParameter("url");
		// Without both parameters nothing is recorded and the page gets no callback.
		if (MiscUtils.isEmpty(pkg) || MiscUtils.isEmpty(url)) {
			return;
		}
		synchronized (stateMap) {
			// This is recorded before the thread starts, so a check made during the download reads
			// 0.
			stateMap.put(pkg, 0);
		}
		new Thread() {
			@Override
			public void run() {
				// This stays -1 unless the file was fetched. It becomes 100 once the file is
				// saved, even if the installer then fails to start.
				int progress = -1;
				// The file is named after the package, so a second download of the same package
				// writes the same file.
				File apk = new File(DataUtils.getTempDir(), pkg + ".apk");
				try {
					DataUtils.downloadURLToFile(url, apk, null);
					progress = 100;
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(install);
				} catch (Exception e) {
					e.printStackTrace();
				}
				synchronized (stateMap) {
					stateMap.put(pkg, progress);
				}
				final String script = callback(uri, "package", pkg, "progress", progress);
				// WebView calls belong on its UI thread, so the script is carried there by the
				// handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Nothing is loaded when the page gave no callback or the screen is
						// closing.
						if (MiscUtils.isNotEmpty(script) && !activity.isFinishing()) {
							webView.loadUrl("javascript:" + script);
						}
					}
				});
			}
		}.start();
	}

	/** /applet/start?package=: opens the app when it is installed. */
	public static void handleStartUri(Uri uri, Activity activity) {
		String pkg = uri.getQueryParameter("package");
		PackageManager pm = activity.getPackageManager();
		Intent intent = MiscUtils.isEmpty(pkg) ? null : pm.getLaunchIntentForPackage(pkg);
		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Every "$context" in the callback becomes the JSON. For example, "show($context)" with
	 * installed true and progress 0 gives show({"value":{"installed":true,"progress":0}}). The
	 * result is "" when there is no callback or the JSON cannot be built.
	 */
	private static String callback(Uri uri, String key1, Object value1, String key2, Object value2) {
		String callback = uri.getQueryParameter("callback");
		if (MiscUtils.isEmpty(callback)) {
			return "";
		}
		try {
			JSONObject value = new JSONObject();
			value.put(key1, value1);
			value.put(key2, value2);
			return callback.replace("$context", new JSONObject().put("value", value).toString());
		} catch (Exception e) {
			return "";
		}
	}

	/** The whitelist used where a screen gives none. */
	public static void setWhiteList(ArrayList<String> list) {
		whiteList = list;
	}

	/** Runs the form script on the page when its url matches a pattern of the whitelist. */
	public static void injectWebview(WebView webView, ArrayList<String> pageWhiteList, String url) {
		ArrayList<String> rules = pageWhiteList != null ? pageWhiteList : whiteList;
		// Nothing is done when the script was never read, there is no url, or there are no rules.
		if (formInjectJs == null || url == null || MiscUtils.isEmpty(rules)) {
			return;
		}
		for (String rule : rules) {
			if (url.matches(rule)) {
				webView.loadUrl("javascript:" + formInjectJs);
				// The script is injected at most once per call, however many rules match.
				return;
			}
		}
	}

	/** Reads the form script once; without the asset nothing is injected. */
	public static void loadFormInjectJs() {
		formInjectJs = DataUtils.readAssetFileContent(FORM_INJECT_JS);
	}

	/** Pages keep their cookies. */
	public static void initWebView(Application application) {
		// This is set on the process-wide CookieManager, so it holds for every WebView.
		CookieManager.getInstance().setAcceptCookie(true);
	}
}
