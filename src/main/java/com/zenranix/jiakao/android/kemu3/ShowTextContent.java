package com.zenranix.jiakao.android.kemu3;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * A title and a text to read, as given by the caller.
 */
public class ShowTextContent extends BaseActivity {

	public static final String INTENT_TEXT_CONTENT = "__text_content__";
	public static final String INTENT_TITLE = "__title__";

	@Override
	protected int getLayoutId() {
		return R.layout.show_text_content;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);
		// Extras are read from the launching intent on each view load; a missing extra arrives as
		// null.
		setTopTitle(getIntent().getStringExtra(INTENT_TITLE));
		((TextView) view.findViewById(R.id.text_content)).setText(getIntent().getStringExtra(INTENT_TEXT_CONTENT));
		// This screen only shows text, so the inherited right button is hidden.
		btnRight.setVisibility(View.GONE);
	}
}
