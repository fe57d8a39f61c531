/*
 * Shows a privacy text read from an asset file, with carriage returns stripped and the ${APP_NAME}
 * placeholder replaced by InfoUtils.getAppName(). The processed text is kept in a static field, so
 * the asset is read and processed once per process and reused by every later instance of the
 * screen.
 */
package cn.callalin.android.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.InfoUtils;
import cn.callalin.android.common.utils.StatisticsUtils;

/**
 * 隐私保护
 */
public class Privacy extends Activity {
	/**
	 * Shared by all instances; null until the first initUI fills it.
	 */
	private static String content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		initUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AnalyticUtils.onResume(this);
		StatisticsUtils.getInstance().onResume(this, "隐私协议");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticUtils.onPause(this);
		StatisticsUtils.getInstance().onPause(this, "隐私协议");
	}
	
	private void initUI() {
		if (content == null) {
			content = DataUtils.readAssetFileContent(
				"activity/privacy.txt");
			// Removing \r turns CRLF line ends into plain newlines for the TextView.
			content = content.replace("\r", "");
			content = content.replace("${APP_NAME}", InfoUtils.getAppName());
		} 
		TextView txtView = (TextView) findViewById(R.id.privacy_txt);
		txtView.setText(content);
		Button back = (Button) this.findViewById(R.id.top_back);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Privacy.this.finish();
			}
		});
	}
}
