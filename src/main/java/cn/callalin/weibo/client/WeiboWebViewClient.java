/*
 * Watches a WebView sign-in page for navigation to a configured redirect address. When a URL
 * starts with that prefix, its values are parsed into a Bundle and passed with the client to the
 * listener, and then the dialog is dismissed. setListener and setDialog must both be called before
 * loading starts: every callback uses the dialog, and the redirect and error paths also use the
 * listener.
 */
package cn.callalin.weibo.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.callalin.weibo.WeiboDialog;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.utils.WeiboUtils;

public class WeiboWebViewClient extends WebViewClient {

	private WeiboClient client;
	private String redirectURL;
	private WeiboClientListener listener;
	private WeiboDialog dialog;

	public WeiboWebViewClient(WeiboClient client, String redirectURL) {
		this.client = client;
		this.redirectURL = redirectURL;
	}

	public void setListener(WeiboClientListener listener) {
		this.listener = listener;
	}

	public void setDialog(WeiboDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("WeiboDebug", "Redirect URL: " + url.split("[?#]")[0]);
		boolean ret = false;
		// This is a prefix match, so the redirect still counts when a query or fragment is
		// appended. Returning true stops the WebView from loading it.
		if (url.startsWith(redirectURL)) {
			handleRedirectUrl(view, url);
			dialog.dismiss();
			ret = true;
		}
		return ret;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		listener.onError(new WeiboException(description));
		dialog.dismiss();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d("WeiboDebug", "onPageStarted URL: " + url);
		// The same check runs here, so a redirect that starts loading is stopped before it
		// renders. A URL can reach handleRedirectUrl from both callbacks.
		if (url.startsWith(redirectURL)) {
			handleRedirectUrl(view, url);
			view.stopLoading();
			dialog.dismiss();
			return;
		}
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d("WeiboDebug", "onPageFinished URL: " + url);
		super.onPageFinished(view, url);
		dialog.onWebViewLoadFinished();
	}

	private void handleRedirectUrl(WebView view, String url) {
		Bundle values = WeiboUtils.parseUrl(url);
		listener.onAuthComplete(client, values);
	}

}
