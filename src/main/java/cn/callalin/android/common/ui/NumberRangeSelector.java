/*
 * A one-column wheel picker for whole numbers in a fixed range. The wheel's zero-based item index
 * stands for the number from plus that index. setSelectedNumber turns a number into an index, and
 * when a scroll finishes the chosen number is turned back and passed to the registered
 * NumberSelectListener.
 */
package cn.callalin.android.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.callalin.android.common.ui.wheel.OnWheelScrollListener;
import cn.callalin.android.common.ui.wheel.WheelView;
import cn.callalin.android.common.ui.wheel.adapters.NumericWheelAdapter;
import cn.callalin.android.common.utils.MiscUtils;

public class NumberRangeSelector extends LinearLayout implements OnWheelScrollListener {

    private int from;
    private int to;
    private String pattern;
    private WheelView numberView;
    private NumberSelectListener numberSelectListener;

    /**
     * Throws IllegalArgumentException when from is greater than to, before any view is built. from
     * equal to to is allowed.
     */
    public NumberRangeSelector(Context context, int from, int to, String pattern) {
        super(context);
        if (from > to) {
            throw new IllegalArgumentException("from=" + from + ",to=" + to);
        }
        this.from = from;
        this.to = to;
        this.pattern = pattern;
        initOther();
    }

    /**
     * Same range check as the other constructor. pattern stays null here, so initOther picks the
     * adapter without a pattern.
     */
    public NumberRangeSelector(Context context, int from, int to) {
        super(context);
        if (from > to) {
            throw new IllegalArgumentException("from=" + from + ",to=" + to);
        }
        this.from = from;
        this.to = to;
        initOther();
    }

    private void initOther() {
        // The layout has to be added to this view before findViewById runs, because findViewById
        // searches this view's children. In the other order numberView would not be found.
        View mainView = View.inflate(getContext(), R.layout.number_range_selector, null);
        addView(mainView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        numberView = (WheelView) findViewById(R.id.wheel_number);
        // The adapter without a format is used when MiscUtils.isEmpty reports the pattern as
        // empty, which includes the null left by the two-argument constructor.
        if (MiscUtils.isEmpty(pattern)) {
            numberView.setViewAdapter(new NumericWheelAdapter(getContext(), from, to));
        } else {
            numberView.setViewAdapter(new NumericWheelAdapter(getContext(), from, to, pattern));
        }
        numberView.setCyclic(false);
        numberView.addScrollingListener(this);
    }

    public void setSelectedNumber(int num) {
        // Number to index: with from = 10, passing 13 selects item 3. The value is not checked
        // against the range here.
        numberView.setCurrentItem(num - from);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Index back to number, the reverse of setSelectedNumber: item 3 with from = 10 reports
        // 13. Without a listener the selection is dropped. Starting a scroll reports nothing.
        if (numberSelectListener != null)
            numberSelectListener.onNumberSelected(from + numberView.getCurrentItem());
    }

    public interface NumberSelectListener {
        public void onNumberSelected(int selectedNumber);
    }

    public NumberSelectListener getNumberSelectListener() {
        return numberSelectListener;
    }

    public void setNumberSelectListener(NumberSelectListener numberSelectListener) {
        this.numberSelectListener = numberSelectListener;
    }

}
