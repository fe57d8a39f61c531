package cn.callalin.android.common.config;

/**
 * Holds the current city name for CallalinConfig.
 */
public interface CityManager {
	
	String getCurrentCity();
	
	void setCurrentCity(String cityName);
	
}
