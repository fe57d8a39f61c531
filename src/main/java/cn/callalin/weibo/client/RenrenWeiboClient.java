/*
 * Shares an image with a caption through the REST endpoint in URL_API, and runs an implicit-grant
 * OAuth login in a web dialog. authorize builds the authorize URL. On the callback it stores the
 * token and expiry in SharedPreferences, then uses callAPI to look up the user's id and name.
 * Every API request goes through fillAndSignature, which adds method, version, token and format,
 * then signs all parameters with getSignature. callAPI sends them as a URL-encoded form and
 * uploadPicToAlbum as a multipart body. Token, expiry and nickname share one preferences file
 * named after the runtime class, which WeiboClient also uses.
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
import cn.callalin.weibo.form.FilePart;
import cn.callalin.weibo.form.MultipartEntity;
import cn.callalin.weibo.form.NameValuePart;
import cn.callalin.weibo.utils.WeiboUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RenrenWeiboClient extends WeiboClient {

    /**
     * Static, so every instance shares these values; they must be set before authorize or any
     * signed call, since clientId goes into the authorize URL and secretKey into every signature.
     */
    public static String clientId = "";
    public static String appKey = "";
    public static String secretKey = "";
    public static String followUID = "";

    private static final String URL_AUTHORIZE = "https://graph.renren.com/oauth/authorize";
    private static final String URL_API = "https://api.renren.com/restserver.do";

    /**
     * The same string is sent as redirect_uri in the authorize URL and handed to
     * WeiboWebViewClient.
     */
    public String redirectURL = "http://graph.renren.com/oauth/login_success.html";

    protected RenrenWeiboClient(WeiboType weiboType, Activity context,
                                WeiboClientListener listener) {
        super(weiboType, context, listener);
    }

    /**
     * The photo id from uploadPicToAlbum is discarded; WeiboClient.share treats a normal return as
     * success and any exception as failure.
     */
    @Override
    protected void doShare(String shareText, byte[] imageData) throws Exception {

        uploadPicToAlbum(shareText, imageData);
    }

    /**
     * Uploads imageData with shareText as its caption and returns the photo id from the "pid"
     * field of the JSON reply. Throws WeiboException when the reply carries error_msg or cannot be
     * parsed as a JSON object.
     */
    private int uploadPicToAlbum(String shareText, byte[] imageData)
            throws Exception {

        Map<String, String> params = createParamsMap();
        // The caption is added before signing, so the signature covers it; the map keeps insertion
        // order, so the text parts go out as caption, method, v, access_token, format, sig.
        params.put("caption", shareText);

        this.fillAndSignature("photos.upload", params);

        MultipartEntity mulEntity = new MultipartEntity();

        NameValuePart nameValuePart;
        // Each signed parameter becomes a text part of the multipart body, sent next to the file
        // part rather than as a URL-encoded form.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nameValuePart = new NameValuePart(entry.getKey(), entry.getValue());
            mulEntity.addPart(nameValuePart);
        }
        // The file part is always named "upload" with file name pic.png and type image/png,
        // whatever bytes imageData holds.
        FilePart filePart = new FilePart("upload", "pic.png", "image/png");
        filePart.setData(imageData);
        mulEntity.addPart(filePart);
        // finish is called after the last part is added and before the entity is posted.
        mulEntity.finish();

        String back = WeiboUtils.httpPost(this.context, URL_API, mulEntity);
        Log.i("WeiboShare", back);

        // A reply such as {"error_msg":"..."} throws with that message; a reply without error_msg
        // is parsed a second time to read pid.
        String errorInfo = checkError(back);
        if (errorInfo != null) {
            throw new WeiboException(errorInfo);
        } else {
            JSONObject root = new JSONObject(back);
            return root.getInt("pid");
        }
    }

    @Override
    public void authorize() {

        // Posted to the main-looper handler so the cookie manager and the dialog are created on
        // the UI thread, whichever thread calls authorize.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // createInstance must run before the getInstance().sync() call in the callback
                // below.
                CookieSyncManager.createInstance(context);
                WeiboParameters urlparams = new WeiboParameters();
                urlparams.add("client_id", clientId);
                // response_type=token is the OAuth implicit grant, so the token comes back in the
                // redirect itself and needs no code exchange.
                urlparams.add("response_type", "token");
                urlparams.add("scope", "photo_upload");
                urlparams.add("redirect_uri", redirectURL);

                StringBuilder sb = new StringBuilder();
                sb.append(URL_AUTHORIZE);
                sb.append("?" + WeiboUtils.encodeUrl(urlparams));

                final WeiboWebViewClient weiboWebViewClient = new WeiboWebViewClient(RenrenWeiboClient.this, redirectURL);
                WeiboDialog dialog = new WeiboDialog(context, sb.toString(), weiboWebViewClient);

                // The web view client and the dialog refer to each other, so the dialog is
                // attached only after both exist.
                weiboWebViewClient.setDialog(dialog);

                weiboWebViewClient.setListener(new WeiboClientListener() {

                    @Override
                    public void onError(WeiboException e) {
                        listener.onError(e);
                    }

                    @Override
                    public void onAuthComplete(WeiboClient client, Bundle values) {
                        CookieSyncManager.getInstance().sync();
                        // Only an empty error_description continues with the token fields;
                        // otherwise the description is passed to onError.
                        String error = values.getString("error_description");
                        if (WeiboUtils.isEmpty(error)) {
                            String accessToken = values.getString("access_token");

                            String expires_in = values.getString("expires_in");
                            // expires_in is in seconds: "3600" received at time T stores an expiry
                            // of T + 3600000 ms. A missing or non-numeric value makes
                            // Long.parseLong throw here, outside the try below.
                            long expiredTime = System.currentTimeMillis() + (Long.parseLong(expires_in) * 1000L);

                            // Token and expiry are saved before callAPI runs, because
                            // fillAndSignature reads the token back from preferences.
                            setAccessToken(accessToken);
                            setExpiredTime(expiredTime);
                            try {
                                // This call yields the uid that the profile lookup needs. If the
                                // call or its JSON parsing fails, the outer catch sends onError
                                // with a message saying the user info could not be fetched, and
                                // onAuthComplete is not sent.
                                String back = callAPI("users.getLoggedInUser", createParamsMap());
                                JSONObject json = new JSONObject(back);
                                long userId = json.getLong("uid");

                                Map<String, String> params = createParamsMap();
                                params.put("uid", String.valueOf(userId));
                                // The profile lookup is optional: a failure skips setNickName,
                                // leaving the stored nickname as it was, and login still
                                // completes.
                                try {

                                    String content = callAPI("users.getProfileInfo", params);
                                    JSONObject temp = new JSONObject(content);
                                    String nickName = temp.getString("name");
                                    setNickName(nickName);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Sent only after the uid lookup succeeded and the nickname was
                                // attempted, so getNickName already holds the new name when the
                                // profile call worked.
                                listener.onAuthComplete(client, values);
                                // follow runs only when the static followUID has been set.
                                if (!WeiboUtils.isEmpty(followUID)) {
                                    follow(followUID);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                listener.onError(new WeiboException("获取用户信息失败！"));
                            }
                        } else {
                            listener.onError(new WeiboException(error));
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

    @Override
    public void logout() {
        // Clears only local state and sends no request. An expiry of -1 is always in the past, so
        // isAuthorized returns false afterwards.
        setAccessToken("");
        setExpiredTime(-1);
        setNickName("");
    }

    @Override
    public boolean isAuthorized() {
        boolean isAuthorized = false;
        String accessToken = this.getAccessToken();
        if (!WeiboUtils.isEmpty(accessToken)) {
            long expiredTime = getExpiredTime();
            // Authorized means a stored token and an expiry not yet passed; a client that never
            // logged in reads the default -1 and is never authorized.
            isAuthorized = expiredTime >= System.currentTimeMillis();
        }

        return isAuthorized;
    }

    @Override
    public void follow(String screenName) {


    }

    /**
     * LinkedHashMap keeps insertion order, which fixes the order of multipart parts and form
     * fields; getSignature sorts the pairs itself and does not depend on it.
     */
    private Map<String, String> createParamsMap() {

        Map<String, String> params = new LinkedHashMap<String, String>();
        return params;
    }

    /**
     * Returns the reply's error_msg, or null for a JSON object that has none. If parsing fails, it
     * returns the exception's message, so a body that is not a JSON object is normally treated as
     * an error.
     */
    private String checkError(String back) {

        String errorInfo = null;

        try {
            JSONObject root = new JSONObject(back);
            errorInfo = root.optString("error_msg", null);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorInfo = ex.getMessage();
        }

        return errorInfo;
    }

    /**
     * Changes params in place, adding the four common fields and then sig. sig is computed before
     * it is put into the map, so it does not sign itself.
     */
    private void fillAndSignature(String method, Map<String, String> params) {

        params.put("method", method);
        params.put("v", "1.0");
        // Read from SharedPreferences, so a token must be stored before any signed call; with none
        // stored the value is null.
        params.put("access_token", this.getAccessToken());
        params.put("format", "json");

        String sig = this.getSignature(params);

        params.put("sig", sig);
    }

    /**
     * Signs params, which changes the caller's map, posts them as a UTF-8 form to URL_API and
     * returns the raw reply text. Throws WeiboException for a non-200 status, for transport or
     * encoding failures, and for a 200 reply that carries error_msg.
     */
    private String callAPI(String method, Map<String, String> params)
            throws WeiboException {

        this.fillAndSignature(method, params);

        String responseText = null;
        HttpClient httpClient = null;

        try {

            List<NameValuePair> paramList = new ArrayList<NameValuePair>();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramList.add(new BasicNameValuePair(entry.getKey(), entry
                        .getValue()));
            }

            // A new client is built for every call, which is why its connection manager is shut
            // down in finally.
            httpClient = WeiboUtils.getNewHttpClient(context);
            HttpPost request = new HttpPost(URL_API);
            // Advertises gzip support; decoding the body is left to WeiboUtils.read.
            request.addHeader("Accept-Encoding", "gzip");

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, "utf8");
            request.setEntity(entity);

            HttpResponse response = httpClient.execute(request);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            if (statusCode != 200) {
                // Keeps the HTTP code: a 500 reply gives a WeiboException with the status line
                // text and 500.
                throw new WeiboException(status.toString(), statusCode);
            }

            responseText = WeiboUtils.read(response);

            Log.i("WeiboShare", "callAPI.result=" + responseText);

        } catch (WeiboException ex) {
            // Rethrown as is, so the status-code exception is not wrapped again by the generic
            // catch below.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WeiboException(ex);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // A 200 reply can still report a failure in its JSON body, so it is checked after the
        // connection is closed.
        String errorInfo = checkError(responseText);
        if (errorInfo != null) {
            throw new WeiboException(errorInfo);
        }

        return responseText;
    }

    /**
     * Turns each pair into "key=value", sorts those strings, joins them with no separator, appends
     * secretKey and returns the lowercase hex MD5 of the UTF-8 bytes. For {v=1.0, format=json,
     * method=m} the digest input is "format=jsonmethod=mv=1.0" followed by secretKey. Returns null
     * if MD5 is unavailable.
     */
    private String getSignature(Map<String, String> parameters) {

        List<String> paramList = new ArrayList<String>(parameters.size());

        for (Map.Entry<String, String> param : parameters.entrySet()) {

            paramList.add(new StringBuilder().append(param.getKey())
                    .append("=").append(param.getValue()).toString());
        }

        // Sorting the whole "key=value" strings makes the signature independent of the map's
        // order.
        Collections.sort(paramList);

        StringBuffer buffer = new StringBuffer();
        for (String param : paramList) {
            buffer.append(param);
        }
        buffer.append(secretKey);

        String sig = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuffer hexValue = new StringBuffer();

            try {
                for (byte b : md.digest(buffer.toString().getBytes("UTF-8"))) {
                    // Each byte yields two hex digits, high nibble first, so leading zeros are
                    // kept: 0x0A becomes "0a" and -1 becomes "ff".
                    hexValue.append(Integer.toHexString((b & 0xF0) >>> 4));
                    hexValue.append(Integer.toHexString(b & 0x0F));
                }
            } catch (UnsupportedEncodingException ex) {

                // Falls back to the platform default charset only if UTF-8 is reported as
                // unsupported.
                for (byte b : md.digest(buffer.toString().getBytes())) {
                    hexValue.append(Integer.toHexString((b & 0xF0) >>> 4));
                    hexValue.append(Integer.toHexString(b & 0x0F));
                }
            }

            sig = hexValue.toString();

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return sig;
    }

    /*****
     * 获取access token
     */
    private String getAccessToken() {

        // The file is named after the runtime class, the same file that WeiboClient's nickname
        // methods use; the result is null until a token has been stored.
        SharedPreferences shared = context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        String accessToken = shared.getString("accessToken", null);

        return accessToken;
    }

    private long getExpiredTime() {

        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        // Returns -1 when no expiry is stored, and isAuthorized treats that as expired.
        return shared.getLong("expiredTime", -1);
    }

    /***
     * 设置Access Token
     * 使用SharedPreferences记录
     */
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
}
