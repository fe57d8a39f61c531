/*
 * Serves prompt() calls from the gift-box page as a bridge to native code. The prompt message
 * picks the mode, and the default value carries a callalin URI. "execute" handles the URI at once
 * and returns the callback script as the prompt's answer. "invoke" hands the same URI to a
 * UriThread, which replies later through the handler. The "/show" and "/setbounds" paths place the
 * shared WebView inside rootView at the page's coordinates plus fixed left and top offsets; any
 * other callalin path goes to CallalinProtocolUtils.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.callalin.android.common.utils.MiscUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class GiftBoxChromeClient extends WebChromeClient {
    final  Activity context;
    final  WebView webView;
    private final int leftOffset;
    private final int topOffset;
    private final ArrayList whiteList;
    private final FrameLayout rootView;
    private final Handler handler;

    GiftBoxChromeClient(int leftOffset, WebView webView, int topOffset, Handler handler, Activity context, ArrayList whiteList, FrameLayout rootView) {
        this.leftOffset = leftOffset;
        this.webView = webView;
        this.topOffset = topOffset;
        this.handler = handler;
        this.context = context;
        this.whiteList = whiteList;
        this.rootView = rootView;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                        long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota and leaves
        // the database room to grow.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage,
                                         long quota,
                                         WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

    /**
     * JS 回调
     */
    @Override
    public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        final Uri uri = Uri.parse(defaultValue);
        if ("invoke".equals(message)) {
            new UriThread(this, uri, view, context, whiteList, handler).start();
            // The prompt is answered at once with an empty string, and any callback script arrives
            // later through ScriptRunnable.
            result.confirm("");
        } else if ("execute".equals(message)) {
            String answer = "";
            if ("callalin".equals(uri.getScheme())) {
                if ("/show".equals(uri.getPath())) {
                    // Marks the WebView as shown, so GiftBoxUtils will then let whitelisted http
                    // links open in a separate page.
                    view.setTag(Boolean.TRUE);
                    showAd(uri);
                    answer = uri.getQueryParameter("callback");
                    answer = getVoidCallback(answer);
                } else if ("/setbounds".equals(uri.getPath())) {
                    setAdBounds(uri);
                    answer = uri.getQueryParameter("callback");
                    answer = getVoidCallback(answer);
                } else {
                    CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                    data.activity = context;
                    data.bottomWebView = view;
                    data.formInjectWhiteList = whiteList;
                    data.handler = handler;
                    data.callalinUri = uri;
                    data.openNewWindow = true;
                    CallalinProtocolUtils.handleCallalinUri(data);
                }
                // The page receives the callback script as prompt()'s return value; for other
                // callalin paths the answer stays empty.
                result.confirm(answer);
            } else {
                // Non-callalin URIs and unknown messages are refused with cancel, so prompt()
                // returns null in the page.
                result.cancel();
            }
        } else {
            result.cancel();
        }
        // Returning true tells the WebView this prompt has been handled here, so it shows no
        // dialog of its own.
        return true;
    }

    final void setAdBounds(final Uri uri){
        final String leftParam = uri.getQueryParameter("left");
        final String topParam = uri.getQueryParameter("top");
        final String widthParam = uri.getQueryParameter("width");
        final String heightParam = uri.getQueryParameter("height");

        final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(MiscUtils.parseInt(widthParam, FrameLayout.LayoutParams.WRAP_CONTENT),
                        MiscUtils.parseInt(heightParam, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The margins place the view inside the FrameLayout. For example, left=20 with a
        // leftOffset of 10 gives a left margin of 30, and a missing left uses 0 before the offset
        // is added.
        layoutParams.setMargins(MiscUtils.parseInt(leftParam,0) + leftOffset, MiscUtils.parseInt(topParam,0) + topOffset, 0, 0);
        webView.setLayoutParams(layoutParams);
    }

    final void showAd(final Uri uri) {
        final String leftParam = uri.getQueryParameter("left");
        final String topParam = uri.getQueryParameter("top");
        final String widthParam = uri.getQueryParameter("width");
        final String heightParam = uri.getQueryParameter("height");
        final String timeoutParam = uri.getQueryParameter("timeout");
        // The fallback for timeout is -1, and any value of 0 or less keeps the view attached with
        // no scheduled removal.
        final int timeOut = MiscUtils.parseInt(timeoutParam, -1);

        final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(MiscUtils.parseInt(widthParam, FrameLayout.LayoutParams.WRAP_CONTENT),
                        MiscUtils.parseInt(heightParam, FrameLayout.LayoutParams.WRAP_CONTENT));
        layoutParams.setMargins(MiscUtils.parseInt(leftParam,0) + leftOffset, MiscUtils.parseInt(topParam,0) + topOffset, 0, 0);
        // The attach is posted to the handler rather than done here, because showAd is also called
        // from UriThread.
        handler.post(new AddViewRunnable(this,rootView,webView,layoutParams));

        if (timeOut > 0) {
            // The timeout is in milliseconds, so timeout=3000 removes the view three seconds after
            // this post.
            handler.postDelayed(new RemoveViewRunnable(this,context,rootView,webView), timeOut);
        }
    }

    /**
     * Turns a callback template into a script by replacing each "$context" with {"value":"''"}.
     * For example, cb($context) becomes cb({"value":"''"}). A null or empty template gives an
     * empty string.
     */
    final String getVoidCallback(String result){
        if (MiscUtils.isNotEmpty(result)) {
            JSONObject object = new JSONObject();
            try {
                object.put("value", "''");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = result.replace("$context", object.toString());
        } else {
            result = "";
        }
       return result;
    }
}
