package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ShareSDK (an outside social-sharing SDK): it hands out one Platform per name, which
 * shares by handing the content to that platform's app on the device.
 */
public class ShareSDK {

    private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

    private static Context context;

    public static synchronized void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized void stopSDK(Context ctx) {
        PLATFORMS.clear();
    }

    public static synchronized Platform getPlatform(Context ctx, String name) {
        Context app = ctx.getApplicationContext();
        Platform platform = PLATFORMS.get(name);
        if (platform == null || platform.context != app) {
            platform = create(name);
            platform.context = app;
            PLATFORMS.put(name, platform);
        }
        return platform;
    }

    private static Platform create(String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ();
        } else if (QZone.NAME.equals(name)) {
            return new QZone();
        } else if (TencentWeibo.NAME.equals(name)) {
            return new TencentWeibo();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        }
        throw new IllegalArgumentException("no such platform: " + name);
    }
}
