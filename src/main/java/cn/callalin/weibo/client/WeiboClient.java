/*
 * Base class for the service clients. It holds the activity, a main-thread Handler, the listener
 * and a two-thread pool that subclasses use for network work. share shows a progress dialog, runs
 * the subclass's doShare on the pool, then reports to the listener and shows a toast. Nickname
 * storage lives here, in the same per-class preferences file the subclasses use for tokens.
 */
package cn.callalin.weibo.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.client.WeiboClientFactory.WeiboType;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WeiboClient {

    public static final String HACK_SCHEMA = "weibo";
    public static final String HACK_URL = HACK_SCHEMA + "://callalin";

    protected Activity context;
    protected Handler handler;

    protected WeiboClientListener listener;
    protected WeiboType weiboType;

    protected ExecutorService exe;

    protected WeiboClient(WeiboType weiboType, Activity context,
                          WeiboClientListener listener) {
        this.weiboType = weiboType;
        this.context = context;
        this.listener = listener;
        // Bound to the main looper, so posted work such as toasts and authorize dialogs runs on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // At most two background tasks run at once; further shares, follows or logouts wait in the
        // queue.
        exe = Executors.newFixedThreadPool(2);
    }

    @Override
    public void finalize() {
        // Once the client is finalized the pool stops accepting tasks, but queued tasks still
        // finish.
        exe.shutdown();
    }

    protected void showMessage(final String message) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Must be called on the UI thread, since it creates and shows the ProgressDialog directly. The
     * listener's onShareComplete or onError is called from the pool thread.
     */
    public void share(final String shareText, final byte[] imageData) {

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在分享，请稍侯...");

        dialog.show();

        exe.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    WeiboClient.this.doShare(shareText, imageData);
                    showMessage("分享成功");
                    listener.onShareComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Other exceptions are wrapped, so onError always receives a WeiboException.
                    if (ex instanceof WeiboException) {
                        listener.onError((WeiboException) ex);
                    } else {
                        listener.onError(new WeiboException(ex));
                    }
                    // Only a SocketTimeoutException thrown directly by doShare gets the
                    // network-timeout message; every other failure gets the generic retry-later
                    // text.
                    if (ex instanceof SocketTimeoutException) {
                        showMessage("分享失败:" + "网络超时！");
                    } else {
                        showMessage("分享失败:请稍后重试！");
                    }
                } finally {
                    // Dismissed in finally, so the dialog closes on success and on failure.
                    dialog.dismiss();
                }
            }
        });
    }

    public WeiboType getWeiboType() {
        return weiboType;
    }

    public abstract boolean isAuthorized();

    protected abstract void doShare(String shareText, byte[] imageData)
            throws Exception;

    public abstract void authorize();

    public abstract void logout();

    public abstract void follow(String uid);

    public String getNickName() {
        // getClass() is the runtime class, so each client type reads its own file, the same one
        // its token is kept in.
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        return shared.getString("nickName", "");
    }

    public void setNickName(String nickName) {
        SharedPreferences shared = this.context.getSharedPreferences(
                this.getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("nickName", nickName);
        editor.commit();
    }
}
