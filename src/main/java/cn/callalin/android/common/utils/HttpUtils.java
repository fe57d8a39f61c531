package cn.callalin.android.common.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP calls through Apache HttpClient; bodies are read as UTF-8. A status other than 200
 * is an IOException.
 */
public class HttpUtils {

	/**
	 * The same 20 s applies to connecting and to waiting for data.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private HttpUtils() {
	}

	public static String httpGet(String url) throws IOException {
		return new String(httpGetBytes(url), "UTF-8");
	}

	public static byte[] httpGetBytes(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	/** Posts the fields as a UTF-8 form. */
	public static String httpPost(String url, List<? extends NameValuePair> form) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return new String(execute(post), "UTF-8");
	}

	/** Posts the text (JSON) as the body. */
	public static String httpPost(String url, String body) throws IOException {
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(body, "UTF-8");
		// Replaces the text/plain type that StringEntity sets by default.
		entity.setContentType("application/json; charset=utf-8");
		post.setEntity(entity);
		return new String(execute(post), "UTF-8");
	}

	/** A client that gives up connecting or reading after 20 s; shut it down when done. */
	public static HttpClient newHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	private static byte[] execute(HttpUriRequest request) throws IOException {
		// Each request gets a new client. Shutting it down in finally frees its connection on
		// failure too.
		HttpClient client = newHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so the entity is always consumed.
			// Without an entity the body is empty.
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (status != 200) {
				throw new IOException("HTTP " + status + " from " + request.getURI());
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
