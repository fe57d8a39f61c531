package cn.callalin.weibo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.new_weibo.WeiboActivity;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.WeiboParameters;
import cn.callalin.weibo.form.FilePart;
import cn.callalin.weibo.form.MultipartEntity;
import cn.callalin.weibo.form.NameValuePart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * HTTP and form helpers of the sharing clients (the older per-service clients and WeiboActivity).
 */
public class WeiboUtils {

    private WeiboUtils() {
    }

    public enum HttpMethod {
        Get, Post
    }

    public static boolean isEmpty(String text) {
        return MiscUtils.isEmpty(text);
    }

    /** "k=v&k=v", each part URL-encoded as UTF-8; a null value is sent empty. */
    public static String encodeUrl(WeiboParameters params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            // The '&' goes only between pairs, so no parameters give an empty string.
            if (i > 0) {
                sb.append('&');
            }
            sb.append(MiscUtils.safeURLEncode(params.getKey(i), "UTF-8")).append('=')
                    .append(MiscUtils.safeURLEncode(params.getValue(i), "UTF-8"));
        }
        return sb.toString();
    }

    /** The form body of the parameters (as encodeUrl). */
    public static String encodeParameters(WeiboParameters params) {
        return encodeUrl(params);
    }

    /** The parameters of both the query and the fragment of a redirect URL, decoded. */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url);
        // The fragment is read too, since an implicit grant returns the token after '#'; a key
        // found again overwrites the earlier value.
        for (String part : new String[] { uri.getEncodedQuery(), uri.getEncodedFragment() }) {
            if (isEmpty(part)) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 drops pairs with no '=' and pairs with an empty name.
                if (eq > 0) {
                    values.putString(MiscUtils.safeURLDecode(pair.substring(0, eq), "UTF-8"),
                            MiscUtils.safeURLDecode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    /** Calls a Sina API: a GET query, a form POST, or a multipart POST with the image as "pic". */
    public static String openSinaUrl(Context context, String url, HttpMethod method, WeiboParameters params,
            byte[] image, String imageName) throws WeiboException {
        // Values are raw here, so encodeUrl encodes them for the query or form body; the multipart
        // branch sends them as they are.
        return open(context, url, method, params, image, encodeUrl(params), false);
    }

    /** Calls a QQ API; the parameters' values arrive URL-encoded already. */
    public static String openQQUrl(Context context, String url, HttpMethod method, WeiboParameters params,
            byte[] image, String imageName) throws WeiboException {
        // Values are joined without encoding, since they arrive encoded; a null goes as an empty
        // value.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(i > 0 ? "&" : "").append(params.getKey(i)).append('=')
                    .append(params.getValue(i) == null ? "" : params.getValue(i));
        }
        return open(context, url, method, params, image, sb.toString(), true);
    }

    private static String open(Context context, String url, HttpMethod method, WeiboParameters params, byte[] image,
            String query, boolean encodedValues) throws WeiboException {
        try {
            HttpUriRequest request;
            if (method == HttpMethod.Get) {
                request = new HttpGet(query.length() == 0 ? url : url + "?" + query);
            } else if (image == null) {
                HttpPost post = new HttpPost(url);
                StringEntity form = new StringEntity(query, "UTF-8");
                form.setContentType("application/x-www-form-urlencoded");
                post.setEntity(form);
                request = post;
            } else {
                MultipartEntity entity = new MultipartEntity();
                for (int i = 0; i < params.size(); i++) {
                    String value = params.getValue(i);
                    // Multipart fields are not URL-encoded, so QQ's pre-encoded values are decoded
                    // back first.
                    entity.addPart(new NameValuePart(params.getKey(i),
                            encodedValues ? MiscUtils.safeURLDecode(value, "UTF-8") : value));
                }
                FilePart pic = new FilePart("pic", "pic.png", "image/png");
                pic.setData(image);
                entity.addPart(pic);
                entity.finish();
                HttpPost post = new HttpPost(url);
                post.setEntity(entity);
                request = post;
            }
            return execute(context, request);
        } catch (WeiboException e) {
            throw e;
        } catch (Exception e) {
            throw new WeiboException(e);
        }
    }

    /** Sends the request and gives back the body; a status other than 200 throws. */
    private static String execute(Context context, HttpUriRequest request) throws IOException, WeiboException {
        HttpClient client = getNewHttpClient(context);
        try {
            HttpResponse response = client.execute(request);
            // The body is read before the status check, so the exception's message can include it.
            String body = read(response);
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new WeiboException(response.getStatusLine().toString() + " " + body, status);
            }
            return body;
        } finally {
            // Each call makes its own client and shuts its connections down, even when the call
            // throws.
            client.getConnectionManager().shutdown();
        }
    }

    public static HttpClient getNewHttpClient(Context context) {
        return HttpUtils.newHttpClient();
    }

    /** Posts the multipart form and gives back the body; a status other than 200 throws. */
    public static String httpPost(Context context, String url, MultipartEntity entity) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(context, post);
    }

    /** The body as UTF-8, unzipped when the server sent it gzipped. */
    public static String read(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // A response without an entity gives an empty body.
        if (entity == null) {
            return "";
        }
        InputStream in = entity.getContent();
        Header encoding = response.getFirstHeader("Content-Encoding");
        // Unzipped only when the server says gzip; the bytes are always decoded as UTF-8, whatever
        // charset the response names.
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            // Closing the gzip wrapper also closes the entity stream under it.
            in.close();
        }
    }

    /** The account saved for the website (WeiboActivity's "microblogName"), or null. */
    public static Map<String, String> getWeiboParmasByType(String type) {
        String json = MiscUtils.getSharepreferenceValue(WeiboActivity.BLOG_SHARE_NAME, type, "");
        // No saved account gives null, as does a saved value that isn't a JSON object.
        if (isEmpty(json)) {
            return null;
        }
        try {
            JSONObject saved = new JSONObject(json);
            Map<String, String> params = new HashMap<String, String>();
            for (Iterator<String> keys = saved.keys(); keys.hasNext();) {
                String key = keys.next();
                params.put(key, saved.getString(key));
            }
            return params;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The MD5 of the data in hex; "" for none. */
    public static String digest(byte[] data) {
        // Null data gives an empty string instead of a digest.
        return data == null ? "" : DataUtils.md5(data);
    }

    /** The signature of a request to the share server: MD5 of its query and the key. */
    public static String signUri(Uri uri, String key) {
        try {
            // The query is signed exactly as encoded in the URI, with the key appended, so the
            // server must build the same string.
            return digest((uri.getEncodedQuery() + key).getBytes("UTF-8"));
        } catch (Exception e) {
            // A failure gives an empty signature rather than an exception.
            return "";
        }
    }

    /** Writes the parameters as multipart fields, for WeiboActivity's upload. */
    public static void paramToUpload(ByteArrayOutputStream out, WeiboParameters params) throws IOException {
        for (int i = 0; i < params.size(); i++) {
            // Each field opens with the shared boundary; only imageContentToUpload closes the
            // form, so it must be written last.
            out.write(("--" + WeiboActivity.BOUNDARY + "\r\n").getBytes("UTF-8"));
            new NameValuePart(params.getKey(i), params.getValue(i)).writeSelf(out);
            out.write("\r\n".getBytes("UTF-8"));
        }
    }

    /** Writes the image as the multipart field "pic" and closes the form. */
    public static void imageContentToUpload(ByteArrayOutputStream out, byte[] image) throws IOException {
        out.write(("--" + WeiboActivity.BOUNDARY + "\r\n").getBytes("UTF-8"));
        FilePart pic = new FilePart("pic", "pic.jpg", "image/jpeg");
        pic.setData(image);
        pic.writeSelf(out);
        // The closing boundary ends the form; nothing may be written after it.
        out.write(("\r\n--" + WeiboActivity.BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    /** The picture in the file, or null when it can't be read. */
    public static Bitmap readBitmapFromFile(File file) {
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Throwable e) {
            return null;
        }
    }
}
