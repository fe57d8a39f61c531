/*
 * Lets the user pick a place from a list and hands the chosen string back to the caller as a
 * result extra. At province level it reads CitySet entries from the launching intent and shows
 * their labels. Tapping one either returns it at once or starts a second instance of this activity
 * at city level with that province's cities. The nested instance's result comes back through
 * onActivityResult, which forwards it and finishes this instance too, so the original caller
 * receives a single string.
 */
package cn.callalin.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.data.CitySet;
import cn.callalin.android.common.data.MyCityWithPinyin;
import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.utils.StatisticsUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectCity extends Activity {
	/**
	 * Extra keys and level values shared by callers and by the nested city-level launch;
	 * RESULT_SELECT_CITY names the extra that holds the chosen string in the result intent.
	 */
	public static final String INTENT_SELECTED_CITY = "__selected_key__";
	public static final String INTENT_SELECT_LEVEL = "__selected_level_";
	public static final String RESULT_SELECT_CITY = "__select_city_result__";
	public static final String INTENT_DATA_LIST = "__data_list__";
	public static final String INTENT_CITY_LIST = "__city_list__";
	public static final String INTENT_TITLE = "__title__";
	public static final int REQUEST_SELECT_CITY = 1244;
	public static final int SELECT_LEVEL_PROVINCE = 1;
	public static final int SELECT_LEVEL_CITY = 2;

	private String selectedCity;
	/**
	 * Labels shown in the list, index-aligned with list positions; at city level this starting
	 * empty list is replaced by the one from the intent.
	 */
	private ArrayList<String> cityList = new ArrayList<String>();
	private int selectedLevel;
	private ProgressBar progressBar;
	private Button locateBtn;
	private Handler handler = new Handler();
	/**
	 * Set only at province level, and findByLabel scans it, so it must not be used at city level.
	 */
	private List<CitySet> dataList;

	private static final String LOCATE_URL = "http://api.locate.example/ip.ashx?lat={0}&lng={1}";

	private static final class ListItemCache {
		public View header;
		public TextView headerLabel;
		public View line;
		public TextView label;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city);

		// initData must run first because the adapter and click listener built in initUI read
		// cityList and selectedLevel.
		initData();
		initUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the nested city-level instance are forwarded; if the user backs out of
		// it, this province list stays open for another choice.
		if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_CITY) {
			String city = data.getStringExtra(RESULT_SELECT_CITY);
			returnToCaller(city);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticUtils.onResume(this);
		// The same page label goes to the statistics helper in onResume and onPause so the two
		// calls pair up.
		StatisticsUtils.getInstance().onResume(this, "选择城市");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticUtils.onPause(this);
		StatisticsUtils.getInstance().onPause(this, "选择城市");
	}

	/**
	 * In a nested instance, finishing with RESULT_OK here is what triggers the parent's
	 * onActivityResult.
	 */
	private void returnToCaller(String city) {
		Intent result = new Intent();
		result.putExtra(RESULT_SELECT_CITY, city);
		setResult(RESULT_OK, result);
		finish();
	}

	private void initData() {
		Intent intent = getIntent();
		selectedCity = intent.getStringExtra(INTENT_SELECTED_CITY);
		// The level defaults to province when the extra is absent.
		selectedLevel = intent.getIntExtra(INTENT_SELECT_LEVEL, SELECT_LEVEL_PROVINCE);
		String title = intent.getStringExtra(INTENT_TITLE);

		// The layout's own title stays unless a non-empty title extra is given.
		if (!MiscUtils.isEmpty(title)) {
			TextView titleView = (TextView) findViewById(R.id.select_city_title);
			titleView.setText(title);
		}

		if (selectedCity == null) {
			selectedCity = " ";
		}

		if (selectedLevel == SELECT_LEVEL_PROVINCE) {
			// At province level the data-list extra must be present, because the loop iterates it
			// without a null check.
			dataList = getIntent().getParcelableArrayListExtra(INTENT_DATA_LIST);
			for (CitySet set : dataList) {
				cityList.add(set.getLabel());
			}
		} else {
			cityList = intent.getStringArrayListExtra(INTENT_CITY_LIST);
		}
	}
	
	/**
	 * Linear scan that returns the first CitySet whose label matches, so with duplicate labels the
	 * earliest wins; returns null when nothing matches.
	 */
	private CitySet findByLabel(String label) {
		for (CitySet set : dataList) {
			if (MiscUtils.isEquals(label, set.getLabel()))
				return set;
		}
		return null;
	}

	private void initUI() {
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setDividerHeight(0);
		listView.setFocusable(false);

		View locateView = findViewById(R.id.select_city_selected_city);
		locateView.setVisibility(View.GONE);

		listView.setAdapter(new NormalCityAdapter(this, cityList));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps this same list, so the click position indexes it directly.
				String selected = cityList.get(position);
				switch (selectedLevel) {
				case SELECT_LEVEL_PROVINCE:
					CitySet set = findByLabel(selected);
					if (set != null) {
						// Municipalities and provinces without cities are returned directly
						if (MiscUtils.isEmpty(set.getCityList())||isSelecteDirectlyCity(selected)) {
							returnToCaller(selected);
						} else {
							// The cities are copied into an ArrayList so they can travel as an
							// intent extra and be read back at city level with
							// getStringArrayListExtra.
							ArrayList<String> arrayCityList = new ArrayList<String>(set.getCityList());
							Intent intent = new Intent(SelectCity.this, SelectCity.class);
							intent.putExtra(INTENT_SELECTED_CITY, selected);
							intent.putExtra(INTENT_SELECT_LEVEL, SELECT_LEVEL_CITY);
							intent.putExtra(INTENT_CITY_LIST, arrayCityList);
							intent.putExtra(INTENT_TITLE, "请选择城市");
							startActivityForResult(intent, REQUEST_SELECT_CITY);
						}
					}
					break;
				// At city level any tap returns its label immediately.
				case SELECT_LEVEL_CITY:
					returnToCaller(selected);
				default:
					break;
				}
			}
		});

		Button back = (Button) findViewById(R.id.top_back);
		// Finishing without setResult leaves the default canceled result, so the caller gets no
		// city.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.my_progress);
		locateBtn = (Button) findViewById(R.id.top_ok);
	}

	/**
	 * Matches only these four exact names, and those are returned at province level even when they
	 * have a city list.
	 */
	private boolean isSelecteDirectlyCity(String city) {
		return "北京".equals(city) || "天津".equals(city) ||"上海".equals(city)||"重庆".equals(city);
	}
	
	/**
	 * Skips posting once the activity is finishing; tasks posted earlier are not removed and still
	 * run.
	 */
	private void post(Runnable task) {
		if (!isFinishing()) {
			handler.post(task);
		}
	}

	/**
	 * Plain list without letter headers: every row hides its header and shows its divider line.
	 */
	private class NormalCityAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		public NormalCityAdapter(Context context, List<String> items) {
			super(context, R.layout.select_city_item, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;

			ListItemCache cache = null;
			// A freshly inflated row gets its subviews cached in its tag, and recycled rows reuse
			// that cache, so every visible field must be reset on each call.
			if (convertView == null) {
				result = inflater.inflate(R.layout.select_city_item, null);

				cache = new ListItemCache();
				cache.header = result.findViewById(R.id.select_city_list_item_bg_letter);
				cache.headerLabel = (TextView) result.findViewById(R.id.select_city_list_item_letter);
				cache.line = result.findViewById(R.id.select_city_list_item_bg_line);
				result.setTag(cache);

				cache.label = (TextView) result.findViewById(R.id.select_city_list_item_text);
			} else {
				result = convertView;
				cache = (ListItemCache) result.getTag();
			}

			cache.header.setVisibility(View.GONE);
			cache.line.setVisibility(View.VISIBLE);
			cache.label.setText(getItem(position));

			return result;
		}

	}

	/**
	 * Splits consecutive items with equal pinyin into sections for fast-scroll indexing and shows
	 * a header on the first row of each section.
	 */
	private class AlphabetCityAdapter extends ArrayAdapter<MyCityWithPinyin> implements SectionIndexer {

		private LayoutInflater inflater;
		private View.OnClickListener onClickCity;
		private List<String> sections;
		private List<String> showSectionList;

		public AlphabetCityAdapter(Context context, List<MyCityWithPinyin> items) {
			super(context, R.layout.select_city_item, items);
			inflater = LayoutInflater.from(context);

			sections = new ArrayList<String>();
			showSectionList = new ArrayList<String>();
			{
				// Sections come from runs of equal pinyin in item order: for pinyin "bei", "bei",
				// "shang" the sections are ["bei", "shang"] and the index letters are ["b", "s"].
				// The list needs at least one item, since getItem(0) is read unconditionally.
				String last = getItem(0).pinyin;
				sections.add(last);
				for (int i = 1; i < getCount(); ++i) {
					String current = getItem(i).pinyin;
					if (!MiscUtils.isEquals(last, current)) {
						sections.add(last = current);
					}
				}

				for (String s : sections) {
					showSectionList.add("" + s.charAt(0));
				}
			}

			onClickCity = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row's label returns that label's displayed text to the caller.
					returnToCaller(((TextView) v).getText().toString());
				}
			};
		}

		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); ++i) {
				if (MiscUtils.isEquals(getItem(i).pinyin, sections.get(section))) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// indexOf gives the first section with this pinyin, or -1 if none matches.
			return sections.indexOf(getItem(position).pinyin);
		}

		@Override
		public Object[] getSections() {
			return showSectionList.toArray();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;
			int section = -1;

			ListItemCache cache = null;
			if (convertView == null) {
				result = inflater.inflate(R.layout.select_city_item, null);

				cache = new ListItemCache();
				cache.header = result.findViewById(R.id.select_city_list_item_bg_letter);
				cache.headerLabel = (TextView) result.findViewById(R.id.select_city_list_item_letter);
				cache.line = result.findViewById(R.id.select_city_list_item_bg_line);
				result.setTag(cache);

				cache.label = (TextView) result.findViewById(R.id.select_city_list_item_text);
				cache.label.setOnClickListener(onClickCity);
			} else {
				result = convertView;
				cache = (ListItemCache) result.getTag();
			}

			section = getSectionForPosition(position);
			// A header is shown on the first row or where the section changes. With sections
			// "bei", "bei", "shang", rows 0 and 2 get headers and row 1 gets a divider line.
			if (position == 0 || section != getSectionForPosition(position - 1)) {
				cache.header.setVisibility(View.VISIBLE);
				cache.line.setVisibility(View.GONE);
				// The header shows the full section key, while the fast-scroll index shows only
				// its first character.
				cache.headerLabel.setText(sections.get(section).toString());
			} else {
				cache.header.setVisibility(View.GONE);
				cache.line.setVisibility(View.VISIBLE);
			}

			cache.label.setText(getItem(position).name);

			return result;
		}
	}
}
