/*
 * Routes an address string to one of two targets. Callalin-scheme addresses become a broadcast
 * whose action is looked up by the address host in a process-wide map. HTTP-style addresses are
 * loaded into a UrlLoader. The map is filled and emptied through the singleton instance, so hosts
 * must be registered before addresses for them arrive.
 */
package cn.callalin.android.common.utils;

import android.content.Intent;
import android.net.Uri;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.data.UrlLoader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动作处理器
 * 	   <pre>
 * 
 * 	   资源格式：
 * 			   1.协议头：callalin://（格式：callalin://其他地址）
 * 
 * 			   2.直接发送广播的资源
 * 
 * 					按host在映射表中查找要发送的广播action
 * 
 * 			   3.加载网页的资源
 * 					地址一样，包括#号后的都一样
 * 
 * 	  </pre>
 */
public class ActionHandler {
	
	/**
	 * Extra key under which the broadcast carries the full original address, so receivers can read
	 * its path and query.
	 */
	public static final String INTENT_URI = "__uri__";
	
	private static ActionHandler instance = null;
	/**
	 * Maps a host to its broadcast action; registering the same host again replaces its previous
	 * action.
	 */
	private Map<String, String> actionMapping = new LinkedHashMap<String, String>();
	
	private ActionHandler() {
		
	}
	
	public static synchronized ActionHandler getInstance() {
		if (instance == null) {
			instance = new ActionHandler();
		}
		return instance;
	}
	
	public void addActionHandler(String host, String action) {
		actionMapping.put(host, action);
	}
	
	public void removeActionHandler(String host) {
		actionMapping.remove(host);
	}
	
	public boolean handleAction(String action, UrlLoader webView) {
		try {
			Uri uri = Uri.parse(action);
			String scheme = uri.getScheme();
			if ("callalin".equals(scheme)) {
				String host = uri.getHost();
				String broadcastAction = actionMapping.get(host);
				if (MiscUtils.isNotEmpty(broadcastAction)) {
					Intent intent = new Intent(broadcastAction);
					intent.putExtra(INTENT_URI, action);
					CallalinConfig.getContext().sendBroadcast(intent);
					return true;
				}
			} else if (scheme.startsWith("http")) {
				webView.loadUrl(action);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same as the web view variant but only handles the callalin scheme; http addresses return false
	 * here.
	 */
	public boolean handleAction(String action) {
		try {
			Uri uri = Uri.parse(action);
			String scheme = uri.getScheme();
			if ("callalin".equals(scheme)) {
				String host = uri.getHost();
				String broadcastAction = actionMapping.get(host);
				if (MiscUtils.isNotEmpty(broadcastAction)) {
					Intent intent = new Intent(broadcastAction);
					intent.putExtra(INTENT_URI, action);
					CallalinConfig.getContext().sendBroadcast(intent);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
