/*
 * Holds process-wide static settings for the library: the Application, optional plug-ins for
 * assets, the current city and data refreshing, recommendation data, and one small preferences
 * file. setApplication must come first, because the launch-count methods use application directly
 * and other classes get their context through getContext. It also installs the crash handler and
 * starts a thread that caches the located city, province and code. getCachedLocatedData reads that
 * cache back. While nothing is registered, the plug-in getters return null and the other plug-in
 * methods do nothing.
 */
package cn.callalin.android.common.config;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;

import cn.callalin.android.common.exception.DefaultExceptionSubmiter;
import cn.callalin.android.common.exception.CallalinExceptionHandler;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.utils.MiscUtils.LocatedData;

/**
 * 该类用于配置mucang sdk的一些变量，如外部图片resource传入，当前的城市等
 *
 */
public class CallalinConfig {
	
	/**
	 * The same preferences file holds the located-city fields and the launch count, which is
	 * stored under key lc.
	 */
	private static final String LOCATED_DATA = "located_data.db";
	private static final String LOCATED_CITYCODE = "citycode";
	private static final String LOCATED_CITYNAME = "cityname";
	private static final String LOCATED_PROVINCE = "province";
	
	private static AssetReader assetReader;
	private static CityManager cityManager;
	private static Application application;
	private static UpdateDataRefresher refresher;
	private static SoftwareRecommendData softwareRecommendData;
	
	/**
	 * Throws NullPointerException if called before setApplication. commit writes synchronously.
	 */
	public static void setLaunchCount(int count){
		
		SharedPreferences share = application.getSharedPreferences(LOCATED_DATA, 0);
		Editor ed = share.edit();
		ed.putInt("lc", count);
		ed.commit();
	}
	
	/**
	 * Returns 0 when no count has been stored yet.
	 */
	public static int getLaunchCount(){
		SharedPreferences share = application.getSharedPreferences(LOCATED_DATA, 0);
		return share.getInt("lc", 0);
	}
	
	public static Drawable getDrawableOfAssets(String fileName){
		return (assetReader!=null)?assetReader.getDrawableOfAssets(fileName):null;
	}
	
	public static String getCurrentCity(){
		return cityManager!=null?cityManager.getCurrentCity():null;
	}
	
	public static void setCurrentCity(String cityName){
		if(cityManager!=null){
			cityManager.setCurrentCity(cityName);
		}
	}
	
	/**
	 * Must be called before the other methods that use application or getContext. Each call chains
	 * a new CallalinExceptionHandler in front of the current default handler and starts another city
	 * lookup.
	 */
	public static void setApplication(final Application ap){
		application = ap;
		// The previous handler is kept so CallalinExceptionHandler can pass crashes on to it.
		Thread.UncaughtExceptionHandler defh = Thread.getDefaultUncaughtExceptionHandler();
		CallalinExceptionHandler h = new CallalinExceptionHandler(ap, new DefaultExceptionSubmiter(ap), defh);
		Thread.setDefaultUncaughtExceptionHandler(h);
		
		//取得当前的城市
		Thread t = new Thread(){

			@Override
			public void run() {
				// Runs on the new thread, not the caller's. When the lookup returns null, the
				// previously cached values stay as they are.
				LocatedData data = MiscUtils.getLocatedData();
				
				if(data!=null){
					SharedPreferences share = ap.getSharedPreferences(LOCATED_DATA, 0);
					Editor ed = share.edit();
					ed.putString(LOCATED_CITYNAME, data.getCityName());
					ed.putString(LOCATED_CITYCODE, data.getCityCode());
					ed.putString(LOCATED_PROVINCE, data.getProvince());
					ed.commit();
				}
				
			}
			
		};
		
		t.start();
	}
	
	/**
	 * Never returns null. Before setApplication the fields keep the values a new LocatedData has,
	 * and before any city has been cached they are empty strings.
	 */
	public static LocatedData getCachedLocatedData(){
		LocatedData data = new LocatedData();
		if(application!=null){
			SharedPreferences share = application.getSharedPreferences(LOCATED_DATA, 0);
			data.setCityCode(share.getString(LOCATED_CITYCODE, ""));
			data.setCityName(share.getString(LOCATED_CITYNAME, ""));
			data.setProvince(share.getString(LOCATED_PROVINCE, ""));
		}
		
		return data;
	}
	
	public static void setUpdateDataRefresher(UpdateDataRefresher re){
		refresher = re;
	}
	
	public static void setCityManager(CityManager cManager){
		cityManager = cManager;
	}
	
	/**
	 * Returns null instead of throwing when no application has been set.
	 */
	public static String getPackageName(){
		Application ap = getContext();
		return ap!=null?ap.getPackageName():null;
	}
	
	public static Application getContext(){
		return application;
	}
	
	public static SoftwareRecommendData getSoftwareRecommendData() {
		return softwareRecommendData;
	}

	public static void setSoftwareRecommendData(SoftwareRecommendData softwareRecommendData) {
		CallalinConfig.softwareRecommendData = softwareRecommendData;
	}
	
	public static void setAssetReader(AssetReader reader){
		assetReader = reader;
	}
	
	public static void refreshAllUpdateData(){
		if(refresher!=null){
			refresher.refreshAllUpdateData();
		}
	}
}
