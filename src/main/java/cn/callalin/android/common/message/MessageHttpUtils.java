package cn.callalin.android.common.message;

import cn.callalin.android.common.utils.HttpUtils;

import java.io.IOException;

/**
 * The message server's calls.
 */
public class MessageHttpUtils {

	private MessageHttpUtils() {
	}

	/** The answer of the message check. */
	public static String getMessageJson(String url) throws IOException {
		// Nothing is caught here; network failures reach the caller as IOException.
		return HttpUtils.httpGet(url);
	}
}
