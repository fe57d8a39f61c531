package cn.callalin.android.common.ui.wheel;

/**
 * 滚轮改变事件
 */
public interface OnWheelChangedListener {

    /**
     * 滚轮值改变了
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
