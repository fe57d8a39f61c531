/*
 * Keeps one process-wide NoticeManager that remembers the id of the last notice across app runs in
 * a private SharedPreferences file. getInstance loads the stored id once, checkNotice passes the
 * current id to UpdateManager.requestNotice, and save writes the current id back. A new id lasts
 * past the process only after setNoticeId followed by save, because the file is read only when the
 * singleton is first created.
 */
package cn.callalin.android.common.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;

import cn.callalin.android.common.config.CallalinConfig;

/**
 * 通知管理器
 */
public class NoticeManager {

    /**
     * 版本号
     */
    public static final String VERSION = "1.0";

    /**
     * Holds "" until something has been stored, since init reads with a "" default; it changes
     * only in memory until save() runs.
     */
    private String noticeId;

    /**
     * 单例
     */
    private static NoticeManager me;

    /**
     * SharedPreference文件名
     */
    private static final String PREF_NAME = "notice.db";

    private NoticeManager() {
    }

    /**
     * Synchronized so that concurrent first calls create one instance and run init() once; init()
     * needs CallalinConfig to already hold a context.
     */
    public synchronized static NoticeManager getInstance() {
        if (me == null) {
            me = new NoticeManager();
            me.init();
        }
        return me;
    }

    /**
     * 检查通告信息
     */
    public Notice checkNotice(Handler handler) {
        // Any exception from the request is printed and becomes null, so a null result means
        // either that there is no notice or that the check failed.
        try {
            return UpdateManager.getInstance().requestNotice(noticeId, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存信息
     *
     * @return true保存成功，false保存失败
     */
    public boolean save() {
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded, which is what save() passes back.
        SharedPreferences preferences = CallalinConfig.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("noticeId", noticeId);
        return editor.commit();
    }

    /**
     * 初始化
     */
    private void init() {
        // Runs only once, from getInstance, so later changes to the file made outside this
        // instance are not reloaded.
        SharedPreferences preferences = CallalinConfig.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        noticeId = preferences.getString("noticeId", "");
    }

    /**
     * 取得通告ID
     */
    public String getNoticeId() {
        return noticeId;
    }

    /**
     * 设置通告ID
     */
    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }
}
