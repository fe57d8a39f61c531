/*
 * Logs in through an implicit-grant OAuth web dialog against the api.weibo.com endpoints, then
 * posts text or text with an image, follows a user and ends the session. On the callback,
 * authorize stores the token and expiry in SharedPreferences and fetches the nickname. doShare,
 * follow and logout read that stored token back for each request, and every request goes through
 * WeiboUtils.openSinaUrl. follow and logout run on the base class's executor. The preferences file
 * is named after the runtime class and also holds the nickname kept by WeiboClient.
 */
package cn.callalin.weibo.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import cn.callalin.weibo.WeiboDialog;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.WeiboParameters;
import cn.callalin.weibo.client.WeiboClientFactory.WeiboType;
import cn.callalin.weibo.utils.WeiboUtils;
import cn.callalin.weibo.utils.WeiboUtils.HttpMethod;

import org.json.JSONObject;

public class SinaWeiboClient extends WeiboClient {

    /**
     * Static configuration shared by all instances; appKey and redirectURL go into the authorize
     * URL and must be set before authorize is called.
     */
    public static String appKey = "";
    public static String appSecret = "";
    public static String redirectURL = "";
    public static String followUID = "";

    private static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
    private static final String URL_SHOW = "https://api.weibo.com/2/users/show.json";
    private static final String URL_FOLLOW = "https://api.weibo.com/2/friendships/create.json";
    private static final String URL_UPLOAD = "https://api.weibo.com/2/statuses/upload.json";
    private static final String URL_UPDATE = "https://api.weibo.com/2/statuses/update.json";
    private static final String URL_LOGOUT = "https://api.weibo.com/2/account/end_session.json";

    protected SinaWeiboClient(WeiboType weiboType, Activity context, WeiboClientListener listener) {
        super(weiboType, context, listener);
    }

    @Override
    public boolean isAuthorized() {

        // Needs a stored token and an expiry not yet passed; after logout the expiry is -1, so the
        // result is false.
        boolean isAuthorized = false;
        String accessToken = this.getAccessToken();
        if (!WeiboUtils.isEmpty(accessToken)) {
            long expiredTime = getExpiredTime();
            isAuthorized = expiredTime >= System.currentTimeMillis();
        }

        return isAuthorized;
    }

    @Override
    public void doShare(String shareText, byte[] imageBytes)
            throws Exception {

        // The reply is logged and then checked: a non-empty error_code, or a body that is not a
        // JSON object, throws so that share reports a failure.
        String back = doRealShare(shareText, imageBytes);

        Log.i("WeiboShare", back);

        String errorInfo = checkError(back);
        if (errorInfo != null) {
            throw new WeiboException(errorInfo);
        }
    }

    @Override
    public void logout() {

        // Runs on the executor because it makes a network call, so the method returns before the
        // local state is cleared.
        exe.execute(new Runnable() {

            @Override
            public void run() {

                try {

                    WeiboParameters params = new WeiboParameters();
                    // The server-side session is ended with the current token; any failure is only
                    // logged.
                    params.add("access_token", getAccessToken());
                    WeiboUtils.openSinaUrl(context, URL_LOGOUT, HttpMethod.Get,
                            params, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // In finally, so token, expiry and nickname are cleared locally even when the
                    // request fails.
                    setAccessToken("");
                    setExpiredTime(-1);
                    setNickName("");
                }
            }
        });

    }

    @Override
    public void authorize() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Must be created before the getInstance().sync() call in the callback below.
                CookieSyncManager.createInstance(context);

                WeiboParameters urlparams = new WeiboParameters();
                urlparams.add("client_id", appKey);
                urlparams.add("response_type", "token");
                urlparams.add("redirect_uri", redirectURL);
                urlparams.add("display", "mobile");

                StringBuilder sb = new StringBuilder();
                sb.append(URL_OAUTH2_ACCESS_AUTHORIZE);

                sb.append("?" + WeiboUtils.encodeUrl(urlparams));
                if (isAuthorized()) {
                    urlparams.add("access_token", getAccessToken());
                }
                // Gets the same redirectURL that is sent as redirect_uri.
                final WeiboWebViewClient weiboWebViewClient = new WeiboWebViewClient(SinaWeiboClient.this, redirectURL);
                WeiboDialog dialog = new WeiboDialog(context, sb.toString(), weiboWebViewClient);

                weiboWebViewClient.setDialog(dialog);
                weiboWebViewClient.setListener(new WeiboClientListener() {

                    @Override
                    public void onError(WeiboException e) {
                        listener.onError(e);
                    }

                    @Override
                    public void onAuthComplete(WeiboClient client, Bundle values) {

                        CookieSyncManager.getInstance().sync();

                        String accessToken = values.getString("access_token");
                        String expires_in = values
                                .getString("expires_in");

                        // The uid from the callback is the user id that users/show is queried
                        // with.
                        String uid = values.getString("uid");

                        // With no expires_in the result is treated as failed: the session is
                        // cleared and onError is sent.
                        if (expires_in == null) {
                            SinaWeiboClient.this.logout();
                            listener.onError(new WeiboException("no expires_in"));
                        } else {
                            // expires_in is in seconds: "86400" received at time T stores T +
                            // 86400000 ms.
                            long expiredTime = System.currentTimeMillis() + (Long.parseLong(expires_in) * 1000L);

                            // Stored before the lookup, because the params below read the token
                            // back from preferences.
                            setAccessToken(accessToken);
                            setExpiredTime(expiredTime);

                            WeiboParameters params = new WeiboParameters();
                            params.add("access_token", getAccessToken());
                            params.add("uid", "" + uid);
                            // A failed nickname lookup is only logged; login still completes, and
                            // the stored nickname stays as it was.
                            try {
                                String content = WeiboUtils.openSinaUrl(context, URL_SHOW,
                                        HttpMethod.Get, params, null,
                                        null);
                                JSONObject result = new JSONObject(content);
                                String nickName = result.getString("name");
                                setNickName(nickName);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Sent after the nickname attempt. The optional follow of followUID
                            // that comes next runs asynchronously on the executor.
                            listener.onAuthComplete(client, values);
                            if (!WeiboUtils.isEmpty(followUID)) {
                                SinaWeiboClient.this.follow(followUID);
                            }
                        }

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

    /**
     * Posts a follow request for uid on the executor. The reply is only logged, and no listener
     * callback reports success or failure.
     */
    @Override
    public void follow(final String uid) {

        exe.execute(new Runnable() {

            @Override
            public void run() {
                WeiboParameters params = new WeiboParameters();
                params.add("access_token", getAccessToken());
                params.add("uid", uid);
                try {
                    String back = WeiboUtils.openSinaUrl(context, URL_FOLLOW,
                            HttpMethod.Post, params, null, null);

                    Log.i("WeiboShare", back);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    private String getAccessToken() {
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);

        // Returns null until a token has been stored.
        return shared.getString("accessToken", null);
    }

    private long getExpiredTime() {
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        return shared.getLong("expiredTime", -1);
    }

    private void setAccessToken(String accessToken) {
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("accessToken", accessToken);
        // commit writes before returning, and its boolean result is ignored.
        editor.commit();
    }

    private void setExpiredTime(long expiredTime) {
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong("expiredTime", expiredTime);
        editor.commit();
    }

    /**
     * The endpoint depends on imageBytes: null posts the text to statuses/update, anything else
     * posts text and image to statuses/upload. Returns the raw reply for doShare to check.
     */
    private String doRealShare(String content, byte[] imageBytes)
            throws WeiboException {

        WeiboParameters params = new WeiboParameters();
        params.add("access_token", getAccessToken());

        String url = URL_UPDATE;

        if (imageBytes != null) {
            url = URL_UPLOAD;
        }
        params.add("status", content);

        String back = WeiboUtils.openSinaUrl(this.context, url,
                HttpMethod.Post, params, imageBytes, null);
        return back;
    }

    /**
     * optString returns "" when error_code is absent, so only a non-empty code counts as an error,
     * and a numeric code is read as its decimal text. A parse failure returns the exception's
     * message instead.
     */
    private String checkError(String back) {
        String errorInfo = null;
        try {
            JSONObject json = new JSONObject(back);

            String errorCode = json.optString("error_code");

            if (errorCode != null && errorCode.length() > 0) {
                errorInfo = getErrorInfoByCode(errorCode);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            errorInfo = ex.getMessage();
        }

        return errorInfo;
    }

    /**
     * Returns the code unchanged, so the exception message is just the code's text.
     */
    private String getErrorInfoByCode(String errorCode) {
        return errorCode;
    }
}
