/*
 * Prepares a WebView to host the gift-box page for one ad id, then loads it. It installs
 * GiftBoxChromeClient for the prompt bridge and a WebViewClient that decides where clicked links
 * go. The view's tag starts as FALSE and becomes TRUE when the page asks to be shown. Only then
 * may a whitelisted http link open in a separate HTML5 page.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.callalin.android.common.utils.MiscUtils;

import java.util.ArrayList;

public class GiftBoxUtils {
    private static final String URL = "https://app.giftbox.example/product/box/";

    /**
     * 初始化礼盒
     */
    public static void initGiftBox(final Activity context, final Handler handler, final FrameLayout rootView, final WebView webView, final int adId, final int topOffset, final int leftOffset, final ArrayList<String> whiteList) {
        // Without both views nothing is set up and no page loads.
        if (webView == null || rootView == null) {
            return;
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Starting at FALSE also gives the Boolean unboxing in shouldOverrideUrlLoading a value
        // before any "/show" arrives.
        webView.setTag(Boolean.FALSE);
        ActivityUtils.enableHTML5(context, webView, true);
        webView.setWebChromeClient(new GiftBoxChromeClient(leftOffset, webView, topOffset, handler, context, whiteList, rootView));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("info", "has tag: " + view.getTag());
                boolean flag = true;
                // Links starting with callalin go to CallalinProtocolUtils, and the WebView does
                // not load them because flag stays true.
                if (url.startsWith("callalin")) {
                    CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                    data.activity = context;
                    data.bottomWebView = view;
                    data.formInjectWhiteList = whiteList;
                    data.handler = handler;
                    data.callalinUri = Uri.parse(url);
                    data.openNewWindow = true;
                    CallalinProtocolUtils.handleCallalinUri(data);
                } else if (url.startsWith("http")) {
                    //检查 webview 是否显示, 是否在白名单中, 没有响应, 使用默认方式
                    final Boolean shown = (Boolean) view.getTag();
                    // Opening the link in a new page returns true, so this WebView stays on the
                    // gift box; otherwise the default WebViewClient decides.
                    if (shown && isUrlAvilable(url, whiteList)) {
                        ActivityUtils.startHTML5WebViewWithMainPage(context, url, "有奖礼盒", null);
                        flag = true;
                    } else {
                        flag = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                // Links with any other scheme keep flag true and are therefore not loaded.
                return flag;
            }
        });

        /**
         * 拼接 url
         */
        final DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final StringBuilder build = new StringBuilder(URL);
        // The ad id goes in the fragment, so adId 7 gives .../box/#adid=7 before buildJsonUrl
        // receives the builder.
        build.append("#adid=").append(adId);
        CallalinUrl.buildJsonUrl(context, build, "4.3", false, null);

        webView.loadUrl(build.toString());
    }

    public static int getStateBarHeight() {
        final Resources res = Resources.getSystem();
        // Looks up the platform's status_bar_height dimension in system resources; the result is
        // in pixels.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resId);
    }

    /**
     * 判断当前 url 是否在白名单中, 白名单为空时视为允许
     */
    private static boolean isUrlAvilable(final String url, final ArrayList<String> whiteList) {
        // Each rule is tried first as a substring and then as a regex that must match the whole
        // url. The first rule that matches ends the loop.
        boolean flag = true;
        if (MiscUtils.isNotEmpty(whiteList)) {
            flag = false;
            for (String rule : whiteList) {
                if (url.contains(rule) || url.matches(rule)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }


}
