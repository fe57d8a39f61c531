package cn.callalin.android.common.config;

/**
 * Set through CallalinConfig and invoked by refreshAllUpdateData.
 */
public interface UpdateDataRefresher {

	void refreshAllUpdateData();
	
}
