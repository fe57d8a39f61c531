package cn.callalin.android.common.config;

import android.graphics.drawable.Drawable;

/**
 * Supplies drawables by asset file name to CallalinConfig.
 */
public interface AssetReader {

	Drawable getDrawableOfAssets(String fileName);
	
}
