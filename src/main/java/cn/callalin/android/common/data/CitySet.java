package cn.callalin.android.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A province (or municipality) with its cities, as SelectCity lists them.
 */
public class CitySet implements Parcelable {

	private final String label;
	private final List<String> cityList;

	public CitySet(String label, List<String> cityList) {
		this.label = label;
		// A null list becomes an empty one, so getCityList never returns null.
		this.cityList = cityList == null ? new ArrayList<String>() : cityList;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * This is the held list itself, so changes to it show in this set.
	 */
	public List<String> getCityList() {
		return cityList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeStringList(cityList);
	}

	public static final Parcelable.Creator<CitySet> CREATOR = new Parcelable.Creator<CitySet>() {
		@Override
		public CitySet createFromParcel(Parcel source) {
			// The read order must match writeToParcel: the label first, then the cities.
			String label = source.readString();
			List<String> cities = new ArrayList<String>();
			source.readStringList(cities);
			return new CitySet(label, cities);
		}

		@Override
		public CitySet[] newArray(int size) {
			return new CitySet[size];
		}
	};
}
