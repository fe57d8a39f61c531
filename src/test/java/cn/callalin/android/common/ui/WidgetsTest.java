package cn.callalin.android.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.callalin.android.common.ui.wheel.OnWheelChangedListener;
import cn.callalin.android.common.ui.wheel.OnWheelClickedListener;
import cn.callalin.android.common.ui.wheel.WheelView;
import cn.callalin.android.common.ui.wheel.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wheel, the number picker and the pager with its dots, driven as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Layout must have run before tests read sizes, which is why the looper is idled after
     * setContentView.
     */
    private static Activity screen(View content) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen drawn frame by frame for the given time, as the display would. */
    private static void frames(View root, int millis) {
        // The bitmap needs the root's real size, so layout must already have happened. Each draw
        // lets scrolling views advance their scroller.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 16 ms steps approximate a 60 fps display.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** A finger from (x, y) moved by (dx, dy) in the given time, then lifted. */
    private static void swipe(View view, float x, float y, float dx, float dy, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves spread over millis, so a long time makes a slow drag and a short one a fling.
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(millis / steps, TimeUnit.MILLISECONDS);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y + dy * i / steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // 2.5 s of frames lets a fling and the snap to a row or page finish.
        frames(view.getRootView(), 2500);
    }

    @Test
    public void theNumberPickerReportsTheNumberADragOrAFlingSettlesOn() {
        // The range is 5..9, so item index = number - 5.
        NumberRangeSelector selector = new NumberRangeSelector(Robolectric.buildActivity(Activity.class).get(), 5, 9, "%02d");
        final List<Integer> chosen = new ArrayList<Integer>();
        selector.setNumberSelectListener(new NumberRangeSelector.NumberSelectListener() {
            @Override
            public void onNumberSelected(int selectedNumber) {
                chosen.add(selectedNumber);
            }
        });
        screen(selector);
        WheelView wheel = (WheelView) selector.findViewById(R.id.wheel_number);
        // The test takes one row as a fifth of the wheel's height.
        int row = wheel.getHeight() / 5;

        // Setting the number in code moves to index 1 (6 - 5) without calling the listener.
        selector.setSelectedNumber(6);
        assertEquals(1, wheel.getCurrentItem());
        assertTrue(chosen.isEmpty());

        // A slow two-row drag upward goes from 6 to 8 (index 3) and reports once.
        swipe(wheel, 50, wheel.getHeight() / 2, 0, -2 * row, 2000);
        assertEquals(3, wheel.getCurrentItem());
        assertEquals(Arrays.asList(8), chosen);

        // A 60 ms three-row fling downward from index 3 stops at the first item, 5, because the
        // wheel is not cyclic.
        swipe(wheel, 50, wheel.getHeight() / 2 + row, 0, 3 * row, 60);
        assertEquals(Arrays.asList(8, 5), chosen);
        assertEquals(0, wheel.getCurrentItem());
    }

    @Test
    public void aCyclicWheelWrapsAndTellsChangesAndTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        wheel.setViewAdapter(new NumericWheelAdapter(activity, 0, 59, "%02d"));
        wheel.setCyclic(true);
        final List<String> heard = new ArrayList<String>();
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                heard.add(oldValue + ">" + newValue);
            }
        });
        wheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView w, int itemIndex) {
                heard.add("tap " + itemIndex);
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(wheel, new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen(frame);

        // The wheel is cyclic, so -1 wraps to the last item, 59.
        wheel.setCurrentItem(-1);
        assertEquals(59, wheel.getCurrentItem());
        int row = wheel.getHeight() / 5;
        long now = SystemClock.uptimeMillis();
        float below = wheel.getHeight() / 2 + row;
        // A still tap one row below the centre moves to item 0, the one after 59, and then reports
        // the tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, below, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, below, 0));
        assertEquals(Arrays.asList("0>59", "tap 0"), heard);
    }

    @Test
    public void aSwipeMovesThePagesAndTheDotsFollow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> pages = Arrays.asList(new View(activity), new View(activity), new View(activity));
        PagingView paging = new PagingView(activity, pages, 10, new ColorDrawable(0xFF1565C0),
                new ColorDrawable(0xFFBDBDBD), null);
        final List<String> changes = new ArrayList<String>();
        paging.setPagingListener(new ScrollLayout.PagingListener() {
            @Override
            public void pageChanged(int oldPage, int newPage) {
                changes.add(oldPage + ">" + newPage);
            }

            @Override
            public void onScrollStart() {
            }
        });
        screen(paging);
        ScrollLayout layout = (ScrollLayout) paging.getChildAt(0);
        PageIndicator dots = (PageIndicator) paging.getChildAt(1);
        int width = layout.getWidth();
        frames(paging.getRootView(), 32);

        // A fast swipe of 60% of the width moves one page, and scrollX lands on exactly one page
        // width.
        swipe(layout, width * 0.8f, 100, -width * 0.6f, 0, 100);
        assertEquals(1, layout.getCurScreen());
        assertEquals(width, layout.getScrollX());
        assertEquals(1, dots.getCurrentPage());

        // A slow 20% drag is too short to change page.
        swipe(layout, width * 0.5f, 100, -width * 0.2f, 0, 2000);
        assertEquals(1, layout.getCurScreen());

        swipe(layout, width * 0.2f, 100, width * 0.6f, 0, 100);
        assertEquals(0, layout.getCurScreen());
        assertEquals(0, dots.getCurrentPage());
        // The first entry is the initial page being set from none.
        assertEquals("[-1>0, 0>1, 1>0]", changes.toString());

        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.8f, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width * 0.6f, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, width * 0.5f, 100, 0));
        // A cancel mid-drag leaves the layout offset. The frames that follow must bring it back to
        // page 0.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_CANCEL, width * 0.5f, 100, 0));
        assertTrue(layout.getScrollX() > 0);
        frames(paging.getRootView(), 2500);
        assertEquals(0, layout.getScrollX());
    }
}
