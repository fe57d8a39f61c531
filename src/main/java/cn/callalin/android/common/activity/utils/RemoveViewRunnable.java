/*
 * Detaches the gift-box WebView from its root layout once showAd's timeout has elapsed; the
 * handler runs it.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

class RemoveViewRunnable implements Runnable{
    final  GiftBoxChromeClient chromeClient;

    /**
     * Activity
     */
    private final Activity context;

    /**
     * Root View
     */
    private final FrameLayout rootView;

    /**
     * Web View
     */
    private final WebView webView;

    RemoveViewRunnable(GiftBoxChromeClient chromeClient, Activity context, FrameLayout rootView, WebView webView) {
        this.chromeClient = chromeClient;
        this.context = context;
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    public void run() {
        // The removal is skipped once the activity is finishing or either view is missing.
        // Removing a view that is not attached changes nothing.
        if (!context.isFinishing() && rootView != null && webView != null) {
            Log.i("info", "no add view");
            rootView.removeView(webView);
        }
    }
}
