/*
 * Turns URIs sent from web content into native actions, choosing the action by the URI path (or,
 * for storage, by its authority). The actions are showing and hiding web views, opening pages in
 * an HTML5WebView activity, showing alerts, dialogs, toasts and a phone picker, saving values to
 * shared preferences and broadcasting share requests. Callers fill a CallalinProtocolData holder
 * with the URI, activity, handler and views, then call handleCallalinUri, which returns the
 * "callback" query parameter for the caller to use. Most UI work is posted to the holder's
 * handler, and dialog buttons can feed a further URI back into handleCallalinUri, so one dispatch
 * can chain into another.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.ui.RotateAnimation;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CallalinProtocolUtils {
    /**
     * Only one branch of the else-if chain runs, and every exit, early ones included, returns
     * callbackScript. That value is null when the URI has no "callback" parameter, and it is
     * returned unchanged for an unknown path. Only the hostinfo branch rewrites it.
     */
    public static String handleCallalinUri(final CallalinProtocolData data) {
        boolean openNewWindow;
        String path = data.callalinUri.getPath();
        String callbackScript = data.callalinUri.getQueryParameter("callback");

        // Tested before the storage authority, so a storage URI whose path is "/hostinfo" is
        // handled here instead.
        if ("/hostinfo".equals(path)) { // 获取应用信息
            try {
                String name = data.callalinUri.getQueryParameter("name");
                // Only the "callalin.version" name with a non-empty callback is answered. The
                // version object is put as JSON text under "value", so "cb($context)" becomes
                // "cb({"value":"{\"callalin.version\":…}"})", with the inner JSON escaped as a
                // string.
                if ("callalin.version".equals(name) && MiscUtils.isNotEmpty(callbackScript)) {
                    JSONObject jsonInfo = new JSONObject();
                    jsonInfo.put(name, 4.0);

                    JSONObject jsonContext = new JSONObject();
                    jsonContext.put("value", jsonInfo.toString());

                    callbackScript = callbackScript.replace("$context", jsonContext.toString());
                }
            } catch (Exception e) {
                // The replace is the last step, so a JSON failure leaves callbackScript exactly as
                // it came from the URI.
                e.printStackTrace();
            }
        }

        // 存储
        else if ("approot.storage".equals(data.callalinUri.getAuthority())) {
            if ("/set".equals(path)) {
                String key = data.callalinUri.getQueryParameter("key");
                String val = data.callalinUri.getQueryParameter("value");
                // Null key or value are passed on as they are. getStorageValue reads back from the
                // same STORAGE_SHARE_NAME file.
                MiscUtils.setSharedPreferenceValue(STORAGE_SHARE_NAME, key, val);
            }
        }

        // 显示页面
        else if ("/show".equals(path)) {// show
            // The toolbar parameter is read, but its value is not used.
            data.callalinUri.getQueryParameter("toolbar");

            String timeoutStr = data.callalinUri.getQueryParameter("timeout");
            // MiscUtils.parseInt gets 0 as its fallback, and a time of 0 makes show leave the
            // bottom view up with no automatic hide.
            int time = MiscUtils.parseInt(timeoutStr, 0);
            show(data, time);
        }
        // 打开新页面
        else if ("/open".equals(path)) {// 打开新的页面
            openNewWindow = data.openNewWindow;
            String url = data.callalinUri.getQueryParameter("url");
            String target = data.callalinUri.getQueryParameter("target"); // 值可能为_blank
            // Without the holder's openNewWindow flag or target "_blank", "/open" does nothing.
            if (openNewWindow || (target != null && "_blank".equals(target))) {
                String title = data.callalinUri.getQueryParameter("title");
                data.callalinUri.getQueryParameter("close"); // 不处理
                String offline = data.callalinUri.getQueryParameter("offline");
                // The offline file name is always prefixed with the asset folder. A missing
                // parameter appends the text "null", and defaultURL is set only if that asset path
                // actually opens.
                offline = "file:///android_asset/data/" + offline;
                Intent intent = new Intent(data.activity, HTML5WebView.class);
                intent.putExtra("baseURL", url);
                intent.putExtra("defaultTitle", title);
                intent.putExtra("change_title", true);
                intent.putExtra("showToolBar", true);
                intent.putExtra("showProgress", true);
                intent.putExtra("showTopPanel", false);
                intent.putExtra("showRefreshBtn", false);
                // The caller's form-injection whitelist is passed on, so the new page gets the
                // same list.
                intent.putExtra("formJsInjectWhitelist", data.formInjectWhiteList);

                boolean isExist = checkAssetsFileExists(data.activity, offline);
                if (isExist) {
                    intent.putExtra("defaultURL", offline);// 离线url
                }

                data.activity.startActivity(intent);
            }

        }
        // 关闭底部窗口
        else if ("/close".equals(path)) {// 关闭页面
            // Posted through data.handler like the other view changes, so the view is touched on
            // the handler's thread.
            data.handler.post(new Runnable() {

                @Override
                public void run() {
                    data.bottomWebView.setVisibility(View.GONE);

                }
            });
        }
        // 注销应用
        else if ("/destory".equals(path)) {//
            data.activity.finish();
        }

        // 配置
        else if ("/setting".equals(path)) {

        }
        // 在线模式
        else if ("/changemode".equals(path)) {
            String mode = data.callalinUri.getQueryParameter("mode");
            // A null offLine means the caller does not track the mode. The branch then returns
            // before changing or saving anything.
            if (data.offLine == null) {
                return callbackScript;
            }
            // An unknown or missing mode leaves offLine as it was, but that value is still saved
            // below. The updated offLine stays in the holder for the caller to read after the
            // call.
            if ("online".equals(mode)) {
                if (data.offLine) {
                    data.offLine = false;
                }
            } else if ("offline".equals(mode)) {
                if (!data.offLine) {
                    data.offLine = true;
                }
            }

            if (data.onlineShareKey != null && data.saveShareName != null) {
                // Saved as a primitive boolean, where true means offline.
                MiscUtils.setSharedPreferenceValue(data.saveShareName, data.onlineShareKey, data.offLine.booleanValue());
            }
        }

        // 重网络
        else if ("/networkmode".equals(path)) {
            String mode = data.callalinUri.getQueryParameter("mode");
            boolean isNetworkFirst;
            // Any mode other than "networkfirst", a missing one included, saves false.
            if ("networkfirst".equals(mode)) {
                isNetworkFirst = true;
            } else {
                isNetworkFirst = false;
            }
            if (data.netWorkFirstKey != null && data.saveShareName != null) {
                MiscUtils.setSharedPreferenceValue(data.saveShareName, data.netWorkFirstKey, isNetworkFirst);
            }
        }

        // 调用拨号
        else if ("/callphone".equals(path)) {

            final String title = data.callalinUri.getQueryParameter("title");
            final String actionUrl = data.callalinUri.getQueryParameter("event");
            // getQueryParameters returns every value of the key in URI order, so label i pairs
            // with phone i in showCallPhone.
            final List<String> labels = data.callalinUri.getQueryParameters("label");
            final List<String> phones = data.callalinUri.getQueryParameters("phone");

            // Checked before posting, so no dialog is built for an activity that is closing.
            if (data.activity.isFinishing()) {
                return callbackScript;
            }

            data.handler.post(new Runnable() {

                @Override
                public void run() {
                    showCallPhone(data.activity, title, actionUrl, labels, phones);
                }
            });
        }
        // 调用Alert
        else if ("/alert".equals(path)) {

            final String msg = data.callalinUri.getQueryParameter("message");
            final String title = data.callalinUri.getQueryParameter("title");
            // callbackScript is reassigned in the hostinfo branch, so it is not effectively final.
            // A final copy is needed for the Runnable to capture it.
            final String callbackUrl = callbackScript;

            if (data.activity.isFinishing()) {
                return callbackScript;
            }

            data.handler.post(new Runnable() {

                @Override
                public void run() {
                    CallalinProtocolUtils.showMyDialog(data.activity, msg, title, callbackUrl, data.bottomWebView);
                }
            });
        }
        // 调用Toast
        else if ("/toast".equals(path)) {
            // 调用toast
            final String msg = data.callalinUri.getQueryParameter("message");
            if (data.activity.isFinishing()) {
                return callbackScript;
            }

            data.handler.post(new Runnable() {

                @Override
                public void run() {
                    MiscUtils.showMessageToast(data.activity, msg);
                }
            });
        }
        // 调用Dialog，要响应action与cancel的动作
        else if ("/dialog".equals(path)) {
            final String msg = data.callalinUri.getQueryParameter("message");
            final String action = data.callalinUri.getQueryParameter("action");
            // action and cancel may be URIs of this scheme or "http:" URLs. The dialog acts on
            // them when its buttons are pressed.
            final String cancel = data.callalinUri.getQueryParameter("cancel");
            final String title = data.callalinUri.getQueryParameter("title");
            final String cbUrl = callbackScript;

            if (data.activity.isFinishing()) {
                return callbackScript;
            }

            data.handler.post(new Runnable() {

                @Override
                public void run() {
                    CallalinProtocolUtils.showMyDialog(data.activity, data.handler, title, msg, data.openNewWindow, action, cancel, cbUrl,
                            data.bottomWebView, data.animStyle);
                }
            });
        }
 // 拨号
     else  if("/dialphone".equals(path)){
           final  String actionUrl = data.callalinUri.getQueryParameter("event");
           final  String phone = data.callalinUri.getQueryParameter("phone");


           // Dials at once on the calling thread, with no handler post, no finishing check and no
           // picker dialog. A missing phone parameter reaches callPhone as null.
           CallPhoneManager.getInstance().callPhone(phone,actionUrl);
       }
        // 返回
        else if ("/goback".equals(path)) {// 关闭页面
            data.activity.finish();
        } else if ("/toolbar".equals(path)) {
            if (data.toolBar != null) {
                // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or
                // other value hides the toolbar.
                boolean enable = Boolean.parseBoolean(data.callalinUri.getQueryParameter("enable"));
                if (enable) {
                    data.toolBar.setVisibility(View.VISIBLE);
                } else {
                    data.toolBar.setVisibility(View.GONE);
                }
            }
        }

        // 分享
        else if ("/share".equals(path)) {

            String msg = data.callalinUri.getQueryParameter("message");
            String website = data.callalinUri.getQueryParameter("website");
            // Unknown or empty website names map to "", and the broadcast is still sent.
            String shareTye = getShareType(website);

            Intent intent = new Intent(SHARE_ACTION);
            intent.putExtra(SHARE_MESSAGE, msg);
            intent.putExtra(SHARE_TYPE, shareTye);
            // Sent as an ordered broadcast with no required permission. Receivers read the message
            // and type under the SHARE_MESSAGE and SHARE_TYPE keys.
            data.activity.sendOrderedBroadcast(intent, null);
        }
        return callbackScript;
    }

    /**
     * Mutable holder passed into handleCallalinUri. Each branch reads only the fields it needs, so
     * fields a branch does not touch may stay null.
     */
    public static class CallalinProtocolData {

        public WebView upWebView;
        public Activity activity;
        public Handler handler;
        public int animStyle;
        public WebView bottomWebView;
        public HashMap<String, Integer> stateMap;
        public Uri callalinUri;
        /**
         * Boxed on purpose: null turns off "/changemode", and true or false is the current mode,
         * updated in place.
         */
        public Boolean offLine;
        public ViewGroup viewGroup;
        public String onlineShareKey;
        public String netWorkFirstKey;
        public View toolBar;
        public String saveShareName;
        /**
         * When true, "/open" always starts a new HTML5WebView activity, whatever the target
         * parameter says.
         */
        public boolean openNewWindow;
        public boolean openWindowWithAnim;
        public ArrayList<String> formInjectWhiteList;
    }

    /**
     * Intent action and extra keys for the share broadcast, so receivers must use the same
     * strings.
     */
    public static final String SHARE_MESSAGE = "share_protocol_message";
    public static final String SHARE_ACTION = "share_protocol_action";
    public static final String SHARE_TYPE = "share_protocol_type";

    // websit类型
    public static final String SHARE_NAME_SINA = "share_protocol_sina";
    public static final String SHARE_NAME_WEIXIN = "share_protocol_weixin";
    public static final String SHARE_NAME_WEIXIN_FRIEND = "share_protocol_weixin_friend";
    public static final String SHARE_NAME_QZONE = "share_protocol_qzone";
    public static final String SHARE_NAME_QQFRIEND = "share_protocol_qqFirend";
    public static final String SHARE_NAME_QQWEIBO = "share_protocol_qqFirend";

    /**
     * Maps a website name from the URI to a share type constant, for example "qq-space" to
     * SHARE_NAME_QZONE. Null, empty or unlisted names return "".
     */
    private static String getShareType(String website) {
        String shareName = "";
        if (MiscUtils.isNotEmpty(website)) {

            if ("weixin-friend".equals(website)) { // 微信好友
                shareName = CallalinProtocolUtils.SHARE_NAME_WEIXIN;
            } else if ("weixin-quan".equals(website)) { // 朋友圈
                shareName = CallalinProtocolUtils.SHARE_NAME_WEIXIN_FRIEND;
            } else if ("sina-weibo".equals(website)) { // 新浪微薄
                shareName = CallalinProtocolUtils.SHARE_NAME_SINA;
            } else if ("tenc-weibo".equals(website)) { // 腾讯微薄
                shareName = CallalinProtocolUtils.SHARE_NAME_QQFRIEND;
            } else if ("qq-friend".equals(website)) { // QQ好友
                shareName = CallalinProtocolUtils.SHARE_NAME_QQFRIEND;
            } else if ("qq-space".equals(website)) { // QQ空间
                shareName = CallalinProtocolUtils.SHARE_NAME_QZONE;
            }
        }

        return shareName;
    }

    /**
     * Preference file shared by the "/set" storage branch and getStorageValue.
     */
    public final static String STORAGE_SHARE_NAME = "callalin_storage_share_name";

    /**
     * An empty or null key returns "" without a lookup. A key that was never stored also returns
     * "", through the default argument.
     */
    public static String getStorageValue(String key) {
        String value = "";
        if (MiscUtils.isNotEmpty(key)) {
            value = MiscUtils.getSharepreferenceValue(STORAGE_SHARE_NAME, key, "");
        }
        return value;
    }

    /**
     * Alert with a single button. It is not cancelable, so pressing the button is the only way to
     * close it, and that then runs the callback on the given web view through loadJavascript.
     */
    private static void showMyDialog(Context context, String msg, String title, final String callbackUrl, final WebView webView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadJavascript(webView, callbackUrl);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Compared against data.animStyle in showBottomWebView. Any other non-zero value, with a
     * viewGroup present, leaves the views unchanged.
     */
    public static final int ANIM_NONE = 0;
    public static final int ANIM_STYLE_ROTATE = 1000;
    public static final int ANIM_LEFT_OUT_RIGHT_IN = 1500;

    /**
     * Confirm runs action, cancel runs cancel, and each then runs callbackUrl. A string starting
     * with "callalin" is dispatched again through handleCallalinUri. One starting with "http:" is
     * loaded into the bottom web view. Anything else, "https:" included, is skipped.
     */
    private static void showMyDialog(final Activity context, final Handler handler, String title, String message, final boolean openNewWindow,
            final String action, final String cancel, final String callbackUrl, final WebView webView, final int animStyle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MiscUtils.isNotEmpty(action) && action.startsWith("callalin")) {
                    // The nested holder carries only the activity, handler, bottom web view,
                    // openNewWindow and animStyle. A chained "/changemode" therefore returns at
                    // once because offLine is null, and a chained "/toolbar" does nothing.
                    CallalinProtocolData data = new CallalinProtocolData();
                    data.callalinUri = Uri.parse(action);
                    data.activity = context;
                    data.bottomWebView = webView;
                    data.handler = handler;
                    data.openNewWindow = openNewWindow;
                    data.animStyle = animStyle;
                    // The nested call's returned callback is ignored. Only this dialog's own
                    // callbackUrl is run afterwards.
                    CallalinProtocolUtils.handleCallalinUri(data);
                } else if (MiscUtils.isNotEmpty(action) && action.startsWith("http:")) {
                    webView.loadUrl(action);
                }
                loadJavascript(webView, callbackUrl);
            }
        });

        // Mirrors the confirm button, so cancel follows the same prefix rules and also runs
        // callbackUrl.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MiscUtils.isNotEmpty(cancel) && cancel.startsWith("callalin")) {

                    CallalinProtocolData data = new CallalinProtocolData();
                    data.callalinUri = Uri.parse(cancel);
                    data.activity = context;
                    data.bottomWebView = webView;
                    data.handler = handler;
                    data.openNewWindow = openNewWindow;
                    data.animStyle = animStyle;
                    CallalinProtocolUtils.handleCallalinUri(data);
                } else if (MiscUtils.isNotEmpty(cancel) && cancel.startsWith("http:")) {
                    webView.loadUrl(cancel);
                }
                loadJavascript(webView, callbackUrl);
            }

        });

        Dialog dialog = builder.create();
        // Not cancelable, so the back key cannot close it without running an action.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Builds one button for each label and phone pair, with the count set by the shorter list.
     * Three labels and two phones give two buttons. With no pairs it shows a toast instead of the
     * dialog.
     */
    private static void showCallPhone(Context context, String title, final String event,

    final List<String> labels, final List<String> phones) {

        List<DataUtils.Pair<String, String>> pairList = new ArrayList<DataUtils.Pair<String, String>>();

        for (int i = 0; i < labels.size() && i < phones.size(); i++) {
            String label = labels.get(i);
            String phone = phones.get(i);
            final DataUtils.Pair<String, String> pair = new DataUtils.Pair<String, String>(label, phone);
            pairList.add(pair);
        }

        if (!MiscUtils.isEmpty(pairList)) {

            final Dialog dialog = new Dialog(context, R.style.dialog);
            View view = View.inflate(context, R.layout.call_phone_dialog, null);
            dialog.setContentView(view);

            LinearLayout main = (LinearLayout) view.findViewById(R.id.call_phone_main);

            for (final DataUtils.Pair<String, String> pair : pairList) {
                View greenBtnView = View.inflate(context, R.layout.green_button, null);
                TextView tv1 = (TextView) greenBtnView.findViewById(R.id.daijia_dialog_driver);
                TextView tv2 = (TextView) greenBtnView.findViewById(R.id.daijia_dialog_tv);
                tv1.setText(pair.left);
                tv2.setText(pair.right);
                greenBtnView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hyphens are removed before dialing, so "010-1234" is dialed as
                        // "0101234". The dialog closes after the call request.
                        CallPhoneManager.getInstance().callPhone(pair.right.replace("-", ""), event);
                        dialog.dismiss();
                    }
                });
                main.addView(greenBtnView);
            }

            Button cancelBtn = new Button(context);
            // Sizes are given in dip and turned into pixels, so the cancel button is 240 by 40 dip
            // with a 20 dip top margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MiscUtils.getPxByDip(240), MiscUtils.getPxByDip(40));
            params.topMargin = MiscUtils.getPxByDip(20);
            cancelBtn.setLayoutParams(params);
            cancelBtn.setBackgroundResource(R.drawable.white_btn);
            cancelBtn.setTextColor(0xff8e8e8e);
            cancelBtn.setText("取消");
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the text size here is the pixel value
            // already converted from 20 dip.
            cancelBtn.setTextSize(0, MiscUtils.getPxByDip(20));
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            main.addView(cancelBtn);

            dialog.show();
        } else {
            Toast.makeText(context, "当前电话为空！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Does nothing for a null view or an empty script. Otherwise the string is handed to loadUrl
     * as given.
     */
    private static void loadJavascript(WebView webView, String javaScript) {
        if (webView != null && MiscUtils.isNotEmpty(javaScript)) {
            webView.loadUrl(javaScript);
        }
    }

    private static boolean checkAssetsFileExists(Context context, String offline) {
        boolean isExist = false;
        AssetManager assetManager = context.getAssets();
        try {

            InputStream is = assetManager.open(offline.replace("file:///android_asset/", ""));
            if (is != null) {
                isExist = true;
                is.close();
            }
        } catch (Exception e) {
        }
        return isExist;
    }

    static void showBottomWebView(final CallalinProtocolData data) {
        // With no container or ANIM_NONE, the views are swapped at once: the bottom view is shown
        // and the upper one is hidden.
        if (data.viewGroup == null || data.animStyle == ANIM_NONE) {

            if(data.bottomWebView!=null)
                 data.bottomWebView.setVisibility(View.VISIBLE);
            if (data.upWebView != null) {
                data.upWebView.setVisibility(View.GONE);
            }
            boolean visiable = data.bottomWebView.getVisibility() == View.VISIBLE ? true : false;
            // Logs the bottom view's visibility after the swap.
            Log.i("info", "visiable2: " + visiable);

        } else {
            if (data.animStyle == ANIM_STYLE_ROTATE) {
                // Integer division runs before the float conversion, so a 1080 by 1921 container
                // rotates about (540, 960).
                final float centerX = data.viewGroup.getWidth() / 2;
                final float centerY = data.viewGroup.getHeight() / 2;
                RotateAnimation rotateAnimation = new RotateAnimation(centerX, centerY, true);
                rotateAnimation.setInterpolatedTimeListener(new RotateAnimation.InterpolatedTimeListener() {

                    private boolean startedAnimation;

                    @Override
                    public void interpolatedTime(float interpolatedTime) {
                        // Swaps the views on the first frame past the halfway point. The
                        // startedAnimation flag makes sure the swap happens only once, even though
                        // this is called on every frame.
                        if (interpolatedTime > 0.5 && !startedAnimation) {
                            Log.i("info", "start anim~~");
                            startedAnimation = true;
                            data.upWebView.setVisibility(View.GONE);
                            data.bottomWebView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                data.viewGroup.startAnimation(rotateAnimation); // 开始执行动画
            } else if (data.animStyle == ANIM_LEFT_OUT_RIGHT_IN) {
                // The bottom view is shown before both animations start, so both panels are
                // visible while sliding. The upper view is hidden only when its exit animation
                // ends.
                data.bottomWebView.setVisibility(View.VISIBLE);

                Animation left = AnimationUtils.loadAnimation(data.activity, R.anim.left_panel_out);
                left.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        data.upWebView.setVisibility(View.GONE);
                    }
                });
                data.upWebView.startAnimation(left);

                data.bottomWebView.startAnimation(AnimationUtils.loadAnimation(data.activity, R.anim.right_panel_in));

            }
        }
    }

    /**
     * Everything runs on data.handler, and it stops if the activity is null or closing. The bottom
     * view is shown only when it is not already visible, so a repeated "/show" does not replay the
     * animation.
     */
    private static void show(final CallalinProtocolData data, final long time) {
        data.handler.post(new Runnable() {

            @Override
            public void run() {

                if (data.activity == null || data.activity.isFinishing()) {
                    return;
                }

                // 底部Webview
                if (data.bottomWebView.getVisibility() != View.VISIBLE) {
                    showBottomWebView(data);
                }

                // A timeout of 3000 hides the bottom view 3000 ms later. The hide does not make
                // the upper view visible again.
                if (time > 0) {// 如果设置了显示的时间，则到time自动隐藏
                    data.handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (data.bottomWebView != null) {
                                try {
                                    data.bottomWebView.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, time);
                }
            }
        });
    }
}
