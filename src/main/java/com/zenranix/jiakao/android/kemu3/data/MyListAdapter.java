package com.zenranix.jiakao.android.kemu3.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenranix.jiakao.android.kemu3.R;

import java.util.ArrayList;

/**
 * The study list: one row per entry, showing its title.
 */
public class MyListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Held by reference, not copied: the caller's later changes show once the adapter is notified.
	 */
	private final ArrayList<AdapterData> list;

	/** A title (key) and the asset page it opens (value). */
	public static class AdapterData {
		public String key;
		public String value;
	}

	public MyListAdapter(Context context, ArrayList<AdapterData> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old views; only the title is reset, so anything else a row
		// shows must also be set here.
		View row = convertView != null ? convertView : View.inflate(context, R.layout.list_item, null);
		((TextView) row.findViewById(R.id.list_item_text)).setText(list.get(position).key);
		return row;
	}
}
