/*
 * Callbacks through which a client reports login results, errors and finished shares back to the
 * calling code.
 */
package cn.callalin.weibo.client;

import android.os.Bundle;

import cn.callalin.weibo.WeiboException;

/***
 * 微博相关回调接口
 *
 */
public interface WeiboClientListener {

    /***
     * 用户从授权对话框回来后调用
     *
     * @param client 授权的微博客户端
     */
    public void onAuthComplete(WeiboClient client, Bundle values);

    /***
     * 发生错误时调用
     */
    public void onError(WeiboException e);

    public void onShareComplete();
}
