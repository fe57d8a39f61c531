package cn.callalin.android.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.BaiduLocationUtils.LocationResult;

import com.baidu.location.LocationClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Small helpers shared by the library and the app; their Context is CallalinConfig.getContext().
 */
public class MiscUtils {

	/**
	 * Filled with the latitude first, then the longitude.
	 */
	private static final String LOCATE_URL = "http://api.locate.example/ip.ashx?lat=%s&lng=%s";

	/** How long getLocatedData waits for the device's fix. */
	private static final long LOCATE_TIMEOUT = 40 * 1000L;

	private static final Pattern CELLPHONE = Pattern.compile("^1[3-9]\\d{9}$");

	private MiscUtils() {
	}

	/** The city the device is in, as the city lookup names it. */
	public static class LocatedData {
		private String cityName;
		private String cityCode;
		private String province;

		public String getCityName() {
			return cityName;
		}

		public void setCityName(String cityName) {
			this.cityName = cityName;
		}

		public String getCityCode() {
			return cityCode;
		}

		public void setCityCode(String cityCode) {
			this.cityCode = cityCode;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}
	}

	/**
	 * Appends the client's standard parameters (those of CallalinUrl) in query form, after "?" or
	 * "&", so that callers can go on appending "&k=v". Both forms of the flag give the same
	 * parameters.
	 */
	public static void buildApiUrl(StringBuilder url, boolean forWebView) {
		CallalinUrl.buildJsonUrl(url, "4.3", true, null);
	}

	/**
	 * The device's fix from the location service, or null when none comes within the timeout. The
	 * lookup runs on threads of its own, so it does not depend on the caller's Looper.
	 */
	public static Location getCurrentLocation(long timeout) {
		// This thread's Looper carries the location client's callbacks. The caller's thread is
		// never needed for them, so any thread may call.
		final HandlerThread clientThread = new HandlerThread("location-client");
		clientThread.start();
		// One-element arrays let the inner thread hand back the client and the result.
		final LocationClient[] client = new LocationClient[1];
		final LocationResult[] result = new LocationResult[1];
		Thread lookup = new Thread() {
			@Override
			public void run() {
				result[0] = BaiduLocationUtils.getCurrentLocation(CallalinConfig.getContext(),
						new Handler(clientThread.getLooper()), client);
			}
		};
		lookup.start();
		try {
			// Waits at most timeout ms. A timeout of 0 makes join wait with no limit.
			lookup.join(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (lookup.isAlive()) {
			lookup.interrupt();
		}
		// Ends the client's Looper whether or not a fix came.
		clientThread.quit();
		LocationResult fix = result[0];
		if (fix == null || !fix.success) {
			return null;
		}
		// Accuracy is the fix's radius. The time set is now, not when the fix was taken.
		Location location = new Location("baidu");
		location.setLatitude(fix.latitude);
		location.setLongitude(fix.longitude);
		location.setAccuracy((float) fix.radius);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * The city of the device's fix, through the city lookup; null when there is no fix or the
	 * lookup fails.
	 */
	public static LocatedData getLocatedData() {
		Location location = getCurrentLocation(LOCATE_TIMEOUT);
		if (location == null) {
			return null;
		}
		try {
			// %s of a double uses its toString, so the decimal point is always ".", whatever the
			// locale.
			String json = HttpUtils.httpGet(String.format(LOCATE_URL, location.getLatitude(),
					location.getLongitude()));
			JSONObject result = new JSONObject(json);
			JSONObject data = result.optJSONObject("data");
			// Only "result" true with a "data" object counts; anything else gives null.
			if (!result.optBoolean("result") || data == null) {
				return null;
			}
			LocatedData located = new LocatedData();
			located.setCityName(data.optString("cityName"));
			located.setCityCode(data.optString("cityCode"));
			located.setProvince(data.optString("province"));
			return located;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The text cut to max characters, with "..." after it when cut; null gives "". */
	public static String addTrail(String text, int max) {
		if (text == null) {
			return "";
		}
		// For example, "abcdef" with max 3 gives "abc...", so the result can be up to max + 3
		// characters.
		return text.length() > max ? text.substring(0, max) + "..." : text;
	}

	/** Whether an app on the device opens this app's market page. */
	public static boolean checkSupportMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ context.getPackageName()));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static String format(Date date, String pattern) {
		// A new formatter on each call, so no instance is shared between threads. The default
		// locale and time zone apply.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The duration in seconds of the call to number made at or after callStart, read from the call
	 * log, waiting up to wait ms for its entry to appear; 0 when there is none or the log can't be
	 * read.
	 */
	public static long getCallRecordDuration(String number, long callStart, long wait) {
		// The do-while queries at least once, even when wait is 0.
		long giveUp = System.currentTimeMillis() + wait;
		do {
			Cursor cursor = null;
			try {
				cursor = CallalinConfig.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
						new String[] { CallLog.Calls.DURATION },
						CallLog.Calls.NUMBER + "=? and " + CallLog.Calls.DATE + ">=?",
						new String[] { number, String.valueOf(callStart) }, CallLog.Calls.DATE + " desc");
				if (cursor == null) {
					// A null cursor gives 0 at once, without waiting.
					return 0;
				}
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} catch (Exception e) {
				// no call log on this device, or no permission to read it
				return 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Polls every 500 ms. For example, a wait of 3000 gives about seven queries.
			sleep(500);
		} while (System.currentTimeMillis() < giveUp);
		return 0;
	}

	/** The exception's message, or the fallback when it has none. */
	public static String getErrorMessage(Exception e, String fallback) {
		// An empty message counts as none.
		return e == null || isEmpty(e.getMessage()) ? fallback : e.getMessage();
	}

	/** The device id, or "" when the device won't tell. */
	@SuppressWarnings("deprecation")
	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) CallalinConfig.getContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			// Without permission this can throw; that gives "".
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	/** "wifi", "mobile" and so on, or "none" when there is no network. */
	public static String getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		if (info == null) {
			return "none";
		}
		return info.getTypeName() == null ? "unknown" : info.getTypeName().toLowerCase();
	}

	public static int getPxByDip(int dip) {
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dip at density 1.5 gives 4.5 +
		// 0.5, which is 5.
		return (int) (dip * CallalinConfig.getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The id of a resource named "type/name" in the context's package, or 0. */
	public static int getResourcesIdentifier(Context context, String typeAndName) {
		// "string/vr" gives type "string" and name "vr". Text without "/" throws.
		String[] parts = typeAndName.split("/");
		return context.getResources().getIdentifier(parts[1], parts[0], context.getPackageName());
	}

	private static SharedPreferences getPreferences(String name) {
		return CallalinConfig.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getSharepreferenceValue(String name, String key, String defaultValue) {
		return getPreferences(name).getString(key, defaultValue);
	}

	public static boolean getSharepreferenceValue(String name, String key, boolean defaultValue) {
		return getPreferences(name).getBoolean(key, defaultValue);
	}

	public static long getSharepreferenceValue(String name, String key, long defaultValue) {
		return getPreferences(name).getLong(key, defaultValue);
	}

	public static void setSharedPreferenceValue(String name, String key, String value) {
		// commit writes to disk before returning, blocking the caller; its result is not checked.
		getPreferences(name).edit().putString(key, value).commit();
	}

	public static void setSharedPreferenceValue(String name, String key, boolean value) {
		getPreferences(name).edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferenceValue(String name, String key, long value) {
		getPreferences(name).edit().putLong(key, value).commit();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** Opens the url in the app that shows it (the browser); an empty url does nothing. */
	public static void goToSite(Context context, String url) {
		if (isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A Context that is not an Activity can start an activity only in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean isCellphone(String number) {
		return number != null && CELLPHONE.matcher(number).matches();
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) CallalinConfig.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@SuppressWarnings("deprecation")
	public static boolean isConnectAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}

	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether both dates fall on the same calendar day; false when either is null. */
	public static boolean isTheSameDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		// Both dates use the default time zone.
		Calendar one = Calendar.getInstance();
		one.setTime(a);
		Calendar two = Calendar.getInstance();
		two.setTime(b);
		return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
				&& one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
	}

	/** "true" or "false" in any case; anything else gives the default. */
	public static boolean parseBoolean(String text, boolean defaultValue) {
		if ("true".equalsIgnoreCase(text)) {
			return true;
		}
		if ("false".equalsIgnoreCase(text)) {
			return false;
		}
		return defaultValue;
	}

	/** The date, or null when the text does not fit the pattern. */
	public static Date parseDate(String text, String pattern) {
		if (isEmpty(text)) {
			return null;
		}
		try {
			// Text after a match is ignored, and the default leniency rolls out-of-range fields
			// over rather than failing.
			return new SimpleDateFormat(pattern).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static int parseInt(String text, int defaultValue) {
		try {
			// Spaces around the number are allowed. Null, non-numeric or overflowing text gives
			// the default.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** URL-encodes the text; null gives "" and nothing is thrown. */
	public static String safeURLEncode(String text, String encoding) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding gives "".
			return "";
		}
	}

	/** URL-decodes the text; null gives "", and text that does not decode is given back. */
	public static String safeURLDecode(String text, String encoding) {
		if (text == null) {
			return "";
		}
		try {
			return URLDecoder.decode(text, encoding);
		} catch (Exception e) {
			return text;
		}
	}

	/** A short toast, shown on the main thread whatever thread calls. */
	public static void showMessageToast(final Context context, final String message) {
		// Posted even from the main thread, so the toast appears after the current work there
		// finishes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Sleeps; an interrupt ends the sleep early. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken early on purpose
		}
	}
}
