/*
 * Fetches a multi-day forecast for a city as a JSON array from a web service and turns each
 * element into a WeatherInfo, keeping entries from today on. It also maps a forecast's description
 * text to an icon path through a name-to-id table in the app assets. It reads the current city
 * from shared preferences to decide whether restrictions are shown.
 */
package cn.callalin.android.common.weather.utils;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.store.WeatherInfo;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {

	private static final String WEATHER_URL = "http://api.weather.example/weather.ashx?city={0}";
	public static String DEFAULT_CITY = "北京";
	
	/**
	 * 从网络获取天气信息列表
	 * 
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static final List<WeatherInfo> refreshWeatherInfoList(String aCity)
			throws IOException, JSONException {
		
		List<WeatherInfo> list = new ArrayList<WeatherInfo>();
		
		String url = MessageFormat.format(WEATHER_URL, URLEncoder.encode(
				aCity, "UTF-8"));
		String content = HttpUtils.httpGet(url);
		JSONArray root = new JSONArray(content);
		// Each element must carry all nine keys read below; getString throws JSONException on a
		// missing one, which aborts the whole refresh.
		for(int i=0; i<root.length(); i++){
			JSONObject obj = root.getJSONObject(i);
			
			String citys = obj.getString("City");
			String date = obj.getString("Day");//2012-05-13
			String detail = obj.getString("Detail");//晴转小雨
			String wind = obj.getString("Wind");//北风2级 
			String degree = obj.getString("Degree");//10℃到20℃
			String xicheLevel = obj.getString("XiCheLevel");//洗车指数 适宜 
			String xicheDetail = obj.getString("XiCheDetail");//洗车指数详细 当天和两天天气较好，适宜洗车
			String restrict = obj.getString("XianXing");//限行
			String note = obj.getString("Note");//5月8日 丁卯年四月十八|昨日立夏五更初一鸟啼人未起|母亲节
			
			// Appending two separators and splitting with limit -1 guarantees at least three
			// parts: "a|b|c" gives a, b, c and two empty strings, and a note without separators
			// gives itself and two empty strings.
			String[] notes = (note + "||").split("\\|", -1);
			
			WeatherInfo info = new WeatherInfo();
			info.setCity(citys);
			info.setDate(date);
			info.setDegree(degree);
			info.setDetail(detail);
			info.setWind(wind);
			info.setXicheDetail(xicheDetail);
			info.setXicheLevel(xicheLevel);
			info.setRestrictNumber(restrict);
			info.setGanzhiDate(notes[0]);
			info.setLunarDate(notes[1]);
			info.setNextFestival(notes[2]);
			
			list.add(info);
		}
		
		//只返回从今天开始的天气信息
		//如果没有今天的信息，则返回全部
		List<WeatherInfo> another = new ArrayList<WeatherInfo>();
		Date now = new Date();
		// flag becomes non-negative at the first entry dated today, and that entry and every later
		// one is kept; for yesterday, today, tomorrow the result is today and tomorrow.
		int flag = -1;
		for(WeatherInfo info : list){
			Date date = info.getCurrentDate();
			if(MiscUtils.isTheSameDay(now, date)){
				flag = 0;
			}
			if(flag >=0){
				flag++;
				another.add(info);
			}
		}
		
		if(another.isEmpty()){
			another = list;
		}
		return another;
	}
	
	public static String getCurrentWeatherImagePath(WeatherInfo info){
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		
		//弄清楚当前天空的云形状
		String key = info.getDetail();
		Map<String, Integer> map = new HashMap<String, Integer>();
		int id = 1;
		try {
			boolean isNight = false;
			// Night here covers 21:00 to 04:59.
			if(hour > 20 || hour < 5){
				isNight = true;
			}
			InputStream is = CallalinConfig.getContext().getAssets().open("data/weather/name2id.txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String content = null;
			// Each asset line must read name:id; a line without a colon or with a non-numeric id
			// throws, and the catch leaves id at 1.
			while((content = in.readLine()) != null){
				String[] array = content.split(":");
				map.put(array[0], Integer.parseInt(array[1]));
			}
			in.close();
			String name = "晴";
			// An exact match uses the description's own id, replaced at night by the "晚_"-prefixed
			// entry when one exists.
			if(map.get(key) != null){
				id = map.get(key);
				if(isNight){
					//夜晚
					if(map.get("晚_"+key) != null){
						id = map.get("晚_"+key);
					}
				}else{
					//白天
					id = map.get(key);
				}
			}else if(key.contains("转") || key.contains("到")){
				// A compound description is split on 转, or on 到 if that gives fewer than two
				// parts; the part with the highest id above 1 wins, and name stays 晴 when none
				// does, so the night lookup then uses 晚_晴.
				String[] array = key.split("转");
				//暂时的处理方式: 如果不符合以上情况，取两个天气中形状号最大的   
				if(array.length < 2){
					array = key.split("到");
				}
				for(String sub : array){
					if(map.get(sub) != null && map.get(sub) > id){
						id = map.get(sub);
						name = sub;
					}
				}
				
				if(isNight && map.get("晚_"+name) != null){
					id = map.get("晚_"+name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "data/weather/" + id + ".png";
	}
	
	//晚上七点到早晨六点之间算作夜晚
	public static boolean isNight(){
		boolean result = false;
		
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hour 6 counts as night, so the window runs from 19:00 to 06:59.
		if(hour >= 19 || hour <= 6){
			result = true;
		}
		
		return result;
	}
	
	public static String getCurrentCity(){
		// Falls back to DEFAULT_CITY when no city is stored; that field is public and not final,
		// so callers can change the fallback.
		return MiscUtils.getSharepreferenceValue("setting.db", "currentCity", DEFAULT_CITY);
	}
	
	public static boolean isShowRestriction(){
		boolean result = false;
		
		String city = getCurrentCity();
		if(MiscUtils.isEquals(city, "北京")){
			result = true;
		}
		
		return result;
	}
}
