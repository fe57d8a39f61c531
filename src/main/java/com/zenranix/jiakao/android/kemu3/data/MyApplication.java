/*
 * Serves as the process-wide application object. On creation it publishes itself through a static
 * accessor, prepares a one-stream sound pool for the capture sound, sets up shared libraries and
 * web views, and starts a background download of the remote configuration, which it hands to
 * Setting and saves. It also decodes bitmaps from assets, files or streams through one shared
 * decoder, and holds an ad close button flag for other components.
 */
package com.zenranix.jiakao.android.kemu3.data;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.new_weibo.ShareSDKClient;

import com.zenranix.jiakao.android.kemu3.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MyApplication extends Application {
	private SoundPool soundPool;
	/**
	 * Set once in onCreate, so getInstance returns null before that point.
	 */
	private static MyApplication ME;
	private int captureSoundId;

	private boolean showAdCloseBtn;

	public static MyApplication getInstance() {
		return ME;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ME is set before init() so that CallalinConfig and Setting, which reach the application
		// through getInstance(), see this instance rather than null.
		ME = this;
		init();
	}

	private void init() {
		// With at most one stream, repeated captures never play overlapping sounds.
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		// Loading is asynchronous, so a play call made before it completes may produce no sound.
		captureSoundId = soundPool.load(this, R.raw.capture, 1);
		CallalinConfig.setApplication(ME);
		ActivityUtils.loadFormInjectJs();
		ShareSDKClient.onApplicationStart(this);
		ActivityUtils.initWebView(this);
		getConfiguration();
	}

	public void getConfiguration() {
		// The download runs on its own thread because Android forbids network calls on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				StringBuilder url = new StringBuilder(
						"https://config.appvendor.example/api/open/config/check.htm");
				MiscUtils.buildApiUrl(url, false);
				try {
					String configuration = HttpUtils.httpGet(url.toString());
					if (MiscUtils.isNotEmpty(configuration)) {
						JSONObject result = new JSONObject(configuration);
						// Only replies whose result flag is true are stored, and a missing flag
						// counts as false. Any network or parse exception leaves the saved
						// configuration unchanged.
						if (result.optBoolean("result")) {
							Log.i("info", configuration);
							Setting.getInstance().setConfiguration(
									configuration);
							Setting.getInstance().save();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void playCaptureSound() {
		// Plays at full left and right volume with priority 1, no loop and normal playback rate.
		soundPool.play(captureSoundId, 1, 1, 1, 0, 1);
	}

	public Bitmap readBitmapFromAsset(String path) {
		InputStream fin = null;
		try {
			fin = getAssets().open(path);
			return readBitmapFromStream(fin);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DataUtils.close(fin);
		}
		return null;
	}

	public Bitmap readBitmapFromFile(File file) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			return readBitmapFromStream(fin);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DataUtils.close(fin);
		}
		return null;
	}

	public Bitmap readBitmapFromStream(InputStream is) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 密度设为相同值，解码时不缩放图片
			opts.inDensity = 160;
			opts.inTargetDensity = 160;
			opts.inScreenDensity = 160;
			bitmap = BitmapFactory.decodeStream(is, null, opts);
		} catch (Throwable e) {
			e.printStackTrace();
			System.gc();
		}
		return bitmap;
	}

	public boolean isShowAdCloseBtn() {
		return showAdCloseBtn;
	}

	public void setShowAdCloseBtn(boolean showAdCloseBtn) {
		this.showAdCloseBtn = showAdCloseBtn;
	}

}
