package com.zenranix.jiakao.android.kemu3;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.callalin.new_weibo.ShareSDKClient;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

import java.io.File;

/**
 * Shows the picture to share (share_photo_path, else the current capture) and shares it through
 * the share picker; a picture just taken (takePhoto) goes to the picker at once.
 */
public class Share extends BaseActivity {

	public static final String INTENT_TAKE_PHOTO = "takePhoto";
	public static final String INTENT_PHOTO_PATH = "share_photo_path";

	private File photo;

	@Override
	protected int getLayoutId() {
		return R.layout.share;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);
		setTopTitle("分享");
		btnRight.setVisibility(View.GONE);
		String path = getIntent().getStringExtra(INTENT_PHOTO_PATH);
		// With no path given, the picture shown and shared is the current capture.
		photo = path != null ? new File(path) : DataUtils.getCaptureCurrentFile();
		((ImageView) view.findViewById(R.id.share_image)).setImageBitmap(
				MyApplication.getInstance().readBitmapFromFile(photo));
		view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		// Only on first creation; after a recreation the saved state is non-null and the picker is
		// not opened again.
		if (savedInstanceState == null && getIntent().getBooleanExtra(INTENT_TAKE_PHOTO, false)) {
			share();
		}
	}

	private void share() {
		ShareSDKClient.ShareSDKParams params = new ShareSDKClient.ShareSDKParams();
		params.shareImagePath = photo.getAbsolutePath();
		// The same file path goes in both picture fields; the share text is left empty, with the
		// default text passed separately.
		params.imageData = photo.getAbsolutePath();
		params.shareTextContent = "";
		params.defaultshareTextContent = getString(R.string.share_default_text);
		params.title = getString(R.string.app_name);
		params.titleUrl = getString(R.string.share_site_url);
		params.site = getString(R.string.app_name);
		params.siteUrl = getString(R.string.share_site_url);
		new ShareSDKClient().share(this, params);
	}
}
