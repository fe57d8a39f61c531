/*
 * Shows a translucent, untitled activity that shares text and an optional image to a microblog
 * account, or binds one, driven by intent extras. onCreate builds the progress dialog and WebView,
 * then a worker thread reads the extras, loads the saved account and asks the login endpoint for
 * an authorization URL. If the server reports access already granted, the activity uploads at once
 * or broadcasts the bind. Otherwise the authorize page opens in the WebView until a redirect
 * starting with "callalin" returns the token. The share then uploads, gets a resource id and
 * commits it with a signed GET; any failure shows a toast and finishes.
 */
package cn.callalin.new_weibo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.weibo.R;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.WeiboParameters;
import cn.callalin.weibo.utils.WeiboUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 此类为微薄分享弹框
 *
 */
public class WeiboActivity extends Activity {

    /**
     * 新浪
     */
    public static final String WEIBO_TYPE_SINA = "jiakaobaodian-sina";

    /**
     * qq
     */
    public static final String WEIBO_TYPE_QQ = "jiakaobaodian-qq";

    /**
     * 人人
     */
    public static final String WEIBO_TYPE_RENREN = "jiakaobaodian-renren";

    /**
     * 分割线
     */
    public static final String BOUNDARY = "7cd4a6d158c";

    /**
     * 分享图片
     */
    public static final String INTENT_SHARE_IMAGE = "_image__";

    /**
     * 分享内容
     */
    public static final String INTENT_SHARE_CONTENT = "_content__";

    /**
     * 分享或者绑定微博类型
     */
    public static final String INTENT_BLOG_TYPE = "_type__";

    /**
     * 此参数代表激活绑定微博
     */
    public static final String INTENT_ACTION_BIND_BLOG = "bindBlog";

    /**
     * 分享时的标识码
     */
    public static final String INTENT_IMAGE_IDENTIFYING_CODE = "identifying-code";

    /**
     * 微薄保存时的名字
     */
    public static final String BLOG_SHARE_NAME = "microblogName";

    /**
     * base 的 url
     */
    private static final String BASE_URL = "https://share.example/Weibo.ashx";

    /**
     * 绑定信息保存时的 k
     */
    public static final String TOKEN = "token";

    /**
     * 绑定信息中昵称的 key
     */
    public static final String NICK_NAME = "nickname";

    /**
     * 绑定成功的时候发出的广播
     */
    public static final String ACTION_ON_BIND = "onWeiboBindAction";

    /**
     * 主要请求类型 multipart/form-data
     */
    public static final String MULTIPART_FORM_DATA = "multipart/form-data";
    /**
     * Per-type account state: the token and nickname are held apart from paramsMap, which keeps
     * only the extra key/value pairs appended to the login URL; the share image and text travel
     * with it.
     */
    private static class WeiboAccount {
        private Map<String, String> paramsMap;
        private String nickName;
        private String tokenId;
        private String weiboType;
        private byte[] shareImage;
        private String shareContent;

        /**
         * Removing token and nickname from the loaded map keeps them out of buildWeiboURL; when
         * nothing is stored for the type, both fields stay null.
         */
        public WeiboAccount(String weiboType) {
            this.weiboType = weiboType;
            this.paramsMap = WeiboUtils.getWeiboParmasByType(weiboType);
            if (paramsMap != null && paramsMap.size() > 0) {
                nickName = paramsMap.remove(NICK_NAME);
                tokenId = paramsMap.remove(TOKEN);
            }
        }

        /**
         * Puts token and nickname back into paramsMap, creating a map when MiscUtils.isEmpty
         * reports it empty, and stores the whole map as one JSON string under BLOG_SHARE_NAME,
         * keyed by weiboType. After this call paramsMap holds token and nickname again.
         */
        public void saveAccount() {
            if (MiscUtils.isEmpty(paramsMap)) {
                paramsMap = new HashMap<String, String>();
            }
            paramsMap.put(TOKEN, tokenId);
            paramsMap.put(NICK_NAME, nickName);

            JSONObject json = new JSONObject(paramsMap);

            MiscUtils.setSharedPreferenceValue(BLOG_SHARE_NAME, weiboType, json.toString());
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }

        public String getTokenId() {
            return tokenId;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public void setWeiboType(String weiboType) {
            this.weiboType = weiboType;
        }

        public String getShareContent() {
            return shareContent;
        }

        public void setShareContent(String shareContent) {
            this.shareContent = shareContent;
        }

        public byte[] getShareImage() {
            return shareImage;
        }

        public void setShareImage(byte[] shareImage) {
            this.shareImage = shareImage;
        }

        public Map<String, String> getParamsMap() {
            return paramsMap;
        }

        public void setParamsMap(Map<String, String> paramsMap) {
            this.paramsMap = paramsMap;
        }

        /**
         * The separator depends on whether the builder already has a query. Example:
         * "login.ashx?website=s&token=t" with {uid=9} becomes "...&uid=9&", and the final
         * deleteCharAt removes that trailing '&'. An empty map appends nothing, so no stray
         * separator appears.
         */
        public void buildWeiboURL(StringBuilder builder) {
            if (MiscUtils.isNotEmpty(paramsMap)) {
                if (builder.indexOf("?") == -1) {
                    builder.append("?");
                } else {
                    builder.append("&");
                }

                for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                    builder.append(MiscUtils.safeURLEncode(entry.getKey(), "UTF-8")).append("=").append(MiscUtils.safeURLEncode(entry.getValue(), "UTF-8")).append("&");
                }

                builder.deleteCharAt(builder.length() - 1);
            }
        }
    }

    /**
     * Substring replacements for URLs the WebView navigates to, filled from the login response's
     * "replace" object. Each pair is removed once it is applied, so it is used at most once.
     */
    private HashMap<String, String> replaceMap;
    private WebView webView;
    private ProgressDialog dialog;
    /**
     * True when the activity only binds an account; it then broadcasts ACTION_ON_BIND instead of
     * uploading.
     */
    private boolean isBindBlog;
    /**
     * Created on the worker thread in initData, then read from WebView callbacks and upload
     * threads.
     */
    private WeiboAccount account;
    /**
     * Bound to the main looper so showToast can be called from worker threads.
     */
    private Handler handler;
    /**
     * Sent as "rescode" on upload; taken from the intent, or from WeiboUtils.digest of the image
     * when the extra is empty.
     */
    private String identifyingCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Translucent);
        setContentView(R.layout.weibo_main);

        handler = new Handler(Looper.getMainLooper());
        initUI();

        // initData ends in a blocking HTTP request, which Android forbids on the main thread; the
        // "already authorized" upload path also runs on this thread.
        new Thread() {
            @Override
            public void run() {
                initData();
            }
        }.start();

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
        // Cancelling the dialog with back finishes the activity, while touches outside it are
        // ignored, so the flow can only be left deliberately.
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        showMessage("加载中，请稍候...");
        webView = (WebView) findViewById(R.id.webView);
        // The authorize pages loaded here need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean verdict;
                if (url.startsWith("callalin")) {
                    verdict = true;
                    try {
                        // 授权回调，形如 callalin://?token=...&nickname=...&website=...
                        getAuthAccount(url);
                        // Hides the page so only the progress dialog shows while the token is
                        // used.
                        showWebView(false);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (replaceMap != null && replaceMap.size() > 0) {
                        verdict = true;
                        Iterator<Map.Entry<String, String>> iterator = replaceMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (url.contains(key)) {
                                // replaceFirst treats the key as a regular expression.
                                url = url.replaceFirst(key, value);
                                iterator.remove();
                            }
                        }
                        view.loadUrl(url);
                    } else {
                        verdict = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return verdict;
            }

            public void onPageFinished(WebView view, String url) {
                // Callback URLs keep the dialog up, because getAuthAccount has just shown its
                // share or bind message.
                if (!url.startsWith("callalin")) {
                    dialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showMessage("加载中，请稍候...");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showToast("网络不给力！请稍候再试！");
                finish();
            }
        });

    }

    /**
     * Runs on the worker thread. A missing type, content or image extra simply yields null fields
     * on the account.
     */
    private void initData() {
        Intent intent = getIntent();
        String weiboType = intent.getStringExtra(INTENT_BLOG_TYPE);
        isBindBlog = intent.getBooleanExtra(INTENT_ACTION_BIND_BLOG, false);
        identifyingCode = intent.getStringExtra(INTENT_IMAGE_IDENTIFYING_CODE);
        byte[] shareImage = intent.getByteArrayExtra(INTENT_SHARE_IMAGE);
        if (MiscUtils.isEmpty(identifyingCode)) {
            identifyingCode = WeiboUtils.digest(shareImage);
        }
        String shareContent = intent.getStringExtra(INTENT_SHARE_CONTENT);

        account = new WeiboAccount(weiboType);
        account.setShareImage(shareImage);
        account.setShareContent(shareContent);

        // 执行获取服务器权限
        getAndLoadAuthURL(weiboType);
    }

    /**
     * Safe to call from any thread. The dialog is not shown once the activity is finishing,
     * because showing a dialog on a finishing activity would leak its window.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.setMessage(message);
                if (!dialog.isShowing() && !isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Uses the application context, so the toast still appears after finish() has been called.
     */
    private void showToast(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(CallalinConfig.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getAuthAccount(String url) {
        try {

            if (isBindBlog) {
                showMessage("加载中，请稍后...");
            } else {
                showMessage("分享中，请稍候...");
            }

            String[] params = url.substring(url.indexOf("?") + 1).split("&");
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            for (String s : params) {
                String[] content = s.split("=");
                // Pairs must split into exactly two parts, so "k=" and values holding a raw '='
                // are dropped.
                if (content.length == 2) {
                    String value = MiscUtils.safeURLDecode(content[1], "UTF-8");
                    if (TOKEN.equals(content[0])) {
                        account.setTokenId(value);
                    } else if (NICK_NAME.equals(content[0])) {
                        account.setNickName(value);
                    } else if ("website".equals(content[0])) {
                        // "website" replaces the type, so the account is saved under the key the
                        // server returned.
                        account.setWeiboType(value);
                    } else {
                        paramsMap.put(content[0], value);
                    }
                }
            }
            // Replaces the stored extra parameters with those from this callback only.
            account.setParamsMap(paramsMap);

            account.saveAccount();

            if (isBindBlog) {
                CallalinConfig.getContext().sendBroadcast(new Intent(ACTION_ON_BIND));
                finish();
            } else {
                // Upload does network I/O, so it cannot run on the UI thread this method is called
                // on.
                new Thread() {
                    @Override
                    public void run() {
                        doUpLoad(false);
                    }
                }.start();
            }

        } catch (Exception e) {
            // A parse, save or broadcast failure ends the flow with a message that matches the
            // mode.
            if (isBindBlog) {
                showToast("绑定失败，请稍候再试！");
            } else {
                showToast("分享失败，请稍候再试！");
            }
            e.printStackTrace();
            finish();
        }
    }

    /**
     *
     * 调用上传接口<br />
     * 先不带图片提交，服务器返回失败时再带上图片重新上传
     *
     * @param needUploadImage
     *            是否要上传图片
     */
    private void doUpLoad(boolean needUploadImage) {

        showMessage("分享中，请稍候...");

        String uploadUrl = "https://share.example/weibo/upload.ashx";

        // Common API parameters are added before signing. The signature covers the whole URL built
        // so far and is appended last, so it is not part of the signed input.
        StringBuilder builder = new StringBuilder(uploadUrl);
        MiscUtils.buildApiUrl(builder, false);

        String sign = WeiboUtils.signUri(Uri.parse(builder.toString()), "SIGN_KEY_PLACEHOLDER");
        builder.append("&sign=").append(sign);

        HttpClient client = WeiboUtils.getNewHttpClient(this);
        HttpPost post = new HttpPost(builder.toString());
        // The initial capacity is 50 KiB; the stream grows when a larger image is written.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(50 * 1024);
        String pr = CallalinConfig.getContext().getResources().getString(R.string.product);
        WeiboParameters params = new WeiboParameters();
        params.add("pr", pr);
        params.add(TOKEN, account.getTokenId());
        params.add("rescode", identifyingCode);
        try {
            // The retry pass sends the image as multipart, with BOUNDARY in the header, or, when
            // there is no image, the same fields url-encoded as raw bytes. The first pass sends
            // only the three fields as a form entity.
            if (needUploadImage) {
                byte[] data;
                if (account.getShareImage() != null) {

                    WeiboUtils.paramToUpload(bos, params);
                    post.setHeader("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
                    WeiboUtils.imageContentToUpload(bos, account.getShareImage());
                } else {
                    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    String postParam = WeiboUtils.encodeParameters(params);
                    data = postParam.getBytes("UTF-8");
                    bos.write(data);
                }

                data = bos.toByteArray();
                DataUtils.close(bos);

                ByteArrayEntity formEntity = new ByteArrayEntity(data);
                post.setEntity(formEntity);
            } else {
                ArrayList<NameValuePair> dataList = new ArrayList<NameValuePair>();
                dataList.add(new BasicNameValuePair("pr", pr));
                dataList.add(new BasicNameValuePair(TOKEN, account.getTokenId()));
                dataList.add(new BasicNameValuePair("rescode", identifyingCode));

                post.setEntity(new UrlEncodedFormEntity(dataList, "UTF-8"));
            }

            HttpResponse response = client.execute(post);
            StatusLine status = response.getStatusLine();
            int statusCode = status.getStatusCode();

            // Non-200 replies throw, and the catch below turns that into a toast and finish().
            if (statusCode != HttpStatus.SC_OK) {
                throw new WeiboException(String.format(status.toString()), statusCode);
            }

            String back = EntityUtils.toString(response.getEntity());
            JSONObject json = new JSONObject(back);

            // On success, "data" is the resource id that doCommit publishes, on this same thread.
            // A refusal on the first pass retries once with the image, so this recursion is at
            // most two calls deep; a second refusal gives up.
            if (json.optBoolean("result")) {
                String commitData = json.optString("data");
                doCommit(commitData);
            } else {
                if (!needUploadImage) {
                    doUpLoad(true);
                } else {
                    showToast("上传内容失败，请稍候再试！");
                    Log.i("info", "upLoadErr: " + json.optString("message"));
                    finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showToast("上传内容失败，请稍候再试！");
            finish();

        } finally {
            // Each call creates its own client, so each shuts its own down, including the outer
            // call after the nested retry returns.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Publishes the uploaded resource with the share text. Only the message is URL-encoded here;
     * token and resource id are appended as given. Common parameters and the sign follow, in the
     * same order as in doUpLoad.
     */
    private void doCommit(String msgId) {
        HttpClient client = WeiboUtils.getNewHttpClient(this);

        try {
            StringBuilder commitUrl = new StringBuilder("https://share.example/weibo/submit.ashx");

            commitUrl.append("?token=").append(account.getTokenId()).append("&message=").append(MiscUtils.safeURLEncode(account.getShareContent(), "UTF-8")).append("&resource=").append(msgId);

            MiscUtils.buildApiUrl(commitUrl, false);

            String sign = WeiboUtils.signUri(Uri.parse(commitUrl.toString()), "SIGN_KEY_PLACEHOLDER");

            commitUrl.append("&sign=").append(sign);

            HttpGet get = new HttpGet(commitUrl.toString());

            HttpResponse response = client.execute(get);
            StatusLine status = response.getStatusLine();

            int statusCode = status.getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new WeiboException(String.format(status.toString()), statusCode);
            }

            String back = EntityUtils.toString(response.getEntity());

            JSONObject json = new JSONObject(back);
            if (json.optBoolean("result")) {
                // showToast already posts to the handler, so this only adds one extra hop onto the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("分享成功！");
                    }
                });
                // Skips dismissing and finishing when the activity is already finishing, for
                // example after the user cancelled the dialog.
                if (!isFinishing()) {
                    dialog.dismiss();
                    finish();
                }
            } else {
                // The raw response is logged so the server's reason can be seen.
                showToast("分享失败，请稍候再试！");
                Log.i("info", "back" + back);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showToast("分享失败，请稍候再试！");
            finish();
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Lets worker threads change visibility, which views only accept on the UI thread.
     */
    private void showWebView(final boolean isShow) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isShow) {
                    webView.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 此方法获取服务的的authorize地址并加载
     *
     * @param weiboType
     *            微薄类型
     */
    private void getAndLoadAuthURL(String weiboType) {
        try {
            StringBuilder builder = new StringBuilder("https://share.example/weibo/login.ashx");

            // Sends the type, the saved token (null when nothing is stored) and the account's
            // extra parameters, so the server can tell whether a new login is needed.
            builder.append("?website=").append(weiboType).append("&token=").append(account.getTokenId());
            account.buildWeiboURL(builder);

            MiscUtils.buildApiUrl(builder, false);

            String sign = WeiboUtils.signUri(Uri.parse(builder.toString()), "SIGN_KEY_PLACEHOLDER");
            builder.append("&sign=").append(sign);

            // Blocking GET on the caller's thread, which is the worker started in onCreate.
            String back = HttpUtils.httpGet(builder.toString());
            // A one-element array lets the Runnable below read a value assigned after its
            // declaration.
            final String[] authorize = new String[1];

            JSONObject json = new JSONObject(back);

            if (json.optBoolean("result")) {
                String data = json.optString("data");

                // When "data" is a string with this "already authorized" marker, no web login
                // happens: sharing uploads at once and binding broadcasts at once.
                if (data != null && data.contains("您已授权")) {
                    if (!isBindBlog) {
                        doUpLoad(false);
                    } else {
                        CallalinConfig.getContext().sendBroadcast(new Intent(ACTION_ON_BIND));
                        finish();
                    }
                } else {
                    // Otherwise "data" is an object with an optional "replace" map and an
                    // "authorize" URL.
                    JSONObject backData = json.optJSONObject("data");
                    JSONObject replaces = backData.optJSONObject("replace");
                    if (replaces != null) {
                        Iterator<String> iterator = replaces.keys();

                        replaceMap = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = replaces.getString(key);
                            replaceMap.put(key, value);
                        }
                    }
                    authorize[0] = backData.optString("authorize");

                    // Only values starting with "http" are opened for login; anything else goes
                    // straight to upload with the current token.
                    if (authorize.length > 0 && authorize[0].startsWith("http")) {
                        showWebView(true);
                        // WebView must be driven from the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                webView.loadUrl(authorize[0]);
                            }
                        });
                    } else {
                        doUpLoad(false);
                    }
                }
            } else {
                String errorMsg = json.optString("message");
                // The server's message and errcode are only logged; the user sees a generic toast.
                int errorCode = json.optInt("errcode");

                Log.i("info", "msg: " + errorMsg + " code: " + errorCode);
                showToast("申请授权失败，请稍后再试！");
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showToast("申请授权失败，请稍后再试！");
            finish();
        }
    }
}
