package cn.callalin.android.common.utils;

import android.content.Context;

/**
 * Page views, handed to AnalyticUtils (whose methods record nothing).
 */
public class StatisticsUtils {

	/**
	 * The only instance; the private constructor keeps every caller on this one.
	 */
	private static final StatisticsUtils INSTANCE = new StatisticsUtils();

	private StatisticsUtils() {
	}

	public static StatisticsUtils getInstance() {
		return INSTANCE;
	}

	public void onResume(Context context, String page) {
		AnalyticUtils.onResume(context);
	}

	public void onPause(Context context, String page) {
		AnalyticUtils.onPause(context);
	}
}
