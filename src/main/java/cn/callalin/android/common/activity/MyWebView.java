/*
 * Shows a web page in a WebView, taking the start URL, a fixed title, toolbar visibility, title
 * mode and a one-shot script URL from intent extras. A toolbar offers back, forward and a combined
 * refresh/stop button whose state lives in stoped and is reset by the page-finished callback. A
 * short tap on the page toggles the toolbar through a delayed handler message, which a link
 * navigation cancels. tel: links open the dialer; load errors show a bundled error page and set
 * mustGoHome, after which refresh loads the start URL again and back closes the activity.
 */
package cn.callalin.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

public class MyWebView extends Activity {
	/**
	 * True while no page is loading; decides whether the refresh button reloads or stops, and
	 * which icon it shows.
	 */
	private boolean stoped;
	private Button refreshBtn;
	private Button btnBack;
	private Button btnNext;
	private ProgressBar pb;
	private WebView webView;
	private View webViewToolbar;
	/**
	 * Its handleMessage is empty; it is only used for post, to run work on the main thread.
	 */
	private Handler handler;
	private String url;
	/**
	 * When true the header shows each loaded page's title; when false it shows the INTENT_TITLE
	 * extra, or stays blank if that is empty.
	 */
	private boolean changeTitle;
	private TextView titleView;
	private boolean showToolbar;
	/**
	 * Set on any load error and never cleared; afterwards refresh loads the start url and back
	 * finishes, since the history now includes the error page.
	 */
	private boolean mustGoHome;
	public static final String INTENT_TITLE="__intent_title__";
	public static final String INTENT_URL="__intent_url__";
	public static final String INTENT_SHOW_TOOLBAR="__intent_show_toolbar__";
	public static final String INTENT_CHANGE_TITLE="__intent_show_title__";
	/**
	 * Extra whose value is passed to loadUrl after the first page finishes, then dropped, so it
	 * runs once per activity instance.
	 */
	public static final String INTENT_JS_ON_FINISHED="__intent_js_on_finished__";
	private String jsContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_web_view);
		this.handler = new Handler(){
                        public void handleMessage(Message msg){

			}
		};
		initUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AnalyticUtils.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticUtils.onPause(this);	
	}
	
	public void loadUrl(String url) {
		this.webView.loadUrl(url);
	}
	
	/**
	 * Restarts loading when stopped, otherwise halts the current load. On restart the icon flips
	 * to stop at once; onPageFinished later sets stoped and the refresh icon back.
	 */
	private void doRefreshOrStop() {
		if (this.stoped) {
			this.stoped = false;
			if (mustGoHome) {
				this.webView.loadUrl(url);
			} else {
				this.webView.reload();
			}
			this.refreshBtn.setBackgroundResource(R.drawable.site_stop_btn);
		} else {
			this.stoped = true;
			this.webView.stopLoading();
			this.refreshBtn.setBackgroundResource(R.drawable.site_refresh_btn);
			btnBack.setEnabled(webView.canGoBack());
			btnNext.setEnabled(webView.canGoForward());
		}
	}
	
	/**
	 * Toggles only when the intent allowed a toolbar, so one hidden by INTENT_SHOW_TOOLBAR false
	 * stays hidden.
	 */
	private void doToggleToolbar() {
		if (this.showToolbar) {
			if (webViewToolbar.getVisibility() == View.GONE) {
				webViewToolbar.setVisibility(View.VISIBLE);
			} else {
				webViewToolbar.setVisibility(View.GONE);
			}
		}
	}
	
	private void initUI() {
		// Missing extras fall back to a shown toolbar and a null jsContent, which skips the script
		// step.
		showToolbar = getIntent().getBooleanExtra(INTENT_SHOW_TOOLBAR, true);
		jsContent = getIntent().getStringExtra(INTENT_JS_ON_FINISHED);
		
		refreshBtn = (Button)(this.findViewById(R.id.web_view_btn_refresh));
		btnBack=(Button) (this.findViewById(R.id.web_view_btn_back));
		btnNext=(Button) (this.findViewById(R.id.web_view_btn_next));
		pb = (ProgressBar)(this.findViewById(R.id.my_progress_bar));
		
		webViewToolbar = (View) (this.findViewById(R.id.web_view_toolbar));
		if (!showToolbar) {
			webViewToolbar.setVisibility(View.GONE);
		}
		
		View top_back = this.findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyWebView.this.finish();
			}
		});
		
		View web_view_btn_back = this.findViewById(R.id.web_view_btn_back);
		web_view_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		View web_view_btn_next = this.findViewById(R.id.web_view_btn_next);
		web_view_btn_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doNext();
			}
		});
		
		View web_view_btn_refresh = this.findViewById(R.id.web_view_btn_refresh);
		web_view_btn_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyWebView.this.doRefreshOrStop();
			}
		});
		
		// 1000: a link was clicked, cancel the pending toggle; 2000: toggle the toolbar after a tap
		final Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1000) {
					this.removeMessages(2000);
				}
				if (msg.what == 2000) {
					doToggleToolbar();
				}
			}
		};
		this.titleView = (TextView)(MyWebView.this.
				findViewById(R.id.top_title));
		this.webView = 
			(WebView) this.findViewById(R.id.web_view);
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				MiscUtils.goToSite(MyWebView.this, url);
			}
		});
		// Detects taps: the finger must lift within 10 pixels of where it went down on both axes.
		// E.g. down at (100,200) and up at (105,207) schedules a toggle 500 ms later; up at
		// (100,215) is a drag and does nothing. The 500 ms delay leaves time for
		// shouldOverrideUrlLoading to cancel the toggle when the tap hit a link.
		this.webView.setOnTouchListener(new View.OnTouchListener(){
			float x;
			float y;
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float nowX = event.getX();
					float nowY = event.getY();
					if (Math.abs(nowX - x) < 10
							&& Math.abs(nowY - y) < 10) {
						myHandler.sendEmptyMessageDelayed(2000, 500);
					}
					break;
				}
				// Returning false lets the WebView still handle the event, so scrolling and link
				// clicks keep working.
				return false;
				}
		});
		this.webView.setVerticalScrollbarOverlay(true);
		// Colour 0 is fully transparent ARGB, so the layout behind the WebView shows through.
		this.webView.setBackgroundColor(0);

		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setAppCacheEnabled(true);
		String appCachePath = this.getApplicationContext()
				.getCacheDir().getAbsolutePath();
		this.webView.getSettings().setAppCachePath(appCachePath);
		this.webView.getSettings().setDomStorageEnabled(true);
		// 50 × 1024 × 1024 = 52,428,800 bytes of application cache.
		this.webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 50);
		this.webView.getSettings().setAllowFileAccess(true);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		ActivityUtils.enableHTML5(this, this.webView, true);
		// Storage quota requests are granted at twice the size asked for; e.g. a 3 MB estimate
		// gets a 6 MB quota.
		this.webView.setWebChromeClient(new WebChromeClient() {
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}

			@Override
			public void onReachedMaxAppCacheSize(
					long spaceNeeded, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
		});
		this.webView.setWebViewClient(new WebViewClient() {
			// Set by onReceivedError and cleared only on a link navigation; while set,
			// onPageFinished leaves the header title alone.
			private volatile boolean hasError;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never loads these URLs by itself. For
				// tel: links, split with limit 2 keeps everything after the first colon, e.g.
				// tel:123 gives 123, and the dialer is opened with that number.
				if (url.startsWith("tel:")) {
					MyWebView.this.webView.goBack();
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(
							"tel:" + url.split(":", 2)[1]));
					try {
						startActivity(intent);
					} catch (SecurityException e) {
						intent.setAction(Intent.ACTION_DIAL);
						startActivity(intent);
					}
				} else {
					hasError = false;
					// Cancels a toolbar toggle queued by the touch listener, since this tap was on
					// a link.
					myHandler.sendEmptyMessage(1000);
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				MyWebView.this.pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url){
				LogUtils.i("WebViewDebug","onPageFinished,url=" + url);
				// A finished page means nothing is loading, so the button returns to refresh and
				// back/forward reflect the new history.
				MyWebView.this.stoped = true;
				MyWebView.this.refreshBtn.setBackgroundResource(
						R.drawable.site_refresh_btn);
				MyWebView.this.btnBack.setEnabled(
						MyWebView.this.webView.canGoBack());
				MyWebView.this.btnNext.setEnabled(
						MyWebView.this.webView.canGoForward());
				MyWebView.this.pb.setVisibility(View.GONE);
				// Skipped after an error so the error page does not replace the header title.
				if (!hasError) {
					final String title = view.getTitle();
					if (MyWebView.this.changeTitle) {
						MyWebView.this.handler.post(new Runnable(){
							public void run() {
								MyWebView.this.titleView.setText(title);
							}
						});
					} else {
						MyWebView.this.handler.post(new Runnable(){
							public void run() {
								if (MiscUtils.isNotEmpty(
										getIntent().getStringExtra(INTENT_TITLE))) {
									MyWebView.this.titleView.setText(
											getIntent().getStringExtra(INTENT_TITLE));
								} else {
									MyWebView.this.titleView.setText("");
								}
							}
						});
					}
				}
				// The script URL runs on the first page to finish, then is cleared so later pages
				// do not run it again.
				if (MiscUtils.isNotEmpty(jsContent)) {
					view.loadUrl(jsContent);
					jsContent = null;
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, 
					String description, String failingUrl){
				hasError = true;
				Log.i("WebViewDebug", "onReceivedError,errorCode=" + 
						errorCode + ",desc=" + description +
						",failurl=" + failingUrl);
				// Shows the bundled error page in place of the failed one; the onPageFinished it
				// triggers sees hasError set.
				view.loadUrl(
						"file:///android_asset/activity/error_page/error.htm");
				mustGoHome = true;
			}
		});

		// Fallback start page when the intent carries no URL or an empty one.
		this.url = getIntent().getStringExtra(INTENT_URL);
		if (MiscUtils.isEmpty(url)) {
			this.url = "http://ad.vendor.example/driver-assit/android/index.htm";
		}
		final String title=getIntent().getStringExtra(INTENT_TITLE);
		if (!MiscUtils.isEmpty(title)) {
			this.titleView.setText(title);
		}
		// Follows page titles when the extra is absent.
		this.changeTitle = getIntent().getBooleanExtra(INTENT_CHANGE_TITLE, true);
		Thread thread = new Thread() {
			public void run() {
				try {
					MyWebView.this.webView.loadUrl(url);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// post queues the Runnable on the main thread, so the first load runs there once the
		// current message finishes.
		this.handler.post(thread);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
        		if (keyCode == KeyEvent.KEYCODE_BACK) {
            			this.doBack();
          			b = true;
        		} else {
            			b = super.onKeyDown(keyCode, event);
        		}
       		return b;
	}
	
	private void doNext() {
		try {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes the screen when an error page was shown or when there is no history to go back to.
	 */
	private void doBack() {
		try {
			if (mustGoHome) {
				finish();
			} else {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		} catch (Exception ex) {
		ex.printStackTrace();
		}
	}
}
