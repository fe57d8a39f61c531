/*
 * Runs the callback script that UriThread produced on the handler's thread, by loading it into the
 * WebView as a javascript: URL.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.webkit.WebView;

import cn.callalin.android.common.utils.MiscUtils;

class ScriptRunnable implements Runnable{
    final  UriThread uriThread;
    private final String[] result;
    private final Activity context;
    private final WebView webView;

    ScriptRunnable(UriThread uriThread, String[] result, Activity context, WebView webView) {
        this.uriThread = uriThread;
        this.result = result;
        this.context = context;
        this.webView = webView;
    }

    @Override
    public void run() {
        // Nothing runs for an empty script, which is what paths other than /show and /setbounds
        // leave, or after the activity starts finishing.
        if (MiscUtils.isNotEmpty(result[0]) && !context.isFinishing()) {
            webView.loadUrl("javascript:" + result[0]);
        }
    }
}
