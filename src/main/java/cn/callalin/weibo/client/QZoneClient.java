package cn.callalin.weibo.client;

import android.app.Activity;
import android.os.Bundle;

import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.client.WeiboClientFactory.WeiboType;

import org.json.JSONObject;

/**
 * QQ Zone client: the QQ login of QQWeiboClient against graph.qq.com; the openid is asked for
 * after the token, and posts go to the QZone "t" API. QZone has no following.
 */
public class QZoneClient extends QQWeiboClient {

    public static String appId = "";
    public static String redirectURI = "http://graph.qq.com/oauth2.0/login_success.html";

    private static final String URL_GRAPH = "https://graph.qq.com/";

    protected QZoneClient(WeiboType weiboType, Activity context, WeiboClientListener listener) {
        super(weiboType, context, listener);
    }

    @Override
    protected String authorizeUrl() {
        return URL_GRAPH + "oauth2.0/authorize";
    }

    @Override
    protected String redirectUrl() {
        return redirectURI;
    }

    @Override
    protected String clientId() {
        return appId;
    }

    /** graph.qq.com answers "callback( {...,"openid":"..."} );". */
    @Override
    protected String fetchOpenId(Bundle values) throws Exception {
        String back = http.httpGet(context, URL_GRAPH + "oauth2.0/me",
                "access_token=" + MiscUtils.safeURLEncode(values.getString("access_token"), "UTF-8"));
        // An answer without '{' is taken as an error message and passed on as is.
        if (back.indexOf('{') < 0) {
            throw new WeiboException(back);
        }
        // Keeps the text from the first '{' to the last '}'; for example "callback( {"openid":"X"}
        // );" gives {"openid":"X"}.
        return new JSONObject(back.substring(back.indexOf('{'), back.lastIndexOf('}') + 1)).getString("openid");
    }

    @Override
    protected String fetchNickName() throws Exception {
        JSONObject info = new JSONObject(http.httpGet(context, URL_GRAPH + "user/get_user_info", authParams()));
        // The user-info answer carries "ret" like the post APIs, so check() throws on a failed
        // call.
        check(info.toString());
        return info.getString("nickname");
    }

    @Override
    protected String shareUrl(boolean withImage) {
        return URL_GRAPH + (withImage ? "t/add_pic_t" : "t/add_t");
    }

    @Override
    public void follow(String name) {
    }
}
