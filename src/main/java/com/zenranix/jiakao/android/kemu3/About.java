/*
 * Shows the about screen inside the shared BaseActivity frame: it sets the header title and makes
 * two views open fixed web pages through MiscUtils.goToSite.
 */
package com.zenranix.jiakao.android.kemu3;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

public class About extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.about;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);
		((TextView) findViewById(R.id.top_title)).setText("关于");
		view.findViewById(R.id.about_link).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MiscUtils.goToSite(About.this, "http://ad.vendor.example/product/jiakaobaodian/m/site/android/index.htm");
			}
		});
		view.findViewById(R.id.site).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtils.i("AppDev", "site...");
				MiscUtils.goToSite(About.this, "http://ad.vendor.example/driver-assit/android/index.htm");
			}
		});
	}
}
