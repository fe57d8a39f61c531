/*
 * A horizontal row of dot images with one dot per page, marking the current page. The dots are
 * built once in the constructor and all show pageOff. setCurrentPage then gives only the selected
 * dot the pageOn image. The drawable setters only store the new value: dots pick up new on/off
 * images at the next setCurrentPage, and the background is applied only in the constructor.
 */
package cn.callalin.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.callalin.android.common.utils.MiscUtils;

public class PageIndicator extends LinearLayout {

    // =========================================================================
    // Instance members.
    private ImageView[] imageViews;
    /**
     * Fixed at construction. It sets both the number of dots and the valid range for
     * setCurrentPage.
     */
    private final int totalPage;
    /**
     * Starts at 0, but no dot shows pageOn until setCurrentPage is first called.
     */
    private int currentPage;

    private Drawable pageOn;
    private Drawable pageOff;
    private Drawable pageBackground;

    // =========================================================================
    // Constructors.

    public PageIndicator(Context context, int totalPage, Drawable pageOn, Drawable pageOff, Drawable background) {
        super(context);
        this.totalPage = totalPage;
        this.pageOn = pageOn;
        this.pageOff = pageOff;
        this.pageBackground = background;
        initUI();
    }

    // =========================================================================
    // Instance methods.

    private void initUI() {
        if (pageBackground != null) {
            this.setBackgroundDrawable(pageBackground);
        }

        // The dots are vertically centred. Each dot after the first gets a 5dip left margin, so
        // space appears only between dots and not before the first one.
        imageViews = new ImageView[totalPage];
        for (int i = 0; i < totalPage; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(pageOff);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                p.leftMargin = MiscUtils.getPxByDip(5);
            }
            p.gravity = Gravity.CENTER_VERTICAL;
            addView(imageView, p);
            imageViews[i] = imageView;
        }
    }

    public Drawable getPageOn() {
        return pageOn;
    }

    public void setPageOn(Drawable pageOn) {
        // Only stored. The dots change at the next setCurrentPage.
        this.pageOn = pageOn;
    }

    public Drawable getPageOff() {
        return pageOff;
    }

    public void setPageOff(Drawable pageOff) {
        // Only stored, like pageOn. The dots change at the next setCurrentPage.
        this.pageOff = pageOff;
    }

    public Drawable getPageBackground() {
        return pageBackground;
    }

    public void setPageBackground(Drawable pageBackground) {
        // Only stored. The view's background is set once, in initUI.
        this.pageBackground = pageBackground;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Throws IllegalArgumentException for values below 0 or above totalPage, and leaves the
        // state unchanged.
        if (currentPage > totalPage || currentPage < 0) {
            throw new IllegalArgumentException("Page must less than " + totalPage + " and more than 0!");
        }
        this.currentPage = currentPage;
        selectedPage(currentPage);
    }

    public int getTotalPage() {
        return totalPage;
    }

    private void selectedPage(int currentPage) {
        // Every dot is repainted on each call, so the previously selected dot goes back to
        // pageOff.
        for (int i = 0; i < totalPage; i++) {
            if (currentPage == i) {
                imageViews[i].setImageDrawable(pageOn);
            } else {
                imageViews[i].setImageDrawable(pageOff);
            }
        }
    }
}
