package cn.callalin.weibo.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.weibo.WeiboDialog;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.WeiboParameters;
import cn.callalin.weibo.client.WeiboClientFactory.WeiboType;
import cn.callalin.weibo.client.qq.QHttpClient;
import cn.callalin.weibo.utils.WeiboUtils;

import org.json.JSONObject;

/**
 * Tencent Weibo client: takes a token through an implicit-grant dialog and calls the open API with
 * access_token, oauth_consumer_key and openid, through QHttpClient.
 */
public class QQWeiboClient extends WeiboClient {

    /**
     * Set by the app before authorize; clientId() sends it both as client_id and as
     * oauth_consumer_key.
     */
    public static String appKey = "";
    public static String redirectURL = "http://open.t.qq.com/oauth2/login_success.html";
    public static String followName = "";

    private static final String URL_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
    private static final String URL_API = "https://open.t.qq.com/api/";

    protected final QHttpClient http = new QHttpClient();

    protected QQWeiboClient(WeiboType weiboType, Activity context, WeiboClientListener listener) {
        super(weiboType, context, listener);
    }

    protected String authorizeUrl() {
        return URL_AUTHORIZE;
    }

    protected String redirectUrl() {
        return redirectURL;
    }

    /** The app's id at the open platform. */
    protected String clientId() {
        return appKey;
    }

    /** The user's openid: Tencent Weibo gives it with the token. */
    protected String fetchOpenId(Bundle values) throws Exception {
        return values.getString("openid");
    }

    protected String fetchNickName() throws Exception {
        JSONObject info = new JSONObject(http.httpGet(context, URL_API + "user/info", "format=json&" + authParams()));
        return info.getJSONObject("data").getString("nick");
    }

    protected String shareUrl(boolean withImage) {
        return URL_API + (withImage ? "t/add_pic" : "t/add");
    }

    @Override
    public void authorize() {
        // Posted to the handler because the dialog and its WebView are built and shown on the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WeiboParameters urlparams = new WeiboParameters();
                urlparams.add("client_id", clientId());
                urlparams.add("response_type", "token");
                urlparams.add("redirect_uri", redirectUrl());
                WeiboWebViewClient webViewClient = new WeiboWebViewClient(QQWeiboClient.this, redirectUrl());
                WeiboDialog dialog = new WeiboDialog(context, authorizeUrl() + "?" + WeiboUtils.encodeUrl(urlparams),
                        webViewClient);
                webViewClient.setDialog(dialog);
                // The token handling moves to the executor, since completeAuthorization makes
                // network calls; errors and share results pass straight to the outer listener.
                webViewClient.setListener(new WeiboClientListener() {
                    @Override
                    public void onAuthComplete(final WeiboClient client, final Bundle values) {
                        exe.execute(new Runnable() {
                            @Override
                            public void run() {
                                completeAuthorization(client, values);
                            }
                        });
                    }

                    @Override
                    public void onError(WeiboException e) {
                        listener.onError(e);
                    }

                    @Override
                    public void onShareComplete() {
                        listener.onShareComplete();
                    }
                });
                dialog.start();
            }
        });
    }

    private void completeAuthorization(WeiboClient client, Bundle values) {
        String token = values.getString("access_token");
        String expiresIn = values.getString("expires_in");
        if (WeiboUtils.isEmpty(token) || WeiboUtils.isEmpty(expiresIn)) {
            listener.onError(new WeiboException(String.valueOf(values.getString("error_description"))));
            return;
        }
        // Token and expiry are saved first, because fetchNickName signs its request with
        // authParams(), which reads the saved token.
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString("accessToken", token);
        // expires_in is in seconds; for example 604800 gives now plus 604,800,000 ms.
        editor.putLong("expiredTime", System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
        editor.commit();
        try {
            // The openid is saved before the nickname call, since authParams() sends it along with
            // the token.
            prefs().edit().putString("openid", fetchOpenId(values)).commit();
            setNickName(fetchNickName());
        } catch (Exception e) {
            // Any failure here clears the token just saved, so isAuthorized() stays false and the
            // listener hears only the error.
            logout();
            listener.onError(e instanceof WeiboException ? (WeiboException) e : new WeiboException(e));
            return;
        }
        // Success is reported only after token, openid and nickname are all stored; the follow
        // then runs on its own thread.
        listener.onAuthComplete(client, values);
        if (!WeiboUtils.isEmpty(followName)) {
            follow(followName);
        }
    }

    @Override
    protected void doShare(String shareText, byte[] imageData) throws Exception {
        // One request: without an image a plain form post to t/add, with one a post with the file
        // to t/add_pic.
        String params = "format=json&content=" + MiscUtils.safeURLEncode(shareText, "UTF-8") + "&" + authParams();
        String back = imageData == null ? http.httpPost(context, shareUrl(false), params)
                : http.httpPostWithFile(context, shareUrl(true), params, imageData);
        check(back);
    }

    @Override
    public void follow(final String name) {
        exe.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    check(http.httpPost(context, URL_API + "friends/add",
                            "format=json&name=" + MiscUtils.safeURLEncode(name, "UTF-8") + "&" + authParams()));
                } catch (Exception e) {
                    // A failed follow is only logged; nothing reaches the listener.
                    e.printStackTrace();
                }
            }
        });
    }

    /** An answer whose "ret" is not 0 is an error. */
    protected static void check(String back) throws WeiboException {
        try {
            JSONObject json = new JSONObject(back);
            // A missing "ret" counts as -1, so an answer without it is an error too; the message
            // falls back to the whole body.
            if (json.optInt("ret", -1) != 0) {
                throw new WeiboException(json.optString("msg", back));
            }
        } catch (WeiboException e) {
            // Rethrown as is, so the service's message is not wrapped by the catch below.
            throw e;
        } catch (Exception e) {
            throw new WeiboException(e);
        }
    }

    protected String authParams() {
        // A missing token or openid goes as an empty value; every value is URL-encoded.
        return "access_token=" + MiscUtils.safeURLEncode(prefs().getString("accessToken", ""), "UTF-8")
                + "&oauth_consumer_key=" + MiscUtils.safeURLEncode(clientId(), "UTF-8") + "&openid="
                + MiscUtils.safeURLEncode(prefs().getString("openid", ""), "UTF-8") + "&oauth_version=2.a";
    }

    @Override
    public boolean isAuthorized() {
        // Authorized only while a token is saved and its expiry has not passed; the -1 written by
        // logout always fails this.
        return !WeiboUtils.isEmpty(prefs().getString("accessToken", null))
                && prefs().getLong("expiredTime", -1) >= System.currentTimeMillis();
    }

    @Override
    public void logout() {
        prefs().edit().putString("accessToken", "").putLong("expiredTime", -1).putString("openid", "").commit();
        setNickName("");
    }

    private SharedPreferences prefs() {
        // The file is named after the runtime class, so QZoneClient keeps its token and openid
        // apart from QQWeiboClient's.
        return context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }
}
