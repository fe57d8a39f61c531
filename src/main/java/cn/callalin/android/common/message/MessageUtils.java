/*
 * Provides static helpers for message handling: date parsing, gzip compression, MD5 hex digests,
 * Base64 plus XOR decoding, background URL pings, and a per-message folder layout under the app's
 * files directory that is trimmed once it passes 10 MiB. It also provides a WebChromeClient that
 * acts as a bridge for page scripts. Pages call prompt() with a URI in the app's own scheme. In
 * "execute" mode the answer comes back synchronously as the prompt value. In "invoke" mode the
 * work runs on a worker thread and answers are pushed back by loading javascript: URLs through the
 * supplied Handler. Message lists travel in two steps: an invoke list call stores the page under a
 * UUID, and a later execute fetchcontext call removes and returns it.
 */
package cn.callalin.android.common.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils;
import cn.callalin.android.common.utils.Base64;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and a nested client class. Most helpers are package-private, while
 * trackUrl, getZipDetailFile and createMessageWebChromeClient are public.
 */
public class MessageUtils {

    /**
     * Parses a string in the pattern yyyy-MM-dd HH:mm:ss using the device's default time zone and
     * returns epoch milliseconds. It returns -1 when parsing fails, for example on null or on a
     * string that uses slashes instead of dashes.
     */
    static long formatedDateToMillion(String formatedDate) {
        long time = -1;
        try {
            // Created on each call rather than shared, as SimpleDateFormat keeps mutable parse
            // state and is not thread-safe.
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date mDate = mSimpleDateFormat.parse(formatedDate);
            time = mDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Encodes the string as UTF-8 and gzips it into memory. On any failure, including a null
     * argument, the exception is printed and whatever bytes reached the buffer are returned, so
     * the result may be empty.
     */
    static byte[] getCompressedDataByGzip(String data) {
        ByteArrayOutputStream resultData = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        ByteArrayInputStream input = null;
        try {
            input = new ByteArrayInputStream(data.getBytes("utf-8"));
            gzip = new GZIPOutputStream(resultData);
            DataUtils.copy(input, gzip);
            // finish() writes out the remaining compressed data and the gzip trailer into
            // resultData before the buffer is read below.
            gzip.finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DataUtils.close(gzip);
            DataUtils.close(input);
        }
        return resultData.toByteArray();
    }

    static String removeUrlFragment(String url) {
        Uri uri = Uri.parse(url);
        if (MiscUtils.isNotEmpty(uri.getFragment())) {
            url = url.substring(0, url.indexOf('#'));
        }
        return url;
    }

    /**
     * Returns the MD5 digest as 32 uppercase hex characters, because 16 digest bytes each give two
     * digits. Null input returns "", and a digest failure also leaves "".
     */
    static String checkMD5(byte[] data) {
        String result = "";
        if (data == null) {
            return result;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digestData = md.digest();
            result = toHexString(digestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each byte becomes two uppercase hex digits. Formatter treats a negative Byte as unsigned for
     * %X, so (byte) -1 gives "FF" and 0x0A gives "0A".
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte B : b) {
            sb.append(String.format("%02X", B));
        }
        return sb.toString();
    }

    /**
     * Base64-decodes the input, XORs it with the UTF-8 bytes of KEY, and reads the result back as
     * UTF-8. Null or empty input returns "", while malformed input or any other exception returns
     * null, so callers must handle both.
     */
    static String decodeString(String str) {
        try {
            String KEY = "notice.example";
            if (MiscUtils.isEmpty(str)) {
                return "";
            }
            byte[] content = Base64.decode(str.toCharArray());
            // KEY is 14 bytes long, so content byte 14 pairs with key byte 0 and content byte 15
            // with key byte 1.
            byte[] mask = KEY.getBytes("utf8");
            // XOR every byte with the key, repeating the key as needed
            for (int i = 0; i < content.length; ++i)
                content[i] ^= mask[i % mask.length];
            return new String(content, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a GET to url on a new thread so the caller never waits on the network. A null or empty
     * url is skipped, and the response or any exception is only logged, never returned.
     */
    public static void trackUrl(final String url) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (MiscUtils.isNotEmpty(url)) {
                        String result = HttpUtils.httpGet(url);
                        Log.i("info", "trackUrl: " + url + "----" + result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * zip 文件解压后 存放的 path
     */
    static File getZipHtmlDir(Context context, String msgId) {
        // Resolves to <files>/htmlZip/<msgId>. clearZipHtmlDirIfNeed treats each top-level entry
        // name in htmlZip as a message id.
        return new File(getZipHtmlTopDir(context), msgId);
    }

    /**
     * 下载html zip 的临时路径
     */
    static File getTempZipFile(Context context, String msgId) {
        // Sits beside the extract folder as <files>/htmlZip/<msgId>.zip, so it is counted in the
        // same size check.
        return new File(getZipHtmlTopDir(context), msgId + ".zip");
    }

    /**
     * Calls mkdirs on every call, so every path derived from here has an existing parent. An
     * already existing folder is not an error, since the result of mkdirs is ignored.
     */
    static File getZipHtmlTopDir(Context context) {
        File zipHtmlTopDir = new File(context.getFilesDir(), "htmlZip");
        zipHtmlTopDir.mkdirs();
        return zipHtmlTopDir;
    }

    static File getZipPopupFile(Context context, String msgId) {
        File extractDir = getZipHtmlDir(context, msgId);
        // File joins the slash-led child onto the parent, giving
        // <files>/htmlZip/<msgId>/htmzip/popup.html.
        return new File(extractDir, "/htmzip/popup.html");
    }

    public static File getZipDetailFile(Context context, String msgId) {
        File extractDir = getZipHtmlDir(context, msgId);
        // Uses the same layout with detail.html. onJsPrompt loads this file on the detail path
        // only when it exists.
        return new File(extractDir, "/htmzip/detail.html");
    }

    /**
     * Once the htmlZip tree exceeds 10 * 1024 * 1024 = 10,485,760 bytes, removes the single
     * top-level entry with the oldest lastModified time, along with the database message named
     * after it. Only one entry goes per call even if the folder stays over the limit. Exceptions
     * are printed and swallowed.
     */
    static void clearZipHtmlDirIfNeed(Context context) {
        try {
            File zipHtmlTopDir = getZipHtmlTopDir(context);
            if (getDirSize(zipHtmlTopDir) > 10 * 1024 * 1024) {
                File[] files = zipHtmlTopDir.listFiles();
                File deleteFile = null;
                for (File file : files) {
                    if (deleteFile == null) {
                        deleteFile = file;
                    } else {
                        long deleteFileModifiedTime = deleteFile.lastModified();
                        long currentFileModifiedTime = file.lastModified();
                        // Strict less-than keeps the earlier-listed entry when timestamps tie, so
                        // the listFiles order decides ties.
                        if (currentFileModifiedTime < deleteFileModifiedTime) {
                            deleteFile = file;
                        }
                    }
                }
                // The entry name is passed straight to deleteMessage as the id, so a folder named
                // "abc" deletes message "abc".
                String messageId = deleteFile.getName();
                MessageDBUtils.deleteMessage(messageId);
                DataUtils.deleteFileOrDir(deleteFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums file lengths recursively through subfolders; folders themselves add nothing. If
     * listFiles returns null for a path, the loop throws, and clearZipHtmlDirIfNeed catches it.
     */
    static long getDirSize(File dir) throws Exception {
        long size = 0;
        File[] flist = dir.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size += getDirSize(flist[i]);
            } else {
                size += flist[i].length();
            }
        }
        return size;
    }

    /**
     * Packs the activity, handler, share name, share key and white list into the holder and builds
     * a client with no toolbar. WebView.loadUrl and Dialog.show are posted to this handler, so it
     * should run on the main thread.
     */
    public static WebChromeClient createMessageWebChromeClient(Activity context, Dialog dialog, ProgressBar progressBar, Handler handler, boolean[] isWebviewShowed, String shareName, String shareKey, ArrayList<String> whiteList) {
        CallalinWebChromeClient.CallalinWebChromeClientData data = new CallalinWebChromeClient.CallalinWebChromeClientData();
        data.activity = context;
        data.handler = handler;
        data.shareKey = shareKey;
        data.shareName = shareName;
        data.whiteList = whiteList;

        return new CallalinWebChromeClient(data, dialog, progressBar, isWebviewShowed, null);
    }

    /**
     * Bridges page JavaScript to native code through onJsPrompt and also drives the optional
     * progress bar and WebStorage quotas. Each instance keeps its own list cache, page index and
     * applet state.
     */
    public static class CallalinWebChromeClient extends WebChromeClient {

        /**
         * Holds message pages from invoke list calls under a random UUID until an execute
         * fetchcontext call removes them, so each page is handed over once.
         */
        private HashMap<String, JSONArray> messageDataMap = new HashMap<String, JSONArray>();

        /**
         * Holder for values shared by all handlers. Fields are read directly and never checked for
         * null, so activity and handler must be set.
         */
        public static class CallalinWebChromeClientData {
            public Activity activity;
            public Handler handler;
            public String shareName;
            public String shareKey;
            public ArrayList<String> whiteList;
        }

        private CallalinWebChromeClientData clientData;
        private Dialog dialog;
        private ProgressBar progressBar;
        /**
         * One-element array also held by the creator, so setting index 0 on show is visible
         * outside this client.
         */
        private boolean[] isWebviewShowed;
        private View toolBar;

        public CallalinWebChromeClient(CallalinWebChromeClientData clientData, Dialog dialog, ProgressBar progressBar, boolean[] isWebviewShowed, View toolBar) {
            this.clientData = clientData;
            this.dialog = dialog;
            this.progressBar = progressBar;
            this.isWebviewShowed = isWebviewShowed;
            this.toolBar = toolBar;
        }

        /**
         * Page number from the most recent list or idlist request. fetchcontext reports this
         * value, so it reflects the last request made.
         */
        private int pageIndex;

        /**
         * Shared by the ActivityUtils check and download handlers across every call from this
         * client.
         */
        private HashMap<String, Integer> stateMap = new HashMap<String, Integer>();

        /**
         * Runs on the handler: wraps json as {"value": json}, substitutes that text for each
         * "$context" in the callback template, and runs the result as a javascript: URL. For
         * callback "show($context)" and json {"n":1}, the page runs show({"value":{"n":1}}).
         * Nothing runs once the activity is finishing.
         */
        private void callBack(final WebView webView, final JSONObject json, final String callback) {
            clientData.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!clientData.activity.isFinishing()) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("value", json);
                            Log.i("info", data.toString());
                            String script = callback.replace("$context", data.toString());
                            webView.loadUrl("javascript:" + script);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Same delivery, but sends {"uuid": uuid} so the page can later fetch the stored list with
         * an execute fetchcontext call.
         */
        private void callBack(final WebView webView, final String uuid, final String callback) {
            clientData.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!clientData.activity.isFinishing()) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("uuid", uuid);
                            Log.i("info", data.toString());
                            String script = callback.replace("$context", data.toString());
                            webView.loadUrl("javascript:" + script);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Handles prompt(message, defaultValue), where defaultValue is a URI and message picks the
         * mode. "invoke" runs the path on a worker thread and replies through callbacks. "execute"
         * runs on the calling thread and returns its answer as the prompt's value. A URI with
         * another scheme does nothing besides the confirm.
         */
        @Override
        public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            final Uri uri = Uri.parse(defaultValue);
            Log.i("info", "uri:----" + uri + "---" + message);
            if ("invoke".equals(message)) {
                new Thread() {

                    public void run() {
                        if ("callalin".equals(uri.getScheme())) {
                            // One-element array so the Runnable posted below can read a value
                            // assigned later in this thread; only the check path fills it.
                            final String[] result = {""};
                            String callback = uri.getQueryParameter("callback");
                            if ("/applet/check".equals(uri.getPath())) {
                                result[0] = ActivityUtils.handleCheckInstallUri(clientData.activity, uri, stateMap);
                            } else if ("/applet/install".equals(uri.getPath())) {
                                ActivityUtils.handleDownloadUri(clientData.activity, uri, stateMap, view, clientData.handler);
                            } else if ("/applet/start".equals(uri.getPath())) {
                                ActivityUtils.handleStartUri(uri, clientData.activity);
                            } else if ("/applet/msgbox/message/list".equals(uri.getPath())) {
                                pageIndex = MiscUtils.parseInt(uri.getQueryParameter("pageindex"), 1);
                                int pageSize = MiscUtils.parseInt(uri.getQueryParameter("pagesize"), 20);
                                final JSONArray callbackData = MessageDBUtils.getAllMessage(pageIndex, pageSize);
                                // The list itself is not sent. The page gets only this UUID and
                                // pulls the data through execute fetchcontext.
                                final String uuid = MiscUtils.getUUID();
                                messageDataMap.put(uuid, callbackData);
                                callBack(view, uuid, callback);
                            } else if ("/applet/msgbox/message/idlist".equals(uri.getPath())) {
                                pageIndex = MiscUtils.parseInt(uri.getQueryParameter("pageindex"), 1);
                                int pageSize = MiscUtils.parseInt(uri.getQueryParameter("pagesize"), 20);
                                final JSONObject callbackData = MessageDBUtils.getAllMessageIds(pageIndex, pageSize);
                                callBack(view, callbackData, callback);
                            } else if ("/applet/msgbox/message/get".equals(uri.getPath())) {
                                callBack(view, MessageDBUtils.getMessageById(uri.getQueryParameter("nid")), callback);
                            } else if ("/applet/msgbox/message/delete".equals(uri.getPath())) {
                                MessageDBUtils.deleteMessage(uri.getQueryParameter("nid"));
                            } else if ("/applet/msgbox/message/read".equals(uri.getPath())) {
                                MessageDBUtils.setMessageReaded(uri.getQueryParameter("nid"));
                            } else if ("/applet/msgbox/message/detail".equals(uri.getPath())) {
                                // A nid with no extracted folder does nothing, because exists()
                                // below fails.
                                final File detailFile = getZipDetailFile(clientData.activity, uri.getQueryParameter("nid"));
                                if (detailFile.exists()) {
                                    clientData.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted because loadUrl must run on the main thread.
                                            // It replaces the current page with the local detail
                                            // file.
                                            view.loadUrl(Uri.fromFile(detailFile).toString());
                                        }
                                    });
                                }
                            } else if ("/show".equals(uri.getPath())) {
                                // Checks finishing both before posting and inside the Runnable,
                                // since the activity can begin finishing between the two.
                                if (!clientData.activity.isFinishing() && dialog != null) {
                                    clientData.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isWebviewShowed != null && isWebviewShowed.length > 0) {
                                                isWebviewShowed[0] = true;
                                            }
                                            if (!clientData.activity.isFinishing()) {
                                                dialog.show();
                                            }
                                        }
                                    });
                                }
                            } else if ("/close".equals(uri.getPath())) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            } else {
                                // Any other path goes to the shared protocol handler, with
                                // openNewWindow false so it acts on this same WebView.
                                CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                                data.activity = clientData.activity;
                                data.bottomWebView = view;
                                data.formInjectWhiteList = clientData.whiteList;
                                data.handler = clientData.handler;
                                data.callalinUri = uri;
                                data.netWorkFirstKey = clientData.shareKey;
                                data.openNewWindow = false;
                                data.saveShareName = clientData.shareName;
                                data.toolBar = toolBar;
                                CallalinProtocolUtils.handleCallalinUri(data);
                            }

                            // Posted for every path, but only runs script when the check path left
                            // a non-empty result.
                            clientData.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (MiscUtils.isNotEmpty(result[0]) && !clientData.activity.isFinishing()) {
                                        view.loadUrl("javascript:" + result[0]);
                                    }
                                }
                            });
                        }
                    }

                    ;
                }.start();
                // Confirms at once so the page's prompt() returns "null" without waiting for the
                // worker thread.
                result.confirm("null");
            } else if ("execute".equals(message)) {
                // Stays "" for paths that produce no value, so prompt() then returns an empty
                // string.
                String results = "";
                if ("callalin".equals(uri.getScheme())) {
                    if ("/applet/check".equals(uri.getPath())) {
                        results = ActivityUtils.handleCheckInstallUri(clientData.activity, uri, stateMap);
                    } else if ("/applet/install".equals(uri.getPath())) {
                        ActivityUtils.handleDownloadUri(clientData.activity, uri, stateMap, view, clientData.handler);
                    } else if ("/applet/start".equals(uri.getPath())) {
                        ActivityUtils.handleStartUri(uri, clientData.activity);
                    } else if ("/applet/detData".equals(uri.getPath())) {
                        // nothing to do for this path
                    } else if ("/show".equals(uri.getPath())) {
                        if (!clientData.activity.isFinishing() && dialog != null) {
                            clientData.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isWebviewShowed != null && isWebviewShowed.length > 0) {
                                        isWebviewShowed[0] = true;
                                    }
                                    if (!clientData.activity.isFinishing()) {
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    } else if ("/close".equals(uri.getPath())) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else if ("/fetchcontext".equals(uri.getPath())) {
                        try {
                            final String uuid = uri.getQueryParameter("uuid");
                            // remove makes each uuid single-use. For an unknown or reused uuid,
                            // mapData is null and org.json drops the "list" key. Otherwise the
                            // result looks like
                            // {"result":true,"data":{"pageindex":2,"list":[...]}}.
                            JSONArray mapData = messageDataMap.remove(uuid);
                            JSONObject contextData = new JSONObject();
                            JSONObject data = new JSONObject();
                            data.put("pageindex", pageIndex);
                            data.put("list", mapData);
                            contextData.put("result", true);
                            contextData.put("data", data);
                            results = contextData.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if ("/applet/msgbox/message/delete".equals(uri.getPath())) {
                        MessageDBUtils.deleteMessage(uri.getQueryParameter("nid"));
                    } else if ("/applet/msgbox/message/read".equals(uri.getPath())) {
                        MessageDBUtils.setMessageReaded(uri.getQueryParameter("nid"));
                    } else {
                        CallalinProtocolUtils.CallalinProtocolData data = new CallalinProtocolUtils.CallalinProtocolData();
                        data.activity = clientData.activity;
                        data.bottomWebView = view;
                        data.formInjectWhiteList = clientData.whiteList;
                        data.handler = clientData.handler;
                        data.callalinUri = uri;
                        data.netWorkFirstKey = clientData.shareKey;
                        data.openNewWindow = false;
                        data.saveShareName = clientData.shareName;
                        data.toolBar = toolBar;
                        CallalinProtocolUtils.handleCallalinUri(data);
                    }
                }
                // The page's prompt() call receives results as its return value.
                result.confirm(results);
            }
            // Returning true tells WebView the prompt was handled here, so no native prompt dialog
            // appears.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i("info", "newProgress: " + newProgress);
            // Mirrors load progress, from 0 to 100, on the bar only when one was given.
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the storage being asked for, so a 4 MB request raises the quota to 8
            // MB.
            quotaUpdater.updateQuota(requiredStorage * 2);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Applies the same doubling, based on the estimated database size.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Each openFileChooser overload answers the upload callback with null at once, giving the
         * page no file and ending the request.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            uploadFile.onReceiveValue(null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            uploadFile.onReceiveValue(null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            uploadFile.onReceiveValue(null);
        }
    }
}
