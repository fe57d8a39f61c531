package com.zenranix.jiakao.android.kemu3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line title that scrolls when it is too long: it counts as focused, so the marquee runs.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// Always true, so the marquee keeps running even when another view holds real focus.
		return true;
	}
}
