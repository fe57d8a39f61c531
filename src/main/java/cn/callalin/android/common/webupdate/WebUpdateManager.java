/*
 * Keeps downloadable content modules current. Each module's directory path is stored in the
 * webUpdate.db preferences under its name, and its version comes from a __desc__ properties file
 * in that directory or, lacking one, from initModuleVersion's table. checkUpdate sends names and
 * versions to a gateway on a background thread; each module in the reply is downloaded,
 * md5-checked, unpacked into a new directory that replaces the old one, and recorded with a new
 * descriptor.
 */
package cn.callalin.android.common.webupdate;

import android.content.SharedPreferences;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebUpdateManager {

	private static final String PREFS_NAME = "webUpdate.db";
	private static final String GATEWAY_URL = "https://webupdate.service.example/Gateway";
	private static final String DESC = "__desc__";
	
	/**
	 * Initial versions used only while a module directory has no descriptor; modules absent here
	 * fall back to 0.
	 */
	private static final Map<String, Integer> versionMap = new HashMap<String, Integer>();

	//设置模块的初始版本号，模块还没有描述文件时使用
	public static void initModuleVersion(String name, int version){
		versionMap.put(name, version);
	}
	
	private static WebUpdateManager instance = new WebUpdateManager();
	
	private WebUpdateManager(){}
	
	public static WebUpdateManager getInstance(){
		return instance;
	}
	
	public void checkUpdate(final WebUpdateListener listener, final String... modules){
		new Thread() {
			public void run() {
				// Both callbacks run on the new thread, not the caller's, and updateFinished runs
				// even when the check throws.
				if(listener != null){
					listener.updateStarted();
				}
				try {
					doCheckUpdate(modules);
				}catch(Exception e) {
					e.printStackTrace();
				}finally{
					if(listener != null){
						listener.updateFinished();
					}
				}
			};
		}.start();
	}
	
	public static String postGateway(Map<String, Object> data) throws Exception {
		JSONObject json = new JSONObject(data);
		String jsonString = json.toString();
		return HttpUtils.httpPost(GATEWAY_URL, jsonString);
	}
	
	private Map<String, Object> readModuleInfo(String module) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		File dir = getDirByModuleName(module, true);
		File desc = new File(dir, DESC);
		
		map.put("module", module);
		map.put("path", dir.getAbsolutePath());
		if(desc.exists()){
			map.put("version", MiscUtils.parseInt(DataUtils.readPropertiesFromFile(desc).getProperty("version"), 0));
		}else{
			Integer version = versionMap.get(module);
			if(version == null){
				version = 0;
			}
			map.put("version", version);
		}
		
		return map;
	}
	
	private void doCheckUpdate(String... modules) throws Exception {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("action", "update");
		
		JSONArray list = new JSONArray();
		for(String module : modules) {
			Map<String, Object> moduleInfo = readModuleInfo(module);
			// Only module and version are sent; the local path stays on the device.
			moduleInfo.remove("path");
			list.put(new JSONObject(moduleInfo));
		}
		data.put("data", list);
		
		String back = postGateway(data);
		JSONObject json = new JSONObject(back);
		// A reply whose result is false or absent is treated as a failure.
		if (!json.optBoolean("result")) {
			throw new IOException("网络连接失败！");
		}
		
		JSONArray array = json.optJSONArray("data");
		if(array == null || array.length() <= 0) {
			return;
		}
		
		for(int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			// Modules are handled one by one; a failure in one is caught inside handleModuleUpdate
			// and the loop continues.
			handleModuleUpdate(obj);
		}
	}

	private void handleModuleUpdate(JSONObject json){
		File file = new File(DataUtils.getTempDir(), MiscUtils.getUUID());
		try {
			String md5 = json.getString("md5");
			String module = json.getString("module");
			String url = json.getString("url");
			int version = json.getInt("version");
			
			DataUtils.downloadURLToFile(url, file, md5);
			// With saveIfNotExists false, a module without a recorded directory gets a fresh empty
			// one, which is deleted two steps later.
			File oldDir = getDirByModuleName(module, false);
			File newDir = getDirByUUID(MiscUtils.getUUID());
			
			DataUtils.extractZipFile(file, newDir);
			DataUtils.deleteFileOrDir(oldDir);
			// The new path is recorded before the descriptor is written, so if writing __desc__
			// fails the module points at the new content but readModuleInfo takes its version from
			// versionMap.
			save(module, newDir.getAbsolutePath());
			
			Properties pro = new Properties();
			pro.setProperty("module", module);
			pro.setProperty("version", String.valueOf(version));
			DataUtils.savePropertiesToFile(pro, new File(newDir, DESC));
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The downloaded zip is temporary and is removed whether or not the update succeeded.
			DataUtils.deleteFile(file);
		}
	}
	
	private SharedPreferences getSharedPreferences(){
		return CallalinConfig.getContext().getSharedPreferences(PREFS_NAME, 0);
	}
	
	private void save(String key, String value){
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private File getDirByUUID(String uuid){
		return DataUtils.createDirIfNotExists(uuid);
	}
	
	//key不存在或者模块目录不存在时，都要创建新目录
	//创建新目录时，如果需要保存，就把路径保存到sp里
	private File getDirByModuleName(String moduleName, boolean saveIfNotExists){
		SharedPreferences sp = getSharedPreferences();
		String dirPath = sp.getString(moduleName, "");
		
		boolean needCreateNewFile = false;
		// A recorded path whose directory no longer exists is treated like no path, so a new
		// directory is created and, if requested, recorded in its place.
		if(MiscUtils.isEmpty(dirPath)){
			needCreateNewFile = true;
		}else{
			File file = new File(dirPath);
			if(!file.exists()){
				needCreateNewFile = true;
			}
		}
		
		File file = null;
		if(needCreateNewFile){
			String uuid = MiscUtils.getUUID();
			file = DataUtils.createDirIfNotExists(uuid);
			
			if(saveIfNotExists){
				save(moduleName, file.getAbsolutePath());
			}
		}else{
			file = new File(dirPath);
		}
		
		return file;
	}
	
	/**
	 * 读取模块的目录和版本信息
	 * 
	 * @param moduleName
	 * @return
	 */
	public WebUpdateData getModuleData(String moduleName){
		Map<String, Object> info = readModuleInfo(moduleName);
		
		WebUpdateData data = new WebUpdateData();
		// readModuleInfo asks for saving, so this path is a directory recorded for the module,
		// created on first access.
		data.folderPath = String.valueOf(info.get("path"));
		data.moduleName = moduleName;
		data.version = (Integer) info.get("version");
		
		return data;
	}
	
	public interface WebUpdateListener{
		
		public void updateStarted();
		public void updateFinished();
	}
}
