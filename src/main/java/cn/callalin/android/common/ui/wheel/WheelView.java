package cn.callalin.android.common.ui.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.callalin.android.common.ui.R;
import cn.callalin.android.common.ui.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the middle one is the current item. It is dragged and
 * flung with a finger and settles on an item; its listeners are told when the item changes, when
 * a scroll starts and stops, and when an item is tapped. Cyclic wheels wrap around.
 */
public class WheelView extends View {

	/**
	 * Five rows are visible; onDraw draws one more on each side, so rows scrolling in are already
	 * there.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int ITEM_HEIGHT_DIP = 40;
	/**
	 * About 60 frames a second.
	 */
	private static final long FRAME = 16;

	private WheelViewAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private final int itemHeight;
	/** How far the items are moved from their place, in pixels; down is positive. */
	private int offset;
	private boolean scrolling;
	private int lastScrollY;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final Scroller scroller;
	private final GestureDetector gestures;
	/**
	 * The main looper, so every scroll step runs on the UI thread, where views are drawn.
	 */
	private final Handler animation = new Handler(Looper.getMainLooper());
	private final Drawable centre;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}
	};

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// First the scroller is followed; when it ends with a part row left, offset is
			// scrolled back to 0 over 200 ms; only then is scrolling finished.
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				// The items move by the change in the scroller's y, with the sign reversed.
				scrollItems(lastScrollY - y);
				lastScrollY = y;
				animation.postDelayed(this, FRAME);
			} else if (offset != 0) {
				lastScrollY = 0;
				// The scroller runs 0 to offset, and the reversed deltas bring offset to 0.
				// Example: offset 12 moves the items by -12 in all.
				scroller.startScroll(0, 0, 0, offset, 200);
				animation.postDelayed(this, FRAME);
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dips are turned into rounded pixels. Example: 40 dip at density 1.5 is 60 px.
		itemHeight = (int) (ITEM_HEIGHT_DIP * context.getResources().getDisplayMetrics().density + 0.5f);
		scroller = new Scroller(context);
		setBackgroundResource(R.drawable.widget_wheelview_wheel_bg);
		centre = context.getResources().getDrawable(R.drawable.widget_wheelview_wheel_val);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling or settling in progress.
				scroller.forceFinished(true);
				animation.removeCallbacks(step);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the old finger y minus the new one, so a finger moving down gives a
				// positive delta.
				scrollItems((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				// The limits are wide enough that only the wheel's own ends stop a fling; step
				// feeds it to scrollItems.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				animation.postDelayed(step, FRAME);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The row is counted from the middle item. Example: itemHeight 60 and height 300
				// with a tap at y 200 give floor((200 - 150 + 30) / 60) = 1, the item below.
				// offset is not included.
				int rows = (int) Math.floor((e.getY() - getHeight() / 2f + itemHeight / 2f) / itemHeight);
				int item = index(currentItem + rows);
				// Taps on the empty rows past a non-cyclic wheel's ends are not reported.
				if (item >= 0) {
					for (OnWheelClickedListener listener : clickingListeners) {
						listener.onItemClicked(WheelView.this, item);
					}
				}
				return true;
			}
		});
		// a finger held still is a slow drag, not a long press
		gestures.setIsLongpressEnabled(false);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// The old adapter is unhooked, so its changes no longer redraw this wheel.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = viewAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Shows the item (wrapped on a cyclic wheel, else kept in range); the change is told. */
	public void setCurrentItem(int item) {
		int count = count();
		if (count == 0) {
			return;
		}
		// Java's % keeps the sign, so the count is added back. Example: with 10 items, -3 becomes
		// 7 on a cyclic wheel and 0 otherwise.
		item = cyclic ? ((item % count) + count) % count : Math.max(0, Math.min(item, count - 1));
		// Listeners hear only real changes; with no items they hear nothing at all.
		if (item != currentItem) {
			int old = currentItem;
			currentItem = item;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, item);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** The adapter's index of a position, or -1 where a non-cyclic wheel has no item. */
	private int index(int position) {
		int count = count();
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			return ((position % count) + count) % count;
		}
		return position >= 0 && position < count ? position : -1;
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	/** Moves the items by delta pixels, turning whole rows into a new current item. */
	private void scrollItems(int delta) {
		offset += delta;
		// Integer division truncates toward zero, so only whole rows count either way. Example:
		// itemHeight 60 and offset 130 give 2 rows, offset 10 and the current item minus 2.
		int rows = offset / itemHeight;
		int target = currentItem - rows;
		// Past an end of a non-cyclic wheel, the target is held at the end, offset is kept within
		// half a row, and any fling is stopped.
		if (!cyclic && (target < 0 || target >= count())) {
			int clamped = Math.max(0, Math.min(target, count() - 1));
			rows = currentItem - clamped;
			target = clamped;
			offset = Math.max(-itemHeight / 2, Math.min(offset - rows * itemHeight, itemHeight / 2));
			scroller.forceFinished(true);
		} else {
			offset -= rows * itemHeight;
		}
		if (rows != 0) {
			setCurrentItem(target);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel takes the touch and does nothing.
		if (!isEnabled() || count() == 0) {
			return true;
		}
		boolean handled = gestures.onTouchEvent(event);
		// When the finger lifts without a fling, step settles the part row. After a fling the
		// scroller is running and step is already posted.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			animation.postDelayed(step, FRAME);
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is five rows unless the parent's spec limits it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int middle = getHeight() / 2;
		centre.setBounds(0, middle - itemHeight / 2, getWidth(), middle + itemHeight / 2);
		centre.draw(canvas);
		// With 5 rows this runs from -3 to 3.
		for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
			int item = index(currentItem + row);
			// Positions with no item are drawn with the adapter's empty item.
			View view = item < 0 ? adapter.getEmptyItem(null, null) : adapter.getItem(item, null, null);
			if (view == null) {
				continue;
			}
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			// Each row's top is the middle less half a row, plus row * itemHeight, plus the scroll
			// offset.
			canvas.translate(0, middle - itemHeight / 2 + row * itemHeight + offset);
			view.draw(canvas);
			canvas.restore();
		}
	}
}
