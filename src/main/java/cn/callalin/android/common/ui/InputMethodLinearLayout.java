package cn.callalin.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when it shrinks (the soft keyboard opens) or grows back.
 */
public class InputMethodLinearLayout extends LinearLayout {

	private OnSizeChangeListener listener;

	public interface OnSizeChangeListener {
		void onSizeSmaller();

		void onSizeLarger();
	}

	public InputMethodLinearLayout(Context context) {
		super(context);
	}

	public InputMethodLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh is 0 at the first layout, which is not a keyboard change, so it is not reported.
		if (listener == null || oldh == 0) {
			return;
		}
		// An equal height (only the width changed) reports nothing.
		if (h < oldh) {
			listener.onSizeSmaller();
		} else if (h > oldh) {
			listener.onSizeLarger();
		}
	}
}
