/*
 * Shows a screen recommending two pieces of software, each with a site link and a download link.
 * Every tap reads the recommendation data from CallalinConfig at click time, so the opened URL is
 * whatever that config returns then. If the config returns null, the tap does nothing. The back
 * button only finishes the activity, and the analytics helper is told about each resume and pause.
 */
package cn.callalin.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.callalin.android.common.R;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.config.SoftwareRecommendData;
import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.MiscUtils;

public class SoftwareRecommend extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.software_download);

		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The four listeners differ only in which URL field they open, and each fetches fresh data
		// rather than holding a copy.
		View.OnClickListener onClickSite1 = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoftwareRecommendData data = CallalinConfig.getSoftwareRecommendData();
				if (data != null)
					MiscUtils.goToSite(SoftwareRecommend.this, data.site1URL);
			}
		};
		View.OnClickListener onClickSite2 = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoftwareRecommendData data = CallalinConfig.getSoftwareRecommendData();
				if (data != null)
					MiscUtils.goToSite(SoftwareRecommend.this, data.site2URL);
			}
		};
		View.OnClickListener onClickDownload1 = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoftwareRecommendData data = CallalinConfig.getSoftwareRecommendData();
				if (data != null)
					MiscUtils.goToSite(SoftwareRecommend.this, data.site1DownloadURL);
			}
		};
		View.OnClickListener onClickDownload2 = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoftwareRecommendData data = CallalinConfig.getSoftwareRecommendData();
				if (data != null)
					MiscUtils.goToSite(SoftwareRecommend.this, data.site2DownloadURL);
			}
		};

		// For each software entry, its site view and its text view share one site listener, while
		// its download view opens the download URL.
		findViewById(R.id.software_site1).setOnClickListener(onClickSite1);
		findViewById(R.id.software_text1).setOnClickListener(onClickSite1);
		findViewById(R.id.software_download1).setOnClickListener(onClickDownload1);
		
		findViewById(R.id.software_site2).setOnClickListener(onClickSite2);
		findViewById(R.id.software_text2).setOnClickListener(onClickSite2);
		findViewById(R.id.software_download2).setOnClickListener(onClickDownload2);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AnalyticUtils.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AnalyticUtils.onPause(this);
	}
}
