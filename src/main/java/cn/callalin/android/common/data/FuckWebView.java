package cn.callalin.android.common.data;

/**
 * webview迂回接口
 */
public interface FuckWebView {
    public void loadUrl(String url);
}
