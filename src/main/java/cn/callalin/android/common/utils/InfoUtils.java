package cn.callalin.android.common.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.callalin.android.common.config.CallalinConfig;

/**
 * What the client tells servers about itself: app, channel, version, device and network.
 */
public class InfoUtils {

	private InfoUtils() {
	}

	public static String getAppName() {
		Context context = CallalinConfig.getContext();
		// loadLabel gives a CharSequence; valueOf turns it into a String.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/** The mobile operator's name, "" without one. */
	public static String getNetworkName() {
		TelephonyManager tm = (TelephonyManager) CallalinConfig.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// There is no telephony service on some devices. Without a SIM the operator name may be
		// empty.
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** The channel the app was published through (string vr). */
	public static String getQudao() {
		return getString("string/vr");
	}

	/** The staff code the build was made for (string ren). */
	public static String getRenyuan() {
		return getString("string/ren");
	}

	public static String getSystem() {
		return "android " + Build.VERSION.RELEASE;
	}

	/** The app's version name, "" when the package can't be read. */
	public static String getVersionName() {
		Context context = CallalinConfig.getContext();
		try {
			// The package's own info. Any failure or a null versionName gives "".
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	private static String getString(String typeAndName) {
		Context context = CallalinConfig.getContext();
		int id = MiscUtils.getResourcesIdentifier(context, typeAndName);
		// A missing resource has id 0 and gives "" instead of throwing.
		return id == 0 ? "" : context.getString(id);
	}
}
