/*
 * Places a list of views side by side as pages in a ScrollLayout, with an optional PageIndicator
 * laid over the bottom centre. The view registers itself as the ScrollLayout's PagingListener, so
 * every page change goes through pageChanged. pageChanged moves the indicator and then forwards
 * the change to an outside listener. The exceed settings and the exceed listener are passed
 * straight to the inner ScrollLayout. The indicator exists only when there is more than one view
 * and both pageOn and pageOff are given.
 */
package cn.callalin.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.callalin.android.common.utils.MiscUtils;

import java.util.List;

public class PagingView extends FrameLayout implements ScrollLayout.PagingListener {
    // =========================================================================
    // Instance members.
    // ---------------------------------------------
    private ScrollLayout container;
    private List<? extends View> viewList;
    private int pageIndicatorMarginBottom;
    private PageIndicator pageIndicator;
    private ScrollLayout.PagingListener pagingListener;

    public boolean isAllowExceedLeft() {
        // The exceed getters and setters delegate to container, which initUI creates during
        // construction.
        return container.isAllowExceedLeft();
    }

    public void setAllowExceedLeft(boolean allowExceedLeft) {
        container.setAllowExceedLeft(allowExceedLeft);
    }

    public boolean isAllowExceedRight() {
        return container.isAllowExceedRight();
    }

    public void setAllowExceedRight(boolean allowExceedRight) {
        container.setAllowExceedRight(allowExceedRight);
    }

    public ScrollLayout.PageExceedListener getPageExceedListener() {
        return container.getPageExceedListener();
    }

    public void setPageExceedListener(ScrollLayout.PageExceedListener pageExceedListener) {
        container.setPageExceedListener(pageExceedListener);
    }

    public ScrollLayout.PagingListener getPagingListener() {
        return pagingListener;
    }

    public void setPagingListener(ScrollLayout.PagingListener pagingListener) {
        // Registering this view itself is ignored. pageChanged forwards to pagingListener, so
        // registering itself would make pageChanged call itself without end.
        if (pagingListener != this)
            this.pagingListener = pagingListener;
    }

    // =========================================================================
    // Constructors.

    public PagingView(Context context, List<? extends View> viewList, int pageIndicatorMarginBottomPx, Drawable pageOn,
            Drawable pageOff, Drawable pageBackground) {
        super(context);
        this.viewList = viewList;
        // Kept as given and converted with MiscUtils.getPxByDip in initUI before it is used as the
        // bottom margin.
        this.pageIndicatorMarginBottom = pageIndicatorMarginBottomPx;
        this.pageOn = pageOn;
        this.pageOff = pageOff;
        this.pageBackground = pageBackground;
        initUI();
    }

    private Drawable pageOn;
    private Drawable pageOff;
    private Drawable pageBackground;

    private void initUI() {

        container = new ScrollLayout(getContext());
        // Registered before any page is added, so all later page changes from the container reach
        // pageChanged.
        container.setPagingListener(this);

        // With a single view, or with either dot drawable null, pageIndicator stays null. Later
        // code checks for that.
        if (viewList.size() > 1 && pageOn != null && pageOff != null) {
            pageIndicator = new PageIndicator(getContext(), viewList.size(), pageOn, pageOff, pageBackground);
        }

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // The container is added before the indicator, so the FrameLayout draws the indicator on
        // top of the pages.
        this.addView(container, params);

        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = MiscUtils.getPxByDip(this.pageIndicatorMarginBottom);
        if (pageIndicator != null)
            this.addView(pageIndicator, params);

        // The list order becomes the page order: the first view is page 0.
        for (View v : viewList) {
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            container.addView(v, p);
        
        }
    }

    /**
     * Scroll starts are not passed to pagingListener. Only page changes are.
     */
    public void onScrollStart() {
        
    }

    /**
     * The indicator is updated before the outside listener is called. The first change can arrive
     * with oldPage -1, because that is ScrollLayout's starting previous page.
     */
    public void pageChanged(int oldPage, int newPage) {
        if (pageIndicator != null)
            pageIndicator.setCurrentPage(newPage);
        if (pagingListener != null)
            pagingListener.pageChanged(oldPage, newPage);
    }
}
