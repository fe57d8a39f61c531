/*
 * Touch handling runs in two steps. onInterceptTouchEvent takes a gesture away from the children
 * once the horizontal movement passes the touch slop. onTouchEvent then drags the content with
 * scrollBy and, on release, picks a target screen from the fling speed or the position. Animated
 * snaps run through a Scroller. computeScroll moves the animation forward on each frame and, when
 * it ends, reports the page change once, comparing mCurScreen with previousCalledScreen.
 * goToScreen jumps with no animation and no report. The layout must be measured with EXACTLY specs
 * in both directions.
 */
package cn.callalin.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paging ViewGroup: its children are laid out side by side, one screen each, and after a drag or fling
 * the layout snaps to a single screen. Dragging past the first or last screen is reported to a PageExceedListener.
 */
public class ScrollLayout extends ViewGroup {

    // =========================================================================
    // Instance members.

    private int previousCalledScreen = -1;

    // CONFIGURATION parameters
    // ---------------------------------------------
    private boolean allowExceedLeft = true;
    private boolean allowExceedRight = true;
    /**
     * Set at the first left overscroll of a drag, so pageStartExceedLeft fires once per gesture.
     * It is cleared on ACTION_DOWN and decides which end callback runs on release. exceedRight
     * works the same way for the right edge.
     */
    private volatile boolean exceedLeft = false;
    private volatile boolean exceedRight = false;

    /**
     * The starting screen index, copied into mCurScreen by initOther.
     */
    private int mDefaultScreen = 0;

    // Can scrolling outside at Y-axis?
    private boolean canScrollY;
    /**
     * Start callbacks fire at the first overscroll. On release, an end callback returning true
     * means it handled the release; false lets the layout snap on its own.
     */
    private PageExceedListener pageExceedListener;
    private PagingListener pagingListener;

    // INTERNAL objects
    // ---------------------------------------------
    private Scroller mScroller;

    // INTERNAL variables
    // ---------------------------------------------
    private int mCurScreen;
    /**
     * Written by both touch methods. onTouchEvent updates it only when the whole-pixel delta is
     * non-zero, so moves under one pixel add up instead of being lost.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Only controls whether onInterceptTouchEvent takes the gesture.
     */
    private int mTouchState = 0;
    private int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * Once vertical movement passes the slop (only when canScrollY is set), the rest of the
     * gesture's moves stay with the children. Reset on ACTION_DOWN.
     */
    private volatile boolean startScollingY;

    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * In pixels per second, because the velocity is computed with units of 1000.
     */
    private static final int SNAP_VELOCITY = 600;

    // ********************************
    // * Constructors.
    // ********************************

    public ScrollLayout(Context context, boolean canScrollY) {
        super(context);
        initOther(context, canScrollY);
    }

    public ScrollLayout(Context context) {
        this(context, false);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOther(context, false);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOther(context, false);
    }

    private void initOther(Context context, boolean canScrollY) {
        this.canScrollY = canScrollY;

        mScroller = new Scroller(context);
        mCurScreen = mDefaultScreen;
        // The scaled touch slop is the smallest movement, in pixels, that counts as a drag in
        // onInterceptTouchEvent.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    // ********************************
    // * Listeners & Interfaces
    // ********************************

    public static interface PagingListener {
        void pageChanged(int oldPage, int newPage);

        void onScrollStart();
    }

    public static interface PageExceedListener {
        void pageStartExceedLeft();

        boolean pageEndExceedLeft(ScrollLayout layout);

        void pageStartExceedRight();

        boolean pageEndExceedRight(ScrollLayout layout);
    }

    // =========================================================================
    // Configuration getters/setters.

    public PagingListener getPagingListener() {
        return pagingListener;
    }

    public void setPagingListener(PagingListener pagingListener) {
        this.pagingListener = pagingListener;
    }

    public boolean isAllowExceedLeft() {
        return allowExceedLeft;
    }

    public void setAllowExceedLeft(boolean allowExceedLeft) {
        this.allowExceedLeft = allowExceedLeft;
    }

    public boolean isAllowExceedRight() {
        return allowExceedRight;
    }

    public void setAllowExceedRight(boolean allowExceedRight) {
        this.allowExceedRight = allowExceedRight;
    }

    public PageExceedListener getPageExceedListener() {
        return pageExceedListener;
    }

    public void setPageExceedListener(PageExceedListener pageExceedListener) {
        this.pageExceedListener = pageExceedListener;
    }

    // ********************************
    // * Instance methods
    // ********************************

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right from x = 0 at their measured widths. With width 480
        // and three children they start at 0, 480 and 960. GONE children take no space.
        int childLeft = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                final int childWidth = childView.getMeasuredWidth();
                childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be EXACTLY, otherwise IllegalStateException is thrown. Each page is
        // one full layout width.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }

        // The children are given the same width and height as the scrollLayout
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child gets the layout's own specs, so screen n rests at scroll offset n times
            // width.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Scrolls back to the current screen after each measure, so a size change keeps the same
        // page. For example, width 480 on screen 2 gives scrollX 960.
        scrollTo(mCurScreen * width, 0);
    }

    /**
     * According to the position of current layout scroll to the destination page.
     */
    public void snapToDestination() {
        final int screenWidth = getWidth();
        // Adding half a width before the integer division rounds to the nearest screen. With width
        // 480, scrollX 700 gives 940 / 480 = 1, and 730 gives 2. A small negative overscroll such
        // as -100 gives 0. snapToScreen then clamps the result.
        final int destScreen = (getScrollX() + screenWidth / 2) / screenWidth;
        snapToScreen(destScreen);
    }

    public void goToScreen(int whichScreen) {
        // Setting previousCalledScreen together with mCurScreen means computeScroll sees no
        // difference and reports no pageChanged. The jump is not clamped and calls no
        // onScrollStart.
        previousCalledScreen = whichScreen;
        mCurScreen = whichScreen;
        if (getScrollX() != (getWidth() * whichScreen)) {
            final int delta = getWidth() * whichScreen - getScrollX();
            scrollBy(delta, 0);
            invalidate();
        }
    }

    private void dispatchOnScrollStart() {
        if (pagingListener != null) pagingListener.onScrollStart();
    }

    public void snapToScreen(int whichScreen, int duration) {
        // When the content already rests at the target, nothing happens, not even the mCurScreen
        // update.
        if (getScrollX() != (getWidth() * whichScreen)) {
            dispatchOnScrollStart();

            final int delta = getWidth() * whichScreen - getScrollX();
            // A duration of zero or less jumps at once. A longer one animates over that many
            // milliseconds. In both cases pageChanged comes later from computeScroll, and
            // whichScreen is not clamped.
            if (duration <= 0) {
                scrollBy(delta, 0);
            } else {
                mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
            }
            mCurScreen = whichScreen;

            invalidate();
        }
    }

    /**
     * According the argument to scroll to the destination page.
     * 
     * @param whichScreen the destination screen you want to jump
     */
    public void snapToScreen(int whichScreen) {
        // Clamped to the existing children. The animation takes two milliseconds per pixel, so a
        // distance of 300px takes 600 ms.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        if (getScrollX() != (getWidth() * whichScreen)) {
            dispatchOnScrollStart();

            final int delta = getWidth() * whichScreen - getScrollX();
            mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
            mCurScreen = whichScreen;

            invalidate();
        }
    }

    public int getCurScreen() {
        return mCurScreen;
    }

    /**
     * Smoothly scroll to the target page;
     * 
     */
    @Override
    public void computeScroll() {
        // Runs during drawing. While the Scroller is active, it moves the content and asks for
        // another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (pagingListener != null) {
            // A change is reported only once the Scroller is idle, and only once per change,
            // because previousCalledScreen is then brought up to date.
            if (mCurScreen != previousCalledScreen) {
                pagingListener.pageChanged(previousCalledScreen, mCurScreen);
                previousCalledScreen = mCurScreen;
            }
        }
    }

    /**
     * The code below are all works of scrolling, it relocate the finger's touching by the rule of the scrolling system
     * one by one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            // Created lazily per gesture and recycled on ACTION_UP.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                /*
                 * If being flinged and user touches, stop the fling. it will be solved in next scroll
                 */
                if (!mScroller.isFinished()) {
                    // Stops the content where it is. mCurScreen already holds the target set by
                    // snapToScreen.
                    mScroller.abortAnimation();
                }

                exceedLeft = exceedRight = false;

                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which scrolls toward the next screen. The
                // cast drops fractions.
                final int deltaX = (int) (mLastMotionX - x);

                if (deltaX != 0) {

                    // On the first screen, dragging right (deltaX < 0) scrolls only if
                    // allowExceedLeft is set. mLastMotionX still moves on, so blocked movement
                    // does not add up.
                    if (mCurScreen == 0) {
                        if (deltaX < 0) {
                            if (allowExceedLeft) {
                                scrollBy(deltaX, 0);

                                if (pageExceedListener != null && !exceedLeft) {
                                    exceedLeft = true;
                                    pageExceedListener.pageStartExceedLeft();
                                }
                            }
                        } else {
                            scrollBy(deltaX, 0);
                        }
                    } else if (mCurScreen == getChildCount() - 1) {
                        if (deltaX > 0) {
                            if (allowExceedRight) {
                                scrollBy(deltaX, 0);

                                if (pageExceedListener != null && !exceedRight) {
                                    exceedRight = true;
                                    pageExceedListener.pageStartExceedRight();
                                }
                            }
                        } else {
                            scrollBy(deltaX, 0);
                        }
                    } else {
                        scrollBy(deltaX, 0);
                    }

                    mLastMotionX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                // Positive velocity means the finger moved right, toward the previous screen.
                int velocityX = (int) velocityTracker.getXVelocity();

                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    /* Fling enough to move right */
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    /* Fling enough to move left */
                    snapToScreen(mCurScreen + 1);
                } else if (pageExceedListener != null) {
                    // Checks whether the content is off the current screen's resting offset. If it
                    // is, the exceed listener can take the release after a left or right
                    // overscroll; if it returns false, or no overscroll was flagged, the layout
                    // snaps to the nearest screen.
                    final int preExceedLeftX = getWidth() * mCurScreen;
                    final int width = getScrollX();
                    if (width != preExceedLeftX) {
                        boolean handled = false;
                        if (exceedLeft) {
                            handled = pageExceedListener.pageEndExceedLeft(ScrollLayout.this);
                        } else if (exceedRight) {
                            handled = pageExceedListener.pageEndExceedRight(ScrollLayout.this);
                        }

                        if (!handled) {
                            snapToDestination();
                        }
                    } else {
                        snapToDestination();
                    }
                } else {
                    snapToDestination();
                }

                if (mVelocityTracker != null) {
                    // Released here so the next gesture obtains a fresh tracker.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps to the nearest screen, with no fling check.
                snapToDestination();
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        // Always true, so this layout keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * According to the logic to dispatch the touch event
     * 
     * @return Whether this layout intercepts the touch event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        /*
         * Shortcut the most recurring case: the user is in the dragging state and he is moving his finger. We want to
         * intercept this motion.
         */
        final int action = ev.getAction();

        // A gesture claimed as vertical is left to the children.
        if ((action == MotionEvent.ACTION_MOVE) && (startScollingY)) {
            return result;
        }

        // Already dragging, so the event is taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Measured from the ACTION_DOWN point, because these fields are only set on DOWN
                // while the gesture has not been taken yet.
                final int xDiff = (int) Math.abs(mLastMotionX - x);
                final int yDiff = (int) Math.abs(mLastMotionY - y);
                // The vertical test runs first, so if both distances pass the slop in the same
                // event, the vertical scroll wins.
                if (canScrollY) {
                    if (yDiff > mTouchSlop) {
                        startScollingY = true;
                    } else if (xDiff > mTouchSlop) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                } else if (xDiff > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }

                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;

                startScollingY = false;
                // A touch during a running snap is taken at once, so the user can catch the moving
                // page.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        // Returning true sends the following events to onTouchEvent, which continues the drag from
        // the mLastMotionX recorded here.
        result = mTouchState != TOUCH_STATE_REST;
        return result;
    }
}
