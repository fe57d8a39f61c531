package cn.callalin.android.common.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cn.callalin.android.common.config.CallalinConfig;

import java.util.UUID;

/**
 * The ids the client sends: the device's Android id and MAC address, and an id of this install.
 * Each is "" when the device won't tell.
 */
public class IdentityManager {

	private static final String PREFS = "identity.db";

	private IdentityManager() {
	}

	public static String getAndroidId() {
		String id = Settings.Secure.getString(CallalinConfig.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A device with no id gives "", never null.
		return id == null ? "" : id;
	}

	@SuppressWarnings("deprecation")
	public static String getMacAddress() {
		// Any failure, such as a missing wifi service, gives "".
		try {
			WifiManager wifi = (WifiManager) CallalinConfig.getContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** A random id made on first use and kept for this install. */
	public static synchronized String getAppId() {
		SharedPreferences prefs = CallalinConfig.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("appId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before it returns, so the id is stored before anyone sees it.
			prefs.edit().putString("appId", id).commit();
		}
		return id;
	}
}
