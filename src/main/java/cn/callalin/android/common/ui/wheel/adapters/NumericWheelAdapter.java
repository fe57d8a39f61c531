package cn.callalin.android.common.ui.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The numbers min..max as wheel items; item i shows min + i, through the format when one is given
 * (as String.format).
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final Context context;
	private final int min;
	private final int max;
	private final String format;
	private final DataSetObservable observers = new DataSetObservable();

	public NumericWheelAdapter(Context context, int min, int max) {
		this(context, min, max, null);
	}

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		this.context = context;
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// The count includes both ends. For example, min 1 and max 12 give 12 items.
		return max - min + 1;
	}

	/** The text of item index. */
	private String getItemText(int index) {
		// Item 0 is min. For example, min 1990 and index 5 show 1995.
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = text(convertView);
		// An index outside 0..count-1 shows a blank item instead of a number past either end.
		view.setText(index >= 0 && index < getItemsCount() ? getItemText(index) : "");
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView view = text(convertView);
		view.setText("");
		return view;
	}

	private TextView text(View convertView) {
		// A convertView is reused only when it is a TextView. The style is set again every time,
		// so reused and new views look alike.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFF212121);
		view.setTextSize(20);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}
}
