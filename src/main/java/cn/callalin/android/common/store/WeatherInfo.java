package cn.callalin.android.common.store;

import cn.callalin.android.common.utils.MiscUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * One day's weather of a city, as the weather service gives it.
 */
public class WeatherInfo implements Serializable {

	/**
	 * Keep this value, so copies serialized earlier still read back; changing it makes them fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field holds the service's text as given and is null until set.
	 */
	private String city;
	/** yyyy-MM-dd */
	private String date;
	private String degree;
	private String detail;
	private String wind;
	private String xicheDetail;
	private String xicheLevel;
	/** the plate digits that may not drive, such as "1,6" */
	private String restrictNumber;
	private String ganzhiDate;
	private String lunarDate;
	private String nextFestival;

	/** The day, or null when date is not yyyy-MM-dd. */
	public Date getCurrentDate() {
		// The date is parsed on each call, not kept. A date not in yyyy-MM-dd gives null, so
		// callers must check.
		return MiscUtils.parseDate(date, "yyyy-MM-dd");
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public String getXicheDetail() {
		return xicheDetail;
	}

	public void setXicheDetail(String xicheDetail) {
		this.xicheDetail = xicheDetail;
	}

	public String getXicheLevel() {
		return xicheLevel;
	}

	public void setXicheLevel(String xicheLevel) {
		this.xicheLevel = xicheLevel;
	}

	public String getRestrictNumber() {
		return restrictNumber;
	}

	public void setRestrictNumber(String restrictNumber) {
		this.restrictNumber = restrictNumber;
	}

	public String getGanzhiDate() {
		return ganzhiDate;
	}

	public void setGanzhiDate(String ganzhiDate) {
		this.ganzhiDate = ganzhiDate;
	}

	public String getLunarDate() {
		return lunarDate;
	}

	public void setLunarDate(String lunarDate) {
		this.lunarDate = lunarDate;
	}

	public String getNextFestival() {
		return nextFestival;
	}

	public void setNextFestival(String nextFestival) {
		this.nextFestival = nextFestival;
	}
}
