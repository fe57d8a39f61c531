package cn.callalin.android.common.utils;

/**
 * Standard Base64 (with "=" padding; line breaks are skipped).
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] decode(char[] data) {
		// Input that is not valid Base64 throws IllegalArgumentException.
		return android.util.Base64.decode(new String(data), android.util.Base64.DEFAULT);
	}
}
