/*
 * Sends form requests built from a URL-style query string such as "a=1&b=2". GET and POST turn
 * that string into WeiboParameters and hand it to WeiboUtils. httpPostWithFile appends the string
 * to the URL and also sends each pair, percent-decoded, as a multipart field next to a PNG image
 * part. Every call reports failure by throwing Exception.
 */
package cn.callalin.weibo.client.qq;

import android.content.Context;

import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.WeiboParameters;
import cn.callalin.weibo.form.FilePart;
import cn.callalin.weibo.form.MultipartEntity;
import cn.callalin.weibo.form.NameValuePart;
import cn.callalin.weibo.utils.WeiboUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class QHttpClient {

	/**
	 * 以GET发送请求
	 */
	public String httpGet(Context context, String url, String parameters) throws Exception {
		return WeiboUtils.openQQUrl(context, url, WeiboUtils.HttpMethod.Get, buildParameters(parameters), null, null);
	}
	
    /**
     * A pair without exactly one '=' is kept with an empty value, so "a&b=2" gives a="" and b="2".
     * If WeiboUtils.isEmpty accepts the input, no parameters are added.
     */
    private WeiboParameters buildParameters(String parameterURL) {
    	WeiboParameters params = new WeiboParameters();
    	if(!WeiboUtils.isEmpty(parameterURL)) {
    		String[] urls = parameterURL.split("&");
    		
    		for(String url : urls) {
    			String[] pair = url.split("=");
    			if(pair.length == 2)
    				params.add(pair[0], pair[1]);
    			else
    				params.add(pair[0], "");
    		}
    	}
    	return params;
    }

	/**
	 * Works in two passes. The first counts output bytes, with each "%XY" counting as one, so
	 * "a%41b" sizes the array to 3. The second fills the array: plain chars are copied as their
	 * low byte and hex pairs are parsed. The bytes are then decoded as UTF-8, and "" is returned
	 * if that fails. A '+' stays '+'.
	 */
	public static String formParamDecode(String value) { // 解码
		int nCount = 0;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '%')
				i += 2;
			nCount++;
		}

		byte[] abData = new byte[nCount];

		for (int i = 0, k = 0; i < value.length(); i++) {
			if (value.charAt(i) != '%') {
				abData[k++] = (byte) value.charAt(i);
			} else {
				char char1 = value.charAt(i + 1);
				char char2 = value.charAt(i + 2);
				String hex = "" + char1 + char2;
				int n = Integer.valueOf(hex, 16).byteValue();
				abData[k++] = (byte) n;
				i += 2;
			}
		}
		String s = "";
		try {
			s = new String(abData, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * 以POST方式发送求情
	 */
	public String httpPost(Context context, String url, String parameters) throws Exception {
		return WeiboUtils.openQQUrl(context, url, WeiboUtils.HttpMethod.Post, buildParameters(parameters), null, null);
	}

	/**
	 * A leading '?' is stripped first. Unlike buildParameters, this drops pairs that have no '='
	 * or no value, so "?a=1&b&c=" gives only a=1.
	 */
	public static List<QParameter> getQueryParameters(String content) {
		if (content.startsWith("?")) {
			content = content.substring(1);
		}
		List<QParameter> result = new ArrayList<QParameter>();
		if (null == content || "".equals(content)) {
			return result;
		}
		String[] params = content.split("&");
		for (String param : params) {
			if (param == null || "".equals(param)) {
				continue;
			}
			if (param.indexOf('=') > -1) {
				String pair[] = param.split("=");
				if (pair.length > 1) {
					result.add(new QParameter(pair[0], pair[1]));
				}
			}
		}
		return result;
	}

	public String httpPostWithFile(Context context, String url, String parameters, byte[] imgData) throws Exception {
		// The whole parameter string stays on the URL, even though the same pairs are also sent in
		// the body.
		String urlPost = new StringBuilder(String.valueOf(url)).append('?').append(parameters).toString();
		HttpClient client = null;
		try {
			client = WeiboUtils.getNewHttpClient(context);
			List<QParameter> list = getQueryParameters(parameters);

			MultipartEntity entity = new MultipartEntity();
			for (QParameter p : list) {
				NameValuePart part = new NameValuePart(p.getName(), formParamDecode(p.getValue()));
				entity.addPart(part);
			} // 配置各项参数

			FilePart filePart = new FilePart("pic", "pic.png", "image/png"); // 配置图片只
			filePart.setData(imgData);
			entity.addPart(filePart);

			// finish must run before execute, because the entity builds its body there. Until
			// then, its length, content and writeTo throw IllegalStateException.
			entity.finish();

			HttpPost post = new HttpPost(urlPost);
			post.setEntity(entity);

			HttpResponse response = client.execute(post);

			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// The response is still read before throwing. The WeiboException carries the status
			// line text and the status code.
			if (statusCode != 200) {
				WeiboUtils.read(response);
				throw new WeiboException(String.format(status.toString()), statusCode);
			}

			return WeiboUtils.read(response);
		} catch (Exception e) {
			// Every failure, including the WeiboException above, is wrapped in a plain Exception,
			// so callers must look at the cause.
			throw new Exception(e);
		} finally {
			// Shutting down the connection manager releases this per-call client.
			client.getConnectionManager().shutdown();
		}
	}
}
