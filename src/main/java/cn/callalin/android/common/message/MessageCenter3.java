package cn.callalin.android.common.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知中心3.0版本
 * 
 */
public class MessageCenter3 {
    private static final MessageCenter3 ME = new MessageCenter3();

    private static final String SHARE_NAME = "message_share";

    private static final String GET_MESSAGE_URL = "https://notice.service.example/notice/check?nver=3.0";

    private static final String VIEW_MESSAGE_URL = "https://notice.service.example/notice/view.json";

    public static final String SHOW_STYLE_SILENT = "silent";

    public static final String SHOW_STYLE_NOTIFICATION = "notification";

    public static final String SHOW_STYLE_NORMAL = "normal";

    private MessageListener listener;

    private ArrayList<String> whiteList;

    private MessageCenter3() {
    }

    public static MessageCenter3 getInstence() {
        return ME;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void doMessage(final Activity context, final Handler handler, final ArrayList<String> whiteList) {
        new Thread() {
            @Override
            public void run() {
                // 5秒后再处理消息
                MiscUtils.sleep(5000);
                checkMessage(context, handler, whiteList);
            }
        }.start();
    }

    private void checkMessage(final Activity context, final Handler handler, final ArrayList<String> whiteList) {
        this.whiteList = whiteList;
        ActivityUtils.setWhiteList(whiteList);

        // 清除过期消息
        MessageDBUtils.clearMessageOutDated();

        // 没网时调用预加载消息
        if (!MiscUtils.isConnectAvailable()) {
            showPreloadMessageIfNeed(context, handler);
            return;
        }

        try {
            StringBuilder builder = new StringBuilder(GET_MESSAGE_URL);
            CallalinUrl.buildJsonUrl(context, builder, "4.3", true, null);

            Log.i("info", "check message url: " + builder.toString());

            String json = MessageHttpUtils.getMessageJson(builder.toString());

            JSONObject result = new JSONObject(json);
            boolean success = result.optBoolean("result");
            if (success) {
                JSONObject data = result.optJSONObject("data");

                Log.i("info", "check notice : " + data.toString());
                
                String showId = data.optString("showId");
                JSONArray cacheList = data.optJSONArray("cacheList");
                JSONArray deleteList = data.optJSONArray("deleteList");

                // 读取通知新id,插入数据库中,并显示
                if (MiscUtils.isNotEmpty(showId)) {
                    long messageNid = loadAndSaveMessage(context, handler, showId);
                    handleMessage(context, handler, messageNid, true);
                } else {
                    // 无消息则显示预加载消息
                    showPreloadMessageIfNeed(context, handler);
                }

                cacheMessages(context, handler, cacheList);

                deleteMessages(deleteList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cacheMessages(Activity context, Handler handler, JSONArray cacheList) {
        if (cacheList == null) {
            return;
        }
        
        for (int i = 0; i < cacheList.length(); i++) {
            String nid = cacheList.optString(i);
            long messageRowId = loadAndSaveMessage(context, handler, nid);
            handleMessage(context, handler, messageRowId, false);
        }
    }

    private void deleteMessages(JSONArray deleteList) {
        if (deleteList == null) {
            return;
        }
        
        for (int i = 0; i < deleteList.length(); i++) {
            String nid = deleteList.optString(i);
            MessageDBUtils.deleteMessage(nid);
        }
    }

    private void showPreloadMessageIfNeed(final Activity context, final Handler handler) {
        long defaultMsgId = MessageDBUtils.getPreloadMessageRowId();

        Cursor cursor = MessageDBUtils.getmessageDB().rawQuery(
                "select msg_type,show_style,title,summary,content,action,msg_id,after from message_center where _id="
                + defaultMsgId + ";", null);
        if (cursor.moveToNext()) {
            String msgType = cursor.getString(0);
            String showStyle = cursor.getString(1);
            String title = cursor.getString(2);
            String summary = cursor.getString(3);
            String content = cursor.getString(4);
            String action = cursor.getString(5);
            String msgId = cursor.getString(6);
            String after = cursor.getString(7);

            showMessage(context, handler, msgId, msgType, showStyle, title, summary, content, action, after);
        }
        cursor.close();
    }

    private void handleMessage(final Activity context, final Handler handler, long messageRowId, boolean showImmediate) {
        Cursor cursor = MessageDBUtils.getmessageDB().rawQuery(
                "select msg_type,show_style,title,summary,content,action,msg_id,after from message_center where _id="
                + messageRowId + ";", null);
        if (cursor.moveToNext()) {
            String msgType = cursor.getString(0);
            String showStyle = cursor.getString(1);
            String title = cursor.getString(2);
            String summary = cursor.getString(3);
            String content = cursor.getString(4);
            String action = cursor.getString(5);
            String msgId = cursor.getString(6);
            String after = cursor.getString(7);

            // 下载解压html包
            if ("ziphtml".equals(msgType)) {
                loadZipHtmlIfNeed(context, handler, msgId, content);
            }

            if (showImmediate) {
                showMessage(context, handler, msgId, msgType, showStyle, title, summary, content, action, after);
            }
        }
        cursor.close();
    }

    private void loadZipHtmlIfNeed(Activity context, Handler handler, String msgId, String content) {
        File zipFile = null;
        File extractDstDir = MessageUtils.getZipHtmlDir(context, msgId);

        Log.i("info", "zip dir: " + extractDstDir.getAbsolutePath());

        try {
            if (extractDstDir.exists() && extractDstDir.isDirectory()) {
                // popup.html已存在则无需重新下载,否则删除zip目录重新下载
                File popupFile = new File(extractDstDir, "htmzip/popup.html");
                if (popupFile.exists()) {
                    return;
                } else {
                    DataUtils.deleteFileOrDir(extractDstDir);
                }
            }

            extractDstDir.mkdirs();

            zipFile = MessageUtils.getTempZipFile(context, msgId);
            MessageUtils.clearZipHtmlDirIfNeed(context);

            JSONObject contentJson = new JSONObject(content);
            String fileurl = contentJson.optString("fileurl");
            String filemd5 = contentJson.optString("filemd5");

            if (MiscUtils.isNotEmpty(fileurl) && MiscUtils.isNotEmpty(filemd5)) {
                byte[] data = HttpUtils.httpGetBytes(fileurl);

                Log.i("info", "md5: " + filemd5);
                Log.i("info", "this md5: " + MessageUtils.checkMD5(data));

                if (filemd5.equalsIgnoreCase(MessageUtils.checkMD5(data))) {
                    DataUtils.copy(new ByteArrayInputStream(data), new FileOutputStream(zipFile));
                    DataUtils.extractZipFile(zipFile, extractDstDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DataUtils.deleteFile(zipFile);
        }
    }

    private long loadAndSaveMessage(final Activity context, final Handler handler, String msgId) {
        long nid = -1;
        if (MiscUtils.isNotEmpty(msgId)) {
            nid = MessageDBUtils.getRowIdByMsgId(msgId);

            Log.i("info", "loadAndSaveMessage nid: " + nid + "  msgId: " + msgId);

            try {
                if (nid < 0) {
                    StringBuilder builder = new StringBuilder(VIEW_MESSAGE_URL);
                    builder.append("?nid=").append(msgId);
                    CallalinUrl.buildJsonUrl(context, builder, "4.3", true, null);

                    String json = HttpUtils.httpGet(builder.toString());

                    if (MiscUtils.isNotEmpty(json)) {
                        Log.i("info", "loadAndSaveMessage result: " + json);

                        JSONObject result = new JSONObject(json);
                        boolean success = result.optBoolean("success");
                        if (success) {
                            JSONObject data = result.optJSONObject("data");

                            // 读取各个字段
                            String messageMsgId = data.optString("nid");
                            String messageType = data.optString("type");
                            String showStyle = data.optString("showstyle");
                            String title = data.optString("title");
                            String summary = data.optString("summary");
                            String icon = data.optString("icon");
                            String datetime = data.optString("datetime");
                            String startTime = data.optString("starttime");
                            String endTime = data.optString("endtime");
                            String expiredTime = data.optString("expiredtime");
                            String after = MessageUtils.decodeString(data.optString("after"));

                            JSONObject content = data.optJSONObject("content");
                            JSONObject action = data.optJSONObject("action");
                            JSONObject frequency = data.optJSONObject("frequency");

                            // 封装并插入数据库中
                            ContentValues values = new ContentValues();
                            values.put("msg_id", messageMsgId);
                            values.put("msg_type", messageType);
                            values.put("show_style", showStyle);
                            values.put("title", title);
                            values.put("summary", summary);
                            values.put("icon", icon);
                            values.put("server_create_time", datetime);
                            values.put("start_time", MessageUtils
                                    .formatedDateToMillion(startTime));
                            values.put("end_time", MessageUtils.formatedDateToMillion(endTime));
                            values.put("expired_time", MessageUtils
                                    .formatedDateToMillion(expiredTime));
                            values.put("show_count", 0);
                            values.put("after", after);
                            if (content != null) {
                                values.put("content", content.toString());
                            } else {
                                values.put("content", "");
                            }
                            if (action != null) {
                                values.put("action", action.toString());
                            } else {
                                values.put("action", "");
                            }

                            if (frequency != null) {
                                int frequencyDays = frequency.optInt("days");
                                int frequencyTimes = frequency.optInt("times");
                                values.put("frequency_days", frequencyDays);
                                values.put("frequency_times", frequencyTimes);
                            } else {
                                values.put("frequency_days", 0);
                                values.put("frequency_times", 0);
                            }
                            values.put("flags", 0);
                            values.put("native_create_time", System.currentTimeMillis());
                            values.put("last_show_time", -1);

                            nid = MessageDBUtils.inserttMessageToDB(values);

                            Log.i("info", "insert: " + nid);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nid;
    }

    private void showMessage(final Activity context, final Handler handler, final String msgId, final String msgType, String showStyle,
            final String title, final String summary, final String content, final String action, final String after) {
        Log.i("info", "show message: " + msgType);

        if (SHOW_STYLE_NORMAL.equals(showStyle)) {
            // 弹框显示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMsgByNormal(context, handler, msgId, msgType, title, summary, content, action, after);
                }
            });
        } else if (SHOW_STYLE_NOTIFICATION.equals(showStyle)) {
            // 通知栏显示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onShowMessageMark();
                        listener.onReceiveNotificationMsg(msgId, msgType, title, summary, content, action);
                    }
                }
            });
        } else if (SHOW_STYLE_SILENT.equals(showStyle)) {
            if (!"background".equals(msgType)) {
                // 仅消息打点显示
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onShowMessageMark();
                        }
                    }
                });
            }
        }
    }

    private void showMsgByNormal(Activity context, Handler handler, String msgId, String msgType, String title,
            String summary, String content, String action, String after) {
        Log.i("info", "type: " + msgType);

        if ("text".equals(msgType)) {
            // 文字弹框
            if (listener != null) {
                listener.onShowMessageMark();
            }
            showTextMsg(context, handler, msgId, title, summary, content, action);
        } else if ("html".equals(msgType)) {
            // 静态html弹框
            if (listener != null) {
                listener.onShowMessageMark();
            }
            showHtmlMsg(context, handler, msgId, title, summary, content, action);
        } else if ("applet".equals(msgType)) {
            // 延迟加载html弹框
            showAppletOrZipHtmlMsg(context, handler, msgId, title, summary, content, after, action, null);
        } else if ("redirect".equals(msgType)) {
            // 引导跳转
            showRedirectMsg(context, handler, msgId, title, content, action);
        } else if ("background".equals(msgType)) {
            // 后台执行
            showBackgroundMsg(context, handler, msgId, title, content, action);
        } else if ("ziphtml".equals(msgType)) {
            // httpZip静态html展示
            showAppletOrZipHtmlMsg(context, handler, msgId, title, summary, content, after, action,
                    MessageUtils.getZipPopupFile(context, msgId));
        }
    }

    private void showTextMsg(final Activity context, final Handler handler, final String msgId, String title, String summary,
            String content, String action) {
        try {
            JSONObject contents = new JSONObject(content);
            JSONObject actions = new JSONObject(action);
            final JSONObject ok = actions.optJSONObject("ok");
            final JSONObject cancel = actions.optJSONObject("cancel");
            final JSONObject show = actions.optJSONObject("show");

            String data = contents.optString("data");
            int showStyle = contents.optInt("style", -1);
            if (showStyle <= 0) {
                showNormalTextDialog(context, title, data, msgId, ok, cancel);
            } else {
                showRichMediaTextDialog(context, title, showStyle, data, msgId, ok, cancel);
            }

            MessageDBUtils.addMessageRecord(msgId);
            MessageDBUtils.updateShowCount(msgId);
            MessageDBUtils.updateLastShowTime(msgId);
            doActionShow(show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRichMediaTextDialog(final Activity context, final String title, int styleId, String textContent, final String msgId,
            final JSONObject ok, final JSONObject cancel) {
        int[] contentViewIds = { R.layout.rich_media_template_1, R.layout.rich_media_template_2,
                R.layout.rich_media_template_3, R.layout.rich_media_template_4, R.layout.rich_media_template_5,
                R.layout.rich_media_template_6, R.layout.rich_media_template_7, R.layout.rich_media_template_8, };

        if (styleId <= 0 || styleId > contentViewIds.length) {
            return;
        }

        View contentView = View.inflate(context, contentViewIds[styleId - 1], null);

        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        dialog.setContentView(contentView, new android.view.ViewGroup.LayoutParams(DataUtils
                .getCurrentDisplayMetrics().widthPixels, DataUtils.getCurrentDisplayMetrics().heightPixels));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView contentText = (TextView) contentView.findViewById(R.id.content);
        contentText.setText(textContent);
        Button detailButton = (Button) contentView.findViewById(R.id.btn_detail);
        Button closeButton = (Button) contentView.findViewById(R.id.btn_close);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionOk(context, msgId, ok, title);
                dialog.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionCancel(context, msgId, cancel, title);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showNormalTextDialog(final Context context, final String title, String textContent, final String msgId, final JSONObject ok,
            final JSONObject cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(textContent);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doActionOk(context, msgId, ok, title);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doActionCancel(context, msgId, cancel, title);
            }
        });
        builder.create().show();
    }

    private void showHtmlMsg(final Context context, Handler handler, final String msgId, final String title, String summary, String content,
            String action) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        View view = View.inflate(context, R.layout.message_html_dialog, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        ActivityUtils.enableHTML5(context, webView, true);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            JSONObject contents = new JSONObject(content);
            String data = contents.optString("data");
            if (!contents.optBoolean("fullscreen")) {
                params = getDialogParmars(contents);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("http")) {
                        ActivityUtils.startHTML5WebViewWithDetailPage(context, url, whiteList);
                    }
                    return true;
                }
            });
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

            JSONObject actions = new JSONObject(action);
            final JSONObject ok = actions.optJSONObject("ok");
            final JSONObject cancel = actions.optJSONObject("cancel");
            final JSONObject show = actions.optJSONObject("show");

            dialog.setContentView(view, params);

            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doActionOk(context, msgId, ok, title);
                    dialog.dismiss();
                }
            });

            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doActionCancel(context, msgId, cancel, title);
                    dialog.dismiss();
                }
            });

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(title);

            MessageDBUtils.addMessageRecord(msgId);
            MessageDBUtils.updateShowCount(msgId);
            MessageDBUtils.updateLastShowTime(msgId);
            doActionShow(show);

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doActionOk(Context context, final String msgId, final JSONObject ok, String title) {
        if (ok != null) {
            String trackUrl = ok.optString("trackurl");
            String clickUrl = ok.optString("clickurl");
            
            if(MiscUtils.isNotEmpty(clickUrl)) {
                Intent intent = new Intent(context, HTML5WebView.class);
                intent.putExtra("baseURL", clickUrl);
                intent.putExtra("showToolBar", true);
                intent.putExtra("showProgress", true);
                intent.putExtra("showRefreshBtn", false);
                intent.putExtra("showTopPanel", false);
                intent.putExtra("defaultTitle", title);
                intent.putExtra("formJsInjectWhitelist", whiteList);
                context.startActivity(intent);
            } else if (listener != null) {
                listener.onStartMessageActivity(msgId);
            }
            MessageUtils.trackUrl(trackUrl);
            MessageDBUtils.setMessageReaded(msgId);

            if (listener != null) {
                listener.onDismissMessageMark();
            }
        }
    }

    private void doActionShow(JSONObject show) {
        if (show != null) {
            String showUrl = show.optString("trackurl");
            MessageUtils.trackUrl(showUrl);
        }
    }

    private void doActionCancel(Context context, String msgId, final JSONObject cancel, String title) {
        if (cancel != null) {
            String trackUrl = cancel.optString("trackurl");
            String clickUrl = cancel.optString("clickurl");
            
            if(MiscUtils.isNotEmpty(clickUrl)) {
                Intent intent = new Intent(context, HTML5WebView.class);
                intent.putExtra("baseURL", clickUrl);
                intent.putExtra("ProgressDelay", false);
                intent.putExtra("defaultTitle", title);
                intent.putExtra("showToolBar", true);
                intent.putExtra("showProgress", true);
                intent.putExtra("showRefreshBtn", false);
                intent.putExtra("showTopPanel", false);
                context.startActivity(intent);
            }
            
            MessageUtils.trackUrl(trackUrl);
        }
    }

    private ViewGroup.LayoutParams getDialogParmars(JSONObject contents) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            JSONObject size = contents.optJSONObject("size");
            String height = size.optString("height");
            String width = size.optString("width");
            DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();

            if (height.contains("%")) {
                float h = Float.parseFloat(height.split("%")[0]) / 100;
                int phoneHeight = dm.heightPixels;
                params.height = (int) (phoneHeight * h);
            } else if (height.contains("auto")) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (width.contains("%")) {
                float w = Float.parseFloat(width.split("%")[0]) / 100;
                int phoneWidth = dm.widthPixels;
                params.width = (int) (phoneWidth * w);
            } else if (width.contains("auto")) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    private void showRedirectMsg(final Activity context, Handler handler, final String msgId, final String title, String content,
            String action) {
        try {
            JSONObject contentJson = new JSONObject(content);
            String url = contentJson.optString("data");

            Intent intent = new Intent(context, HTML5WebView.class);
            intent.putExtra("change_title", true);
            intent.putExtra("defaultTitle", title);
            intent.putExtra("showProgress", true);
            intent.putExtra("showToolBar", true);
            intent.putExtra("baseURL", url);
            context.startActivity(intent);

            MessageDBUtils.addMessageRecord(msgId);
            MessageDBUtils.updateShowCount(msgId);
            MessageDBUtils.updateLastShowTime(msgId);

            JSONObject actionJson = new JSONObject(action);
            JSONObject ok = actionJson.optJSONObject("ok");
            JSONObject show = actionJson.optJSONObject("show");

            if (ok != null) {
                String trackUrl = ok.optString("trackurl");
                MessageUtils.trackUrl(trackUrl);
            }
            doActionShow(show);
            MessageDBUtils.setMessageReaded(msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showBackgroundMsg(final Activity context, final Handler handler, final String msgId, String title,
            String content, String action) {
        try {
            JSONObject contentJson = new JSONObject(content);
            
            Log.i("info", "content: " + contentJson.toString());
            
            String url = contentJson.optString("data");
            final WebView webView = new WebView(context);
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(final WebView view, String url) {
                    // 10秒后回收
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.destroy();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 10000L);

                    super.onPageFinished(view, url);
                }
            });
            webView.loadUrl(url);

            MessageDBUtils.addMessageRecord(msgId);
            MessageDBUtils.updateShowCount(msgId);
            MessageDBUtils.updateLastShowTime(msgId);

            // 回收webview
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 60000L);

            JSONObject actionJson = new JSONObject(action);
            JSONObject ok = actionJson.optJSONObject("ok");
            JSONObject show = actionJson.optJSONObject("show");
            if (ok != null) {
                String trackUrl = ok.optString("trackurl");
                Log.i("info", "trackUrl: " + trackUrl + "---msgId: " + msgId);
                MessageUtils.trackUrl(trackUrl);
            }
            doActionShow(show);
            MessageDBUtils.setMessageReaded(msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAppletOrZipHtmlMsg(Activity context, Handler handler, final String msgId, String title, String summary,
            String content, String after, final String action, File zipHtmlFile) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        try {
            JSONObject contents = new JSONObject(content);
            String data = contents.optString("data");

            String loadUrl = contents.optString("appurl");

            boolean fullScreen = contents.optBoolean("fullscreen");

            if (!fullScreen) {
                params = getDialogParmars(contents);
            }

            if (zipHtmlFile != null) {
                Log.i("info", "show file: " + zipHtmlFile.getAbsolutePath() + "---" + zipHtmlFile.exists());
            }
            
            if (zipHtmlFile != null && zipHtmlFile.exists()) {
                loadUrl = Uri.fromFile(zipHtmlFile).toString();
            }

            final WebView webView = generateNoticeWebView(context, handler, data, after, title, loadUrl, dialog);

            StringBuilder url = new StringBuilder(loadUrl);

            CallalinUrl.buildJsonUrl(context, url, "4.3", false, null);
            dialog.setContentView(webView, new ViewGroup.LayoutParams(params.width, params.height));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    webView.destroy();
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    MessageDBUtils.addMessageRecord(msgId);
                    MessageDBUtils.updateShowCount(msgId);
                    MessageDBUtils.updateLastShowTime(msgId);

                    try {
                        JSONObject actionJson = new JSONObject(action);
                        JSONObject ok = actionJson.optJSONObject("ok");
                        JSONObject show = actionJson.optJSONObject("show");
                        if (ok != null) {
                            String trackUrl = ok.optString("trackurl");
                            Log.i("info", "trackUrl: " + trackUrl);
                            MessageUtils.trackUrl(trackUrl);
                        }
                        doActionShow(show);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
            webView.loadUrl(url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------供html页面js调用start---------------------//

    /**
     * 获取版本号
     */
    public String getVersion() {
        return "4.2";
    }

    // ----------------------供html页面js调用end-----------------------//

    private WebView generateNoticeWebView(final Activity context, final Handler handler, String messageData,
            String after, final String title, final String loadUrl, final Dialog dialog) {
        final WebView webView = (WebView) View.inflate(context, R.layout.message_webview, null);

        webView.addJavascriptInterface(this, "mcwebcore");
        
        webView.setBackgroundColor(0);
        
        final boolean[] isWebviewShowed = new boolean[1];

        MiscUtils.getSharepreferenceValue(SHARE_NAME, MessageUtils.removeUrlFragment(loadUrl), true);

        ActivityUtils.enableHTML5(context, webView, true);

        final JSONArray[] afterArray = new JSONArray[1];
        try {
            if (MiscUtils.isNotEmpty(after)) {
                afterArray[0] = new JSONArray(after);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        webView.setWebChromeClient(MessageUtils.createMessageWebChromeClient(context, dialog, null, handler, isWebviewShowed,
                SHARE_NAME, MessageUtils.removeUrlFragment(loadUrl), whiteList));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("info", "s:-----" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                Log.i("info", "f:-----" + url);
                super.onPageFinished(view, url);

                try {
                    if (afterArray[0] != null) {
                        for (int i = 0; i < afterArray[0].length(); i++) {
                            JSONObject json = afterArray[0].optJSONObject(i);
                            if (json != null) {
                                String loadurl = json.optString("url");
                                String script = json.optString("script");
                                String onload = json.optString("onload");

                                if (url.contains(loadurl) || url.matches(loadurl)) {
                                    if (script.startsWith("javascript")) {
                                        view.loadUrl(script);
                                    }

                                    if ("show".equals(onload)) {
                                        Log.i("info", "after show url: " + url + "---loadurl: " + loadurl + "----" + onload);
                                        dialog.show();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ActivityUtils.injectWebview(webView, whiteList, loadUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean defaultWebView = true;
                Log.i("info", "should:-----" + url + "title--" + title + "-isWebviewShowed--" + isWebviewShowed[0]);

                if (url.startsWith("callalin")) {
                    CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                    data.activity = context;
                    data.bottomWebView = view;
                    data.formInjectWhiteList = whiteList;
                    data.handler = handler;
                    data.callalinUri = Uri.parse(url);
                    data.openNewWindow = false;
                    CallalinProtocolUtils.handleCallalinUri(data);
                } else if (url.startsWith("tel")) {
                    String tel = url.split(":", 2)[1];
                    if (MiscUtils.isNotEmpty(tel) && MiscUtils.isCellphone(tel)) {
                        CallPhoneManager.getInstance().callPhone(tel, "tel");
                    }
                } else if (url.startsWith("http")) {
                    if (isWebviewShowed[0]) {
                        dialog.dismiss();
                        ActivityUtils.startHTML5WebViewWithDetailPage(context, url, whiteList);
                    } else {
                        defaultWebView = super.shouldOverrideUrlLoading(webView, url);
                    }
                }
                return defaultWebView;
            }
        });
        return webView;
    }

    public interface MessageListener {
        
        void onShowMessageMark();
        
        void onDismissMessageMark();
        
        void onReceiveNotificationMsg(String msgId, String msgType, String title, String summary, String content, String action);
        
        void onStartMessageActivity(String msgId);
    }
}
