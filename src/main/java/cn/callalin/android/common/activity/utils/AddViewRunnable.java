/*
 * Re-attaches the gift-box WebView to the root FrameLayout with new layout parameters.
 * GiftBoxChromeClient.showAd posts it to the handler.
 */
package cn.callalin.android.common.activity.utils;

import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

class AddViewRunnable implements Runnable {
    final  GiftBoxChromeClient chromeClient;
    private final FrameLayout rootView;

    private final WebView webView;

    private final FrameLayout.LayoutParams layoutParams;

    AddViewRunnable(GiftBoxChromeClient chromeClient, FrameLayout rootView, WebView webView, FrameLayout.LayoutParams layoutParams) {
        this.chromeClient = chromeClient;
        this.rootView = rootView;
        this.webView = webView;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        // Removing the view first stops addView from failing when the view already has this
        // parent, and it puts the view on top of the FrameLayout's drawing order.
        rootView.removeView(webView);
        rootView.addView(webView, layoutParams);
        Log.i("info", "add view");
    }
}
