/*
 * Maps a WeiboType to the matching client class. The client constructors are protected, so code
 * outside this package and its subclasses obtains clients here. Each of the four enum constants
 * has its own case.
 */
package cn.callalin.weibo.client;

import android.app.Activity;

/***
 * 微博客户端工厂
 * 根据不同的服务返回微博客户端
 *
 */
public class WeiboClientFactory {

    /***
     * 微博客户端
     */
    public static WeiboClient createClient(WeiboType weiboType,
                                           Activity context, WeiboClientListener listener) {

        WeiboClient client;

        // A null weiboType throws NullPointerException at the switch, and no current constant
        // reaches the default branch.
        switch (weiboType) {
            case Sina:
                client = new SinaWeiboClient(weiboType, context, listener);
                break;
            case QQ:
                client = new QQWeiboClient(weiboType, context, listener);
                break;
            case RenRen:
                client = new RenrenWeiboClient(weiboType, context, listener);
                break;
            case QZone:
                client = new QZoneClient(weiboType, context, listener);
                break;
            default:
                client = null;
                break;
        }

        return client;
    }

    /***
     * 微博类型
     *
     */
    public enum WeiboType {

        /***
         * 新浪微博
         *
         */
        Sina,
        /***
         * 腾讯微博
         *
         */
        QQ,
        /***
         * 人人网
         *
         */
        RenRen,

        QZone,

    }
}
