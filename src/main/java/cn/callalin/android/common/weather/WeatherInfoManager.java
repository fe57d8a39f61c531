/*
 * Caches the last downloaded weather list for one city, with the time it was stored, in a
 * serialized file on the device. The single instance loads that file when first requested. Callers
 * ask isNeedToRefresh, fetch a fresh list elsewhere and pass it to updateWeatherInfoList, which
 * stamps the time and rewrites the file. The restriction queries read today's or tomorrow's
 * entries from this cached list.
 */
package cn.callalin.android.common.weather;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.store.WeatherInfo;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 天气信息管理器
 */
public class WeatherInfoManager {

	private static WeatherInfoManager instance;
	
	private static final String DATA_FILE = "WeatherInfoManagerV4.dat";
	
	/**
	 * Stays empty when the file cannot be read; lastUpdateTime then stays null, so isNeedToRefresh
	 * still returns true.
	 */
	private String city = "";
	private Date lastUpdateTime;
	private List<WeatherInfo> weatherInfoList;
	
	WeatherInfoManager() {
		init();
	}
	
	public static synchronized WeatherInfoManager getInstance() {
		if (instance == null) {
			instance = new WeatherInfoManager();
		}
		return instance;
	}
		
	public boolean isNeedToRefresh(){
		boolean result = false;
		
		String oilCity = CallalinConfig.getCurrentCity();
		// A refresh is due when the configured city differs from the cached one, nothing was ever
		// stored, or the last store was on another calendar day, so data stored at 23:59 is stale
		// at 00:00.
		if(!MiscUtils.isEquals(oilCity, city)
				|| lastUpdateTime == null
				|| !MiscUtils.isTheSameDay(lastUpdateTime, new Date())){
			
			result = true;
		}
		
		return result;
	}
	
	public List<String> getTodayRestriction(){
		List<String> list = new ArrayList<String>();
		
		Date now = new Date();
		if(weatherInfoList != null){
			for(WeatherInfo info : weatherInfoList){
				if(MiscUtils.isTheSameDay(info.getCurrentDate(), now) && !MiscUtils.isEmpty(info.getRestrictNumber())){
					// Numbers are split on commas without trimming, so "1,6" yields "1" and "6",
					// while "1, 6" keeps the space in " 6".
					String[] array = info.getRestrictNumber().split(",");
					for(String no : array){
						list.add(no);
					}
				}
			}
		}
		return list;
	}
	
	public List<String> getTomorrowRestriction(){
		List<String> list = new ArrayList<String>();
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 1);
		
		if(weatherInfoList != null){
			for(WeatherInfo info : weatherInfoList){
				if(MiscUtils.isTheSameDay(info.getCurrentDate(), cal.getTime()) && !MiscUtils.isEmpty(info.getRestrictNumber())){
					String[] array = info.getRestrictNumber().split(",");
					for(String no : array){
						list.add(no);
					}
				}
			}
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private void init(){
		File file = DataUtils.createIfNotExistsOnPhone(DATA_FILE);
		
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			// Reads must follow the write order in save: list, date, then city; a failure midway
			// leaves the fields read so far assigned.
			weatherInfoList = (List<WeatherInfo>) in.readUnshared();
			lastUpdateTime = (Date) in.readUnshared();
			city = in.readUTF();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			DataUtils.close(in);
		}
		
		// Ensures a non-null list after loading, which getWeatherInfoList needs for its copy.
		if(weatherInfoList == null){
			weatherInfoList = new ArrayList<WeatherInfo>();
		}
	}
	
	private void save(){
		File file = DataUtils.createIfNotExistsOnPhone(DATA_FILE);
		
		ObjectOutputStream out = null;
		try {
			// The whole file is rewritten each time; if writing fails, the in-memory fields still
			// hold the new values.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeUnshared(weatherInfoList);
			out.writeUnshared(lastUpdateTime);
			out.writeUTF(city);
			out.flush();
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			DataUtils.close(out);
		}
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the lastUpdateTime
	 */
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @return the weatherInfoList
	 */
	public List<WeatherInfo> getWeatherInfoList() {
		//返回列表的copy以防止直接被修改
		return new ArrayList<WeatherInfo>(weatherInfoList);
	}
	
	/**
	 * 更新指定城市的天气数据
	 * 
	 * @param list
	 * @param currentCity
	 */
	public void updateWeatherInfoList(List<WeatherInfo> list,
			String currentCity) {
		
		// Keeps the caller's list reference and stamps the current time, so isNeedToRefresh
		// returns false for the rest of the day while currentCity matches the configured city.
		this.weatherInfoList = list;
		this.lastUpdateTime = new Date();
		this.city = currentCity;
		
		save();
	}
}
