package cn.callalin.android.common.ui.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮View Adapter
 */
public interface WheelViewAdapter {
	/**
	 * 取得条目
	 */
	View getItem(int index, View convertView, ViewGroup parent);

	/**
	 * 取得条目个数
	 */
	int getItemsCount();

	/**
	 * 取得空条目，用于在滚轮横向越界时使用
	 */
    View getEmptyItem(View convertView, ViewGroup parent);

	/**
	 * Register an observer that is called when changes happen to the data used
	 * by this adapter.
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this
	 * adapter via {@link #registerDataSetObserver}.
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
