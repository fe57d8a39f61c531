/*
 * Requests car insurance price items for one car from a remote gateway and keeps at most one item
 * per category name. doFetchData gets the query URL from buildURL, sends it through
 * HttpUtils.httpGet, parses the JSON reply into CheXianDataItem objects and filters them. buildURL
 * gathers the device IMEI, the app label and version, a location, and a mobile number taken from
 * the "update.db" preferences or else from the SIM line number. It URL-encodes each of these
 * values and places them into URL; buildExtraContent packs the new-car flag, gender and full name
 * into the extra field. CallalinConfig.setApplication must have run first, because every context
 * lookup here goes through CallalinConfig.getContext().
 */
package cn.callalin.android.common.chexian;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.telephony.TelephonyManager;

import cn.callalin.android.common.config.LocationUtils;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchDataUtils {
	
	/**
	 * Filled by buildExtraContent with 0 or 1, then gender, then full name. MessageFormat writes a
	 * null gender or name as the text null.
	 */
	public static final String EXTRA_TEMPLATE="isNewCar:{0}@gender:{1}@fullname:{2}";

	/**
	 * buildURL fills placeholders {0} to {15} in order. Each value is URL-encoded first, so an &
	 * or @ inside a value does not split the query or the extra field.
	 */
	public static final String URL = "https://insurance-gateway.example/gateway?mobile={0}&year={1}&price={2}&expiredMonth={3}&carno={4}&imei={5}&platform={6}&product={7}&version={8}&latitude={9}&longitude={10}&realCarno={11}&rm={12}&action={13}&ins={14}&extra={15}";

	/**
	 * Input for one quote request; buildURL and buildExtraContent read its fields. Strings that
	 * are never set stay null, numbers stay 0 and newCar stays false.
	 */
	public static class CheXianJiSuanCar{
		private int year;
		private float price;
		private String carno;
		private int expiredMonth;
		
		private String realCarNo;
		private String queryInsuranceName;
		private String gender;
		private String fullName;
		private boolean newCar;
		private String phoneNum;
		
		public int getYear() {
			return year;
		}
		public void setYear(int year) {
			this.year = year;
		}
		public float getPrice() {
			return price;
		}
		public void setPrice(float price) {
			this.price = price;
		}
		public String getCarno() {
			return carno;
		}
		public void setCarno(String carno) {
			this.carno = carno;
		}
		public int getExpiredMonth() {
			return expiredMonth;
		}
		public void setExpiredMonth(int expiredMonth) {
			// Only months 1 to 12 are accepted. A value such as 0 or 13 throws before the field
			// changes, so a field that was never validly set stays 0.
			if(expiredMonth>12||expiredMonth<1){
				throw new IllegalArgumentException();
			}
			this.expiredMonth = expiredMonth;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public String getFullName() {
			return fullName;
		}
		public void setFullName(String fullName) {
			this.fullName = fullName;
		}
		public boolean isNewCar() {
			return newCar;
		}
		public void setNewCar(boolean newCar) {
			this.newCar = newCar;
		}
		
		public String getPhoneNum() {
			return phoneNum;
		}
		public void setPhoneNum(String phoneNum) {
			this.phoneNum = phoneNum;
		}
		public String getQueryInsuranceName() {
			return queryInsuranceName;
		}
		public void setQueryInsuranceName(String queryInsuranceName) {
			this.queryInsuranceName = queryInsuranceName;
		}
		public String getRealCarNo() {
			return realCarNo;
		}
		public void setRealCarNo(String realCarNo) {
			this.realCarNo = realCarNo;
		}
		
		
	}
	
	
	/**
	 * Returns an empty list when the reply's result flag is false or missing. It throws if the
	 * reply is not a JSON object, if data is missing, or if an item lacks actualPrice,
	 * marketPrice, type or scope.
	 */
	public static ArrayList<CheXianDataItem> doFetchData(CheXianJiSuanCar data)throws Exception{
		String url="";
		// If package info lookup fails, url stays the empty string and that string is passed to
		// httpGet.
		try {
			url = buildURL(data);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String back = HttpUtils.httpGet(url);
		
		JSONObject j = new JSONObject(back);
		boolean result = j.optBoolean("result");
		ArrayList<CheXianDataItem> kept = new ArrayList<CheXianDataItem>();
		
		if(result){
			JSONArray array = j.getJSONArray("data");
			ArrayList<CheXianDataItem> list = new ArrayList<CheXianDataItem>();
			for(int i=0;i<array.length();i++){
				CheXianDataItem item = new CheXianDataItem();
				JSONObject obj = array.getJSONObject(i);
				
				item.setActualPrice(obj.getInt("actualPrice"));
				item.setMarketPrice(obj.getInt("marketPrice"));
				item.setType(obj.getString("type"));
				item.setScope(obj.getString("scope"));
				
				list.add(item);
			}
			
			// For each name, in this order, takes the first item whose type contains it. The
			// result therefore holds at most three entries, ordered by these names rather than by
			// the reply. Items matching none of the names are dropped, and an item whose type
			// contains two of the names can appear twice.
			String[] names = new String[]{"热门","全面","基本"};
			for(int i=0;i<names.length;i++){
				for(CheXianDataItem item:list){
					if(item.getType().contains(names[i])){
						kept.add(item);
						break;
					}
				}
			}
			
		}
		
		return kept;
	}

	/**
	 * NameNotFoundException can come only from the two package lookups. A failed location lookup
	 * is caught, which leaves both coordinates at 0.
	 */
	private static String buildURL(CheXianJiSuanCar data) throws PackageManager.NameNotFoundException{
		String IMEI = MiscUtils.getIMEI();
		
		PackageManager packManager = CallalinConfig.getContext().getPackageManager();
		PackageInfo packInfo = packManager.getPackageInfo(CallalinConfig.getContext().getPackageName(), 0);
		ApplicationInfo appInfo = packManager.getApplicationInfo(CallalinConfig.getContext().getPackageName(), 0);
		String appName = packManager.getApplicationLabel(appInfo).toString();
		String appVersion = packInfo.versionName;
		
		Location cuLocation = null;
		try {
			// Returns the poller's cached location if there is one; otherwise a fresh lookup is
			// made with a 2000 ms timeout.
			cuLocation = LocationUtils.getCurrentLocation(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		double latitude = 0;
		double longitude = 0;
		if(cuLocation!=null){
			latitude = cuLocation.getLatitude();
			longitude = cuLocation.getLongitude();
		}
		
		String sharedName = "update.db";
		SharedPreferences share = CallalinConfig.getContext().getSharedPreferences(sharedName, 0);
		String realMobile = share.getString("p", "");
		
		// A stored number always wins, and the SIM line number is read only when none is stored.
		// getLine1Number may itself return null.
		if(MiscUtils.isEmpty(realMobile)){
			TelephonyManager tManager = (TelephonyManager) CallalinConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			realMobile = tManager.getLine1Number();
		}
		
		// Numbers are turned into text by concatenation, so a price of 12.5f becomes 12.5 and a
		// missing location becomes 0.0.
		return MessageFormat.format(URL,
				
				MiscUtils.safeURLEncode(data.getPhoneNum(), "utf8"),
				MiscUtils.safeURLEncode(data.getYear()+"", "utf8"),
				MiscUtils.safeURLEncode(data.getPrice()+"", "utf8"),
				MiscUtils.safeURLEncode(data.getExpiredMonth()+"", "utf8"),
				MiscUtils.safeURLEncode(data.getCarno(), "utf8"),
				MiscUtils.safeURLEncode(IMEI, "utf8"),
				MiscUtils.safeURLEncode("Android", "utf8"),
				MiscUtils.safeURLEncode(appName, "utf8"),
				MiscUtils.safeURLEncode(appVersion, "utf8"),
				MiscUtils.safeURLEncode(latitude+"", "utf8"),
				MiscUtils.safeURLEncode(longitude+"", "utf8"),
				MiscUtils.safeURLEncode(data.getRealCarNo(), "utf8"),
				MiscUtils.safeURLEncode(realMobile, "utf8"),
				MiscUtils.safeURLEncode("upload", "utf8"),
				MiscUtils.safeURLEncode(data.getQueryInsuranceName(), "utf8"),
				MiscUtils.safeURLEncode(buildExtraContent(data),"utf8")
				);
	}

	/**
	 * Example: newCar true, gender m and fullName A give isNewCar:1@gender:m@fullname:A.
	 */
	private static String buildExtraContent(CheXianJiSuanCar data) {
		String isNewCar = "0";
		if(data.isNewCar()){
			isNewCar = "1";
		}
		return MessageFormat.format(EXTRA_TEMPLATE, isNewCar,data.getGender(),data.getFullName());
	}

}
