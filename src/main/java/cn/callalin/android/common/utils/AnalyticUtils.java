/*
 * Offers a static analytics interface of page, error, event and timed-event calls, all of which do
 * nothing here. getOnlineConfig always returns null, so callers must handle a null configuration
 * value.
 */
package cn.callalin.android.common.utils;

import android.content.Context;

import java.util.Map;

public class AnalyticUtils {
	
	private AnalyticUtils() {
		
	}
	
/**
 * Returns null for every key, whatever the context.
 */
public static String getOnlineConfig(Context context, String key) {
	return null;
}

	public static void onResume(Context context) {
		
	}
	
	public static void onPause(Context context) {
		
	}
	
	public static void onError(Context context) {
		
	}
	
	public static void onError(Context context, Throwable tw) {
		
	}
	
	public static void onEvent(Context context, String id, Map<String, String> map) {
		
	}
	
	public static void onEventBegin(Context context, String id) {
		
	}
	
	public static void onEventEnd(Context context, String id) {
		
	}
	
	/**
	 * The duration is accepted and ignored, like every other argument in this class.
	 */
	public static void onEventDuration(Context context, String id, long duration) {
			
	}
	
	public static void onEventDuration(Context context, String id, Map<String, String> map, long duration) {
		
	}
	
	public static void onEvent(Context context, String eventId, String attribute) {
		
	}
	
	public static void onEvent(Context context, String eventId) {
		
	}
	
	public static void updateOnlineConfig(Context context) {
		
	}
}
