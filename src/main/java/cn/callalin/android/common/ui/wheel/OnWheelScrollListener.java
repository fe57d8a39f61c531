package cn.callalin.android.common.ui.wheel;

/**
 * 滚轮滚动事件
 */
public interface OnWheelScrollListener {

    /**
     * 当滚动启动时调用
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 当滚动结束时调用
     */
    void onScrollingFinished(WheelView wheel);

}
