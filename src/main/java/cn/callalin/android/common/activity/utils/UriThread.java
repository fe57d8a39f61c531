/*
 * Handles an "invoke" prompt on its own thread. For a callalin URI it performs the same /show,
 * /setbounds or protocol dispatch as the synchronous "execute" path. It then posts the resulting
 * callback script to the handler through ScriptRunnable. URIs with any other scheme are dropped,
 * and the page gets no reply.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import java.util.ArrayList;

class UriThread extends Thread{

    final  GiftBoxChromeClient chromeClient;

    private final Uri uri;

    private final WebView webView;

    private final Activity context;

    private final ArrayList whiteList;

    private final Handler handler;

    UriThread(GiftBoxChromeClient chromeClient, Uri uri, WebView webView, Activity context, ArrayList whiteList, Handler handler) {
        this.chromeClient = chromeClient;
        this.uri = uri;
        this.webView = webView;
        this.context = context;
        this.whiteList = whiteList;
        this.handler = handler;
    }

    @Override
    public void run() {
        if ("callalin".equals(uri.getScheme())) {
            // A one-element array carries the script to ScriptRunnable, and it stays empty for
            // paths other than /show and /setbounds.
            final String[] result = new String[]{""};
            if ("/show".equals(uri.getPath())) {
                /**
                 * 设置 showed 标志
                 */
                webView.setTag(Boolean.TRUE);
                chromeClient.showAd(uri);
                result[0] = uri.getQueryParameter("callback");
                result[0] = chromeClient.getVoidCallback(result[0]);
            } else if ("/setbounds".equals(uri.getPath())) {
                chromeClient.setAdBounds(uri);
                result[0] = uri.getQueryParameter("callback");
                result[0] = chromeClient.getVoidCallback(result[0]);
            } else {
                CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                data.activity = context;
                data.bottomWebView = webView;
                data.formInjectWhiteList = whiteList;
                data.handler = handler;
                data.callalinUri = uri;
                data.openNewWindow = true;
                CallalinProtocolUtils.handleCallalinUri(data);
            }
            // The script is loaded through the handler rather than from this worker thread, and it
            // is posted even when empty.
            handler.post(new ScriptRunnable(this,result,context,webView));
        }
    }
}
