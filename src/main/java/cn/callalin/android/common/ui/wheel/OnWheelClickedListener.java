package cn.callalin.android.common.ui.wheel;

/**
 * 滚轮点击事件
 */
public interface OnWheelClickedListener {

    /**
     * 条目被点击
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
