/*
 * A single-method callback that passes a URL to whatever object implements loading it.
 */
package cn.callalin.android.common.data;

/**
 * webview迂回接口
 */
public interface UrlLoader {
    public void loadUrl(String url);
}
