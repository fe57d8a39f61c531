/*
 * Turns a JSON string into a Notice holding an id, a numeric type, a title, a content text and an
 * action URL, or gives null when the text is empty or cannot be parsed. The package-private
 * factory from() is the only parsing path here; the public setters let other code build or adjust
 * a Notice by hand. The three TYPE_ constants are the values expected in noticeType, with
 * TYPE_NORMAL used when the JSON carries no usable "type".
 */
package cn.callalin.android.common.update;

import cn.callalin.android.common.utils.MiscUtils;

import org.json.JSONObject;

/**
 * 通知信息
 */
public class Notice {

    /**
     * 普通文本方式
     */
    public static final int TYPE_NORMAL = 0;

    /**
     * 显示HTML文本
     */
    public static final int TYPE_HTML_TEXT = 1;

    /**
     * 显示URL
     */
    public static final int TYPE_SHOW_URL = 2;

    /**
     * 通知ID
     */
    private String noticeId;

    /**
     * 通知类型
     */
    private int noticeType;

    /**
     * 通知标题
     */
    private String title;

    /**
     * 通知内容
     */
    private String content;

    /**
     * 动作URL，当显示方式为TYPE_SHOW_URL时，使用该值。
     */
    private String actionURL;

    /**
     * 从JSON字符串创建Notice
     */
    static Notice from(String data) {
        // When MiscUtils.isEmpty reports the input empty, null is returned before any JSON parsing
        // is attempted.
        if (MiscUtils.isEmpty(data)) {
            return null;
        }
        Notice notice = null;
        try {
            // The JSONObject constructor throws on malformed text or on text that is not a JSON
            // object; the catch below turns that into a null result. Each optString call yields ""
            // for a missing key, so string fields are never null on success.
            JSONObject jsonObject = new JSONObject(data);
            notice = new Notice();
            notice.noticeId = jsonObject.optString("id");
            // A missing or non-numeric "type" falls back to TYPE_NORMAL (0); for example
            // {"type":2} gives TYPE_SHOW_URL.
            notice.noticeType = jsonObject.optInt("type", TYPE_NORMAL);
            notice.title = jsonObject.optString("title");
            notice.content = jsonObject.optString("content");
            notice.actionURL = jsonObject.optString("action");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null rather than a partly filled object, so callers only need a
            // null check.
            notice = null;
        }
        return notice;
    }

    /**
     * 取得通知ID
     */
    public String getNoticeId() {
        return noticeId;
    }

    /**
     * 设置通知ID
     */
    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    /**
     * 取得通知类型
     */
    public int getNoticeType() {
        return noticeType;
    }

    /**
     * 设置通知类型
     */
    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    /**
     * 取得通知标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置通知标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 取得通知内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 设置通知内容
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * 取得动作URL
     */
    public String getActionURL() {
        return actionURL;
    }

    /**
     * 设置动作URL
     */
    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }
}
