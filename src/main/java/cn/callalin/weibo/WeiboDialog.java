package cn.callalin.weibo;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.callalin.weibo.client.WeiboWebViewClient;

/**
 * The sharing service's login page in a dialog; its client watches for the page that ends the
 * login.
 */
public class WeiboDialog extends Dialog {

    private final String url;
    private final WeiboWebViewClient client;
    private ProgressBar loading;

    public WeiboDialog(Activity context, String url, WeiboWebViewClient client) {
        super(context, R.style.dialog);
        this.url = url;
        this.client = client;
    }

    /** Shows the dialog and loads the login page; on the UI thread. */
    public void start() {
        // The progress bar is added after the WebView, so the FrameLayout draws it on top, centred
        // over the page, until onWebViewLoadFinished hides it.
        FrameLayout content = new FrameLayout(getContext());
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // The client sees each page the WebView loads, so it can catch the one that ends the
        // login.
        webView.setWebViewClient(client);
        content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(getContext());
        content.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        show();
        webView.loadUrl(url);
    }

    /**
     * Before start() the bar is null, so a call then does nothing.
     */
    public void onWebViewLoadFinished() {
        if (loading != null) {
            loading.setVisibility(android.view.View.GONE);
        }
    }
}
