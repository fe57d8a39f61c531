/*
 * Keeps app settings in one lazily created singleton backed by a private SharedPreferences file.
 * Construction loads the raw configuration JSON, the form injection URL whitelist and the tips
 * flag, and save writes all three back. When a new configuration arrives, a whitelist is parsed
 * from its data object and replaces the stored one only if it is non-empty. The whitelist is
 * persisted as a comma-joined string.
 */
package com.zenranix.jiakao.android.kemu3.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.callalin.android.common.utils.MiscUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Setting {

	private final static String SHARE_NAME = "settingShare";

	private String config;

	private ArrayList<String> formInjectWhiteList;

	/**是否显示tips*/
	private boolean showTips;
	
	private static Setting setting;

	/**
	 * The constructor is private so the only instance comes from getInstance, already filled from
	 * preferences.
	 */
	private Setting() {
		init();
	}

	/**
	 * Lazy creation under the class lock; it is called from both the configuration thread and
	 * other callers.
	 */
	public static synchronized Setting getInstance() {
		if (setting == null) {
			setting = new Setting();
		}
		return setting;
	}

	public void save() {
		SharedPreferences share = MyApplication.getInstance()
				.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		Editor edit = share.edit();
		edit.putString("config", config);
		edit.putString("formInjectWhiteList",
				whiteListToString(formInjectWhiteList));
		edit.putBoolean("showTips", showTips);
		// commit writes synchronously and blocks the calling thread until the preferences file is
		// stored.
		edit.commit();
	}

	public void init() {
		SharedPreferences share = MyApplication.getInstance()
				.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		config = share.getString("config", "");
		formInjectWhiteList = getWhiteListFromString(share.getString(
				"formInjectWhiteList", ""));
		showTips = share.getBoolean("showTips", false);
	}

	/**
	 * Joins the entries with commas and then drops the trailing comma, so [a, b] becomes "a,b". A
	 * null or empty list gives an empty string.
	 */
	private String whiteListToString(ArrayList<String> whiteList) {
		StringBuilder builder = new StringBuilder();
		if (MiscUtils.isNotEmpty(whiteList)) {
			for (String str : whiteList) {
				builder.append(str).append(",");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	private ArrayList<String> getWhiteListFromString(String whiteString) {
		ArrayList<String> list = null;
		// An empty stored string yields null rather than an empty list, while "a,b" yields [a, b].
		// Entries must therefore contain no commas to survive a save and reload.
		if (MiscUtils.isNotEmpty(whiteString)) {
			list = new ArrayList<String>();
			String[] ss = whiteString.split(",");
			for (String string : ss) {
				list.add(string);
			}
		}
		return list;
	}

	private ArrayList<String> getWhiteList(String config, String jsonKey) {
		ArrayList<String> list = null;
		if (MiscUtils.isNotEmpty(config)) {
			list = new ArrayList<String>();
			try {
				JSONObject json = new JSONObject(config);
				JSONObject data = json.optJSONObject("data");
				String whiteListData = data.optString(jsonKey);
				// A data object without this key falls back to a built-in JSON array of regex
				// patterns.
				if (MiscUtils.isEmpty(whiteListData)) {
					whiteListData = "[\".*appvendor\\.example.*\",\".*drivingguide\\.example.*\",\".*vendorhub\\.example.*\"]";
				}
				JSONArray urlWhiteListArray = new JSONArray(whiteListData);
				if (urlWhiteListArray != null) {
					for (int i = 0; i < urlWhiteListArray.length(); i++) {
						list.add(urlWhiteListArray.getString(i));
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returns null for an empty config, and an empty or partly filled list if parsing throws.
		return list;
	}

	public String getConfiguration() {
		return config;
	}

	public void setConfiguration(String config) {
		this.config = config;
		ArrayList<String> formInjectWhiteList = getWhiteList(config,
				"webview_forminject_whitelist");
		// A parse that is empty or fails keeps the previous whitelist, so a bad configuration
		// cannot clear it.
		if (MiscUtils.isNotEmpty(formInjectWhiteList)) {
			this.formInjectWhiteList = formInjectWhiteList;
		}
	}

	public ArrayList<String> getFormInjectWhiteList() {
		return formInjectWhiteList;
	}

	public void setFormInjectWhiteList(ArrayList<String> formInjectWhiteList) {
		this.formInjectWhiteList = formInjectWhiteList;
	}

	public boolean isShowTips() {
		return showTips;
	}

	public void setShowTips(boolean showTips) {
		this.showTips = showTips;
	}

}
