/*
 * Checks a remote endpoint for a newer app version and shows an update prompt. checkUpdate runs
 * the check on a new thread, either behind a non-cancelable progress dialog with result toasts or
 * silently. The worker first reuses a forced-update payload saved under the current app version
 * and otherwise asks the server. It parses the JSON into UpdateInfo, saves forced payloads, and
 * posts the prompt dialog through the caller's Handler. Dialog actions send tracking GETs on their
 * own threads, open the configured URLs, and kill the process when the update is forced.
 */
package cn.callalin.android.common.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.InfoUtils;
import cn.callalin.android.common.utils.MiscUtils;

import org.json.JSONObject;

public class UpdateCenter {

    /**
     * Mutable holder filled by getUpdateInfoFromJson; the four action fields come from the nested
     * "action.ok" and "action.cancel" objects of the update JSON.
     */
    public static class UpdateInfo {
        /**
         * 版本
         */
        public String version;

        /**
         * title标题
         */
        public String title;

        /**
         * 描述信息
         */
        public String message;

        /**
         * 是否强制升级
         */
        public boolean forceUpdate;

        /**
         * 已检查过升级
         */
        public boolean checkedUpdate;

        /**
         * 文件大小
         */
        public String fileSize;

        /**
         * 动作，确定方式
         */
        /**
         * trackurl 点击后的跟踪url
         */
        public String actionOkTrackUrl;

        /**
         * 升级url
         */
        public String actionOkClickUrl;

        /**
         * 动作，取消方式
         */
        /**
         * 点击取消后的跟踪url
         */
        public String actionCancelTrackUrl;

        /**
         * 点击取消后的跳转url
         */
        public String actionCancelClickUrl;
    }

    private static UpdateCenter instance;

    private static final String CHECK_URL = "https://update.example/update/check?format=json";
    /**
     * Name of the preference store in which forced-update JSON is kept, keyed by the installed
     * app's version name.
     */
    private static final String ShareName = "UpdateCenterShareName";

    private UpdateCenter() {
    }

    public static UpdateCenter getInstance() {
        if (instance == null) {
            instance = new UpdateCenter();
        }
        return instance;
    }

    /**
     * 检查更新
     */
    public void checkUpdate(final Activity context, final Handler handler,
                            boolean foreground, final boolean use360Update) {
        // The foreground flag decides whether the user sees a wait dialog and the "up to date" or
        // "failed" toasts; both paths check on a worker thread.
        if (foreground) {
            doCheckUpdateForeground(context, handler, use360Update);
        } else {
            doCheckUpdateBackground(context, handler, use360Update);
        }
    }

    /**
     * 前台检查更新，带等待窗口
     */
    private void doCheckUpdateForeground(final Activity context, final Handler handler, final boolean use360Update) {
        // The dialog is non-cancelable, so the user waits until the worker dismisses it in its
        // finally block.
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle("请等待");
        pd.setMessage("正在检查更新，请稍侯...");
        pd.setCancelable(false);
        pd.show();
        new Thread() {
            public void run() {
                checkUpdate(context, handler, true, use360Update, pd);
            }
        }.start();
    }

    /**
     * 后台检查更新，不带等待窗口信息
     */
    private void doCheckUpdateBackground(final Activity context, final Handler handler, final boolean use360Update) {
        new Thread() {
            public void run() {
                checkUpdate(context, handler, false, use360Update, null);
            }
        }.start();
    }

    /**
     * Runs on a worker thread: it picks a saved forced payload or a fresh server response, parses
     * it, saves forced payloads, and hands the result to the UI. The progress dialog, if any, is
     * dismissed on every exit path.
     */
    private void checkUpdate(Activity context, Handler handler,
                             boolean foreground, final boolean use360Update,
                             ProgressDialog pd) {
        try {
            // 检查强制更新
            String updateResult = checkForceUpdate();
            // A saved forced payload for this exact version skips the network. Once an update has
            // been marked forced, every later check on the same version shows the prompt again
            // without asking the server.
            if (MiscUtils.isEmpty(updateResult)) {
                updateResult = doCheckUpdate();
                Log.i("info", "updateResult: " + updateResult);
            }
            // An empty result means that nothing was saved and the server did not report success;
            // only a foreground check tells the user the app is current.
            if (MiscUtils.isEmpty(updateResult)) {
                if (foreground) {
                    MiscUtils.showMessageToast(context, "当前版本已经是最新版！");
                }
                return;
            }
            final UpdateInfo info = getUpdateInfoFromJson(updateResult);
            // Only forced payloads are saved. For example, data received while running version
            // name "2.1.0" is stored under key "2.1.0", so after the app moves to a new version
            // name the old payload is no longer found.
            if (info.forceUpdate) {
                // 强制更新
                saveForceUpdate(updateResult);
            }
            // 360检查更新
            if (!use360Update) {
                // When use360Update is true, no dialog is shown from here. Otherwise the message
                // dialog is posted with its flag false, so its OK button goes straight to
                // actionOkClickUrl.
                handleUpdateInfo(context, handler, info, false);
            }
        } catch (Exception e) {
            // Network, JSON or parsing errors all end here, and only a foreground check shows a
            // toast.
            if (foreground) {
                MiscUtils.showMessageToast(context, "检查更新失败，请稍后再试！");
            }
            e.printStackTrace();
        } finally {
            // The finally block dismisses the wait dialog on success, on the early "up to date"
            // return and after errors.
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * 执行检查，发送请求
     *
     * @return JSON更新描述字符串
     */
    private String doCheckUpdate() throws Exception {
        StringBuilder url = new StringBuilder(CHECK_URL);
        CallalinUrl.buildJsonUrl(url, "4.3", true, null);
        final String response = HttpUtils.httpGet(url.toString());
        final JSONObject json = new JSONObject(response);
        // Only the "data" object of a successful response is returned, re-serialized, so the same
        // string can be saved and parsed again later. A response without success true yields "",
        // which the caller treats as no update.
        if (json.optBoolean("success")) {
            JSONObject data = json.optJSONObject("data");
            return data.toString();
        }
        return "";
    }

    /**
     * 保存强制更新数据到SharedPreference
     */
    private void saveForceUpdate(String updateJsonData) {
        // Keying by version name limits saved forced data to the version that is currently
        // installed.
        String appVersion = InfoUtils.getVersionName();
        MiscUtils.setSharedPreferenceValue(ShareName, appVersion, updateJsonData);
    }

    /**
     * 检查强制更新
     */
    private String checkForceUpdate() {
        String appVersion = InfoUtils.getVersionName();
        return MiscUtils.getSharepreferenceValue(ShareName, appVersion, "");
    }

    private void handleUpdateInfo(final Activity context, final Handler handler, final UpdateInfo info, final boolean use360Update) {
        // The worker thread calls this, so posting to the Handler moves dialog creation to the
        // Handler's thread.
        handler.post(new Runnable() {
            public void run() {
                showMessageDialog(context, info, use360Update);
            }
        });
    }

    private void showMessageDialog(final Activity context, final UpdateInfo info, final boolean use360Update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(info.title);
        builder.setMessage(info.message);
        // With the dialog non-cancelable, the back key cannot dismiss it, and the user must choose
        // OK or Cancel.
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With the flag set, OK opens a second dialog that offers the update choices
                // instead of opening the URL itself.
                if (use360Update) {
                    showImageDialog(context, info, use360Update);
                } else {
                    trackUrl(info.actionOkTrackUrl);
                    MiscUtils.goToSite(context, info.actionOkClickUrl);
                    // For a forced update the process is killed right after the update URL is
                    // opened, so the current version cannot keep running.
                    if (info.forceUpdate) {
                        finishApplication(context);
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackUrl(info.actionCancelTrackUrl);
                if (info.forceUpdate) {
                    // 强制更新取消按下后退出软件
                    finishApplication(context);
                } else if (MiscUtils.isNotEmpty(info.actionCancelClickUrl)) {
                    MiscUtils.goToSite(context, info.actionCancelClickUrl);
                }
            }
        });
        // Skips showing the dialog when the activity is already finishing, so no window is added
        // for an activity that is going away.
        if (!context.isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showImageDialog(final Activity context, final UpdateInfo info, final boolean use360Update) {
        final Dialog dialog = new Dialog(context, R.style.dialog);

        // A forced update lets neither the back key nor an outside touch cancel the dialog; an
        // optional one allows back but not outside touches.
        if (info.forceUpdate) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        }

        View contentView = View.inflate(context, R.layout.update_image_dialog, null);
        // The content is 250dp wide, converted to pixels, and as tall as the dialog window allows.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(MiscUtils.getPxByDip(250), ViewGroup.LayoutParams.MATCH_PARENT));
        // 设置App Icon
        ImageView imageView = (ImageView) contentView.findViewById(R.id.image_official_icon);
        Drawable drawable = getAppIcon(context);
        // If the icon lookup failed, the image view keeps whatever its layout defines.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
        // 设置app名称
        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(InfoUtils.getAppName());
        // 设置官方更新事件
        View officialview = contentView.findViewById(R.id.panel_official);
        officialview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackUrl(info.actionOkTrackUrl);
                MiscUtils.goToSite(context, info.actionOkClickUrl);
                dialog.dismiss();
                if (info.forceUpdate) {
                    finishApplication(context);
                }
            }
        });
        // 设置360更新事件
        contentView.findViewById(R.id.panel_360_party).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This panel only sends the OK tracking request and dismisses the dialog, opening
                // no URL; a forced update still ends the process.
                trackUrl(info.actionOkTrackUrl);
                dialog.dismiss();
                if (info.forceUpdate) {
                    finishApplication(context);
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back counts, so one press sends one tracking request.
                // Returning false keeps the default back handling, which cancels the dialog only
                // when it is cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    trackUrl(info.actionCancelTrackUrl);
                    if (info.forceUpdate) {
                        finishApplication(context);
                    }
                }
                return false;
            }
        });
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 取得当前App Icon
     */
    private Drawable getAppIcon(Context context) {
        Drawable drawable = null;
        try {
            // A failed package lookup is printed and leaves the result null.
            drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * 结束程序
     */
    private void finishApplication(Activity activity) {
        // Ends the whole process at once, without finishing any activity.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * 发送点击次数
     */
    private void trackUrl(final String trackurl) {
        // Each tracking request gets its own thread, so click handlers never wait on the network;
        // an empty URL is skipped and failures are only printed.
        new Thread() {
            public void run() {
                try {
                    if (MiscUtils.isNotEmpty(trackurl)) {
                        String result = HttpUtils.httpGet(trackurl);
                        Log.i("info", "trackurl: " + result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 从json生成升级信息对象
     */
    private UpdateInfo getUpdateInfoFromJson(String jsonData) {
        try {
            final UpdateInfo updateInfo = new UpdateInfo();
            JSONObject json = new JSONObject(jsonData);
            // optJSONObject returns null for a missing key, so a payload without "action", "ok" or
            // "cancel" throws below, and this method then returns null.
            JSONObject action = json.optJSONObject("action");
            JSONObject ok = action.optJSONObject("ok");
            JSONObject cancel = action.optJSONObject("cancel");
            updateInfo.version = json.optString("version");
            updateInfo.title = json.optString("title");
            updateInfo.message = json.optString("message");
            // optBoolean is false when "forceupdate" is missing; the string "true" also counts as
            // true.
            updateInfo.forceUpdate = json.optBoolean("forceupdate"); // 是否强制更新
            updateInfo.fileSize = json.optString("filesize");
            updateInfo.actionOkTrackUrl = ok.optString("trackurl");
            updateInfo.actionOkClickUrl = ok.optString("clickurl");
            updateInfo.actionCancelTrackUrl = cancel.optString("trackurl");
            updateInfo.actionCancelClickUrl = cancel.optString("clickurl");
            return updateInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
