/*
 * Shows one web page in a main WebView and, optionally, a second banner WebView, both driven by a
 * bridge to page JavaScript. initUI reads the title and URL from the launching intent, appends API
 * parameters unless the page is a bundled asset, and sets up the clients before loading. A failed
 * load is replaced by a bundled error page; while it is shown, a tap reloads the first URL, and
 * history is cleared once a real page finishes. Pages call back through prompt(): "invoke" runs on
 * a worker thread and returns its result as a javascript: URL, while "execute" runs inline and
 * returns its result as the prompt value. showVideo matches the first URL against a video list and
 * opens VideoActivity, and onDestroy destroys both WebViews.
 */
package com.zenranix.jiakao.android.kemu3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.MyListAdapter;
import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The layout comes from getLayoutId, and all view setup happens in initUI, which onViewLoad calls
 * after the base class has run.
 */
public class WebActivity extends BaseActivity {

    public static final String INTENT_URL = "url_";
    public static final String INTENT_TITLE = "title_";
    public static final String INTENT_SHOW_TOOL_BAR = "show_tool_bar";
    public static final String INTENT_SHOW_AD = "show_ad_webview";

    private WebView webView;
    /**
     * True while the bundled error page is the page shown. onPageFinished sets and clears it, and
     * the touch listener reads it to decide whether to take over touches.
     */
    private boolean haveError;
    /**
     * The URL as given in the intent, without the added API parameters. showVideo,
     * DataUtils.shouldShowVideo and the banner's link handler all read it.
     */
    private String loadUrl;
    /**
     * Created inside initUI, so the Runnables posted to it run on the thread that called
     * onViewLoad. Worker threads use it to hand results back to a WebView.
     */
    private Handler handler;

    @Override
    protected int getLayoutId() {
        return R.layout.video_panel_web_view;
    }

    @Override
    protected void onViewLoad(Bundle savedInstanceState, View view) {
        super.onViewLoad(savedInstanceState, view);
        initUI();
    }

    private void initUI() {
        handler = new Handler();

        // The refresh button stays hidden; on this screen a tap on the error page is the way to
        // reload.
        findViewById(R.id.webview_btn_refresh).setVisibility(View.GONE);
        String title = getIntent().getStringExtra(INTENT_TITLE);
        TextView tv = (TextView) findViewById(R.id.top_title);
        tv.setText(title);

        // The URL extra must be present, because startsWith is called on it directly. Bundled
        // asset pages load unchanged, and any other URL gets parameters added to the builder by
        // MiscUtils.buildApiUrl.
        loadUrl = getIntent().getStringExtra(INTENT_URL);
        // The builder is final because the touch listener reuses its text to reload after an
        // error.
        final StringBuilder builder = new StringBuilder(loadUrl);
        if (!loadUrl.startsWith("file:///android_asset")) {
            MiscUtils.buildApiUrl(builder, true);
        }

        webView = (WebView) findViewById(R.id.main_web_view);

        ActivityUtils.enableHTML5(this, webView, true);

        // Exposes this activity to page scripts under the name "mcwebcore".
        webView.addJavascriptInterface(this, "mcwebcore");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // If the flag is set and a real page finishes, the error page is left behind, so
                // the flag is reset and history cleared so Back cannot return to it. For example:
                // a load fails, the error page finishes and sets the flag, a tap reloads the URL,
                // and when that page finishes the flag and history are cleared.
                if (haveError && !url.contains("file:///android_asset/activity/new_error_page/error.htm")) {
                    haveError = false;
                    view.clearHistory();
                } else if (url.contains("file:///android_asset/activity/new_error_page/error.htm")) {
                    haveError = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // This custom link opens the matching video instead of navigating.
                if (url.startsWith("callalin://openStartVideo")) {
                    showVideo();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with the bundled error page; onPageFinished
                // then sets haveError.
                view.loadUrl("file:///android_asset/activity/new_error_page/error.htm");
            }
        });

        // 设置点击刷新
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Position of the last ACTION_DOWN, used to tell a tap from a drag.
            float x;
            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 如果有错误的话: 则返回true
                if (haveError) {
                    // While the error page is shown, every touch is consumed. A tap is an up event
                    // within 10 pixels of the down point on both axes. For example, down at (100,
                    // 200) and up at (105, 208) reloads the page, but up at (115, 200) does not.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = event.getX();
                            y = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // 判定点击事件
                            float xx = event.getX();
                            float yy = event.getY();
                            if (Math.abs(xx - x) < 10f && Math.abs(yy - y) < 10f) {
                                WebView web = (WebView) v;
                                // Reloads the full URL, API parameters included, and not the error
                                // page.
                                web.loadUrl(builder.toString());
                            }
                            break;
                    }
                    return true;
                }
                // 如果没有错误页面则正常加载
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Install state shared by the check and install handlers across all prompts from this
            // WebView.
            private HashMap<String, Integer> stateMap = new HashMap<String, Integer>();

            @Override
            public boolean onJsPrompt(final WebView view, final String url, String message,
                                      String defaultValue, final JsPromptResult promptResult) {
                // defaultValue carries the request URI, and message picks how the request is
                // answered.
                final Uri uri = Uri.parse(defaultValue);
                // Logs the decoded form of the request URI.
                Log.i("info", "uri: " + MiscUtils.safeURLDecode(defaultValue, "UTF-8"));
                if ("invoke".equals(message)) {
                    // For "invoke", the work runs on a new thread and the prompt is confirmed at
                    // once with an empty string. A result is sent back later as a javascript: URL.
                    new Thread() {

                        @Override
                        public void run() {
                            if ("callalin".equals(uri.getScheme())) {
                                // A one-element array lets the posted Runnable read a value that
                                // is set after it is created.
                                final String[] result = new String[]{""};

                                if ("/applet/check".equals(uri.getPath())) {
                                    result[0] = ActivityUtils.handleCheckInstallUri(WebActivity.this, uri, stateMap);
                                } else if ("/applet/install".equals(uri.getPath())) {
                                    ActivityUtils.handleDownloadUri(WebActivity.this, uri, stateMap, view, handler);
                                } else if ("/applet/start".equals(uri.getPath())) {
                                    ActivityUtils.handleStartUri(uri, WebActivity.this);
                                } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                                    // nothing to do
                                } else {
                                    result[0] = ActivityUtils.handleCallalinUri_old1(uri, null, view,
                                            WebActivity.this, handler, null, false, null, 0, null,
                                            null, null);
                                }

                                // Loading into the WebView must happen on the handler's thread,
                                // not on this worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing is run when the result is empty or the activity
                                        // is finishing.
                                        if (MiscUtils.isNotEmpty(result[0]) && !isFinishing()) {
                                            view.loadUrl("javascript:" + result[0]);
                                        }
                                    }
                                });
                            }
                        }

                    }.start();
                    // Confirming right away lets the page's prompt() call return without waiting
                    // for the worker thread.
                    promptResult.confirm("");
                } else if ("execute".equals(message)) {

                    // For "execute", the handling runs inline, and its result becomes the return
                    // value of prompt() in the page. A URI with another scheme returns an empty
                    // string.
                    String result = "";
                    if ("callalin".equals(uri.getScheme())) {
                        if ("/applet/check".equals(uri.getPath())) {
                            result = ActivityUtils.handleCheckInstallUri(WebActivity.this, uri, stateMap);
                        } else if ("/applet/install".equals(uri.getPath())) {
                            ActivityUtils.handleDownloadUri(WebActivity.this, uri, stateMap, view, handler);
                        } else if ("/applet/start".equals(uri.getPath())) {
                            ActivityUtils.handleStartUri(uri, WebActivity.this);
                        } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                            // nothing to do
                        } else {
                            result = ActivityUtils.handleCallalinUri_old1(uri, null, view,
                                    WebActivity.this, handler, null, false, null, 0, null,
                                    null, null);
                        }
                    }
                    promptResult.confirm(result);
                }
                // Returning true marks the prompt as handled, so the WebView shows no dialog of
                // its own.
                return true;
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorageBytes, long quotaUpdaterForUrl,
                                                 android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the requested cache size; for example, a request of 5 MB yields a
                // 10 MB quota.
                quotaUpdater.updateQuota(requiredStorageBytes * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Sets the database quota to twice the estimated need; for example, an estimate of
                // 1 MB yields 2 MB.
                quotaUpdater.updateQuota(2 * estimatedSize);
            }
        });

        Log.i("info", "load: " + builder.toString());
        webView.loadUrl(builder.toString());

        findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                WebActivity.this.finish();
            }
        });

        getIntent().getBooleanExtra(INTENT_SHOW_TOOL_BAR, true);

        // The banner panel is set up only when the intent asks for it and the app-wide flag is
        // still true. The banner's close button clears that flag.
        if (getIntent().getBooleanExtra(INTENT_SHOW_AD, false) && MyApplication.getInstance().isShowAdCloseBtn()) {
            initAdWebView();
        } else {
            findViewById(R.id.ad_web_view_panel).setVisibility(View.GONE);
        }

        // A video button appears only for URLs that DataUtils ties to a video.
        if (DataUtils.shouldShowVideo(loadUrl)) {
            findViewById(R.id.video_view).setVisibility(View.VISIBLE);
            findViewById(R.id.video_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideo();
                }
            });
            // Passing false leaves the WebView's parent free to intercept touch events.
            webView.getParent().requestDisallowInterceptTouchEvent(false);
        }

    }

    /**
     * Tag passed with loadUrl to the URI handler for links and requests from the banner.
     */
    private static final String NET_SHARE = "webActivityShare";

    /**
     * Sets up the banner WebView, stored in a local that shadows the webView field. It has its own
     * clients and stateMap, and the page reveals the panel by sending a "/show" request.
     */
    private void initAdWebView() {
        WebView webView = (WebView) findViewById(R.id.ad_web_view);
        final View adPanel = findViewById(R.id.ad_web_view_panel);

        ActivityUtils.enableHTML5(this, webView, true);

        webView.addJavascriptInterface(this, "mcwebcore");

        // Links starting with "callalin" go to the URI handler, tel links may place a call, and
        // other non-http schemes go to an external app. Only http and https URLs load inside the
        // banner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                final Uri uri = Uri.parse(url);
                if (url.startsWith("callalin")) {
                        ActivityUtils.handleCallalinUri_old1(uri, null, view,
                                WebActivity.this, handler, null, false, null, 0, null,
                                loadUrl,NET_SHARE);
                    return true;
                } else if (url.startsWith("tel")) {
                    // The limit of 2 keeps everything after the first colon, so "tel:13800000000"
                    // yields "13800000000". A call is placed only if that text passes isCellphone.
                    String[] parts = url.split(":", 2);
                    String phoneNumber = parts[1];
                    if (MiscUtils.isNotEmpty(phoneNumber) && MiscUtils.isCellphone(phoneNumber)) {
                        CallPhoneManager.getInstance().callPhone(phoneNumber, "tel");
                    }
                    return true;
                } else if (!url.startsWith("http")) {
                    // If no app can handle the scheme, startActivity throws; the error is printed
                    // and the link is still consumed.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error in the banner hides the whole panel.
                findViewById(R.id.ad_web_view_panel).setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            private HashMap<String, Integer> stateMap = new HashMap<String, Integer>();

            @Override
            public boolean onJsPrompt(final WebView view, final String url, String message,
                                      String defaultValue, final JsPromptResult promptResult) {
                final Uri uri = Uri.parse(defaultValue);
                if ("invoke".equals(message)) {
                    new Thread() {

                        @Override
                        public void run() {
                            if ("callalin".equals(uri.getScheme())) {
                                final String[] result = new String[]{""};

                                if ("/applet/check".equals(uri.getPath())) {
                                    result[0] = ActivityUtils.handleCheckInstallUri(WebActivity.this, uri, stateMap);
                                } else if ("/applet/install".equals(uri.getPath())) {
                                    ActivityUtils.handleDownloadUri(WebActivity.this, uri, stateMap, view, handler);
                                } else if ("/applet/start".equals(uri.getPath())) {
                                    ActivityUtils.handleStartUri(uri, WebActivity.this);
                                } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                                    // nothing to do
                                } else {
                                    // "/show" reveals the panel. On this worker thread, the change
                                    // must be made through runOnUiThread.
                                    if ("/show".equals(uri.getPath())) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adPanel.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        result[0] = ActivityUtils.handleCallalinUri_old1(uri, null, view,
                                                WebActivity.this, handler, null, false, null, 0, null,
                                                loadUrl,NET_SHARE);
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MiscUtils.isNotEmpty(result[0]) && !isFinishing()) {
                                            view.loadUrl("javascript:" + result[0]);
                                        }
                                    }
                                });
                            }
                        }

                    }.start();
                    promptResult.confirm("");
                } else if ("execute".equals(message)) {

                    String result = "";
                    if ("callalin".equals(uri.getScheme())) {
                        if ("/applet/check".equals(uri.getPath())) {
                            result = ActivityUtils.handleCheckInstallUri(WebActivity.this, uri, stateMap);
                        } else if ("/applet/install".equals(uri.getPath())) {
                            ActivityUtils.handleDownloadUri(WebActivity.this, uri, stateMap, view, handler);
                        } else if ("/applet/start".equals(uri.getPath())) {
                            ActivityUtils.handleStartUri(uri, WebActivity.this);
                        } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                            // nothing to do
                        } else {
                            // The "execute" path runs inside onJsPrompt on the WebView's thread,
                            // so here the panel is changed directly.
                            if ("/show".equals(uri.getPath())) {
                                adPanel.setVisibility(View.VISIBLE);
                            } else {
                                result = ActivityUtils.handleCallalinUri_old1(uri, null, view,
                                        WebActivity.this, handler, null, false, null, 0, null,
                                        loadUrl,NET_SHARE);
                            }
                        }
                    }
                    promptResult.confirm(result);
                }
                return true;
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorageBytes, long quotaUpdaterForUrl,
                                                 android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(requiredStorageBytes * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                quotaUpdater.updateQuota(2 * estimatedSize);
            }
        });

        findViewById(R.id.btn_close_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel and clears the application flag, so later WebActivity screens
                // skip the banner too.
                adPanel.setVisibility(View.GONE);
                MyApplication.getInstance().setShowAdCloseBtn(false);
            }
        });

        // Banner page address; CallalinUrl.buildJsonUrl appends parameters that include
        // getVersion().
        StringBuilder builder = new StringBuilder("https://static.kakamobi.com/asserts/javascript/advert-sdk/v1/#adid=24");
        CallalinUrl.buildJsonUrl(this, builder, getVersion(), false, null);
        // This local shadows the field, so the loadUrl field still holds the main page's URL.
        String loadUrl = builder.toString();
        webView.loadUrl(loadUrl);
    }

    /**
     * Fixed version string passed to CallalinUrl.buildJsonUrl for the banner URL.
     */
    public String getVersion() {
        return "4.3";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the main WebView after the base class's onDestroy; the banner WebView is looked
        // up by id and destroyed on the next line.
        webView.destroy();
        ((WebView) findViewById(R.id.ad_web_view)).destroy();
    }


    private void showVideo(){
        ArrayList<MyListAdapter.AdapterData> videoList = DataUtils.getVideoList();
        for (MyListAdapter.AdapterData data : videoList) {
            String key = data.key;
            String value = data.value;
            if (!loadUrl.contains(value)){
                continue;
            }
            // getResourcesIdentifier turns the "raw/" name into a numeric id, and that id forms
            // the last part of the URI.
            String uri = "android.resource://" + getPackageName() + "/"
                    + MiscUtils.getResourcesIdentifier(this,"raw/"+key);
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("path_uri", uri);
            startActivity(intent);
            break;
        }

    }
}
