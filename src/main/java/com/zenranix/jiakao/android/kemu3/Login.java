/*
 * Runs the full-screen splash screen, which may show a start-up ad before opening MainActivity. A
 * launch with action action_show_with_simple_style skips this and forwards straight to
 * MainActivity with that extra. Otherwise initAds reads the stored JSON configuration, builds a
 * weighted list of ad entries and draws one. Only a drawn callalin entry with screen ads enabled
 * loads an AdUtils ad; its listener opens main on error or dismissal, or watches the task stack
 * after the user leaves the app. At the same time initOther schedules a MIN_TIME fallback that
 * opens main unless an ad was received.
 */
package com.zenranix.jiakao.android.kemu3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.callalin.android.common.activity.utils.AdUtils;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.Setting;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class Login extends Activity {

	private static final String AD_ANWO_URL = "http://click.vendor.example/tickcount/anwo.advert.com/screen/";

	private static final String AD_GOOGLE_URL = "http://click.vendor.example/tickcount/admob.advert.com/screen/";

	private static final String ACTION_SHOW = "show";

	private static final String ACTION_ERROR = "error";

	private static final String ACTION_LOAD = "load";

	/**
	 * Set when the ad sends the user out of the app; it stops onAdDismiss from opening main and
	 * leaves that to checkAppState.
	 */
	private boolean leaveApp;

	private Handler handler = new Handler();

	/**
	 * The delay in milliseconds before the fallback opens main when no ad arrived: 6000 ms is six
	 * seconds.
	 */
	private int MIN_TIME = 6000;

	/** 是否收到广告返回*/
	private boolean receiveAd;

	private AdUtils callalinAd;

	/** 是否显示广告*/
	private boolean showAds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(

		WindowManager.LayoutParams.FLAG_FULLSCREEN,

		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.login);

		// The simple-style launch loads no ads, and finish takes the splash off the back stack.
		if ("action_show_with_simple_style".equals(getIntent().getAction())) {
			Intent intent = new Intent(Login.this, MainActivity.class);
			intent.putExtra("action_show_with_simple_style", true);
			startActivity(intent);
			finish();
		} else {
			initAds();
			initOther();
		}
	}

	private void initAds() {
		// The configuration is expected to hold a data object with boolean flags and
		// advert_screen_weight_list, a JSON object stored as a string that maps ad names to
		// weights; missing keys give false or 0 from the opt calls.
		String configuration = Setting.getInstance().getConfiguration();
		ArrayList<Advert> adList = new ArrayList<Advert>();

		try {
			if (MiscUtils.isNotEmpty(configuration)) {
				JSONObject data = new JSONObject(configuration).optJSONObject("data");

				if (data != null) {
					showAds = data.optBoolean("advert_screen_enable");

					boolean showGoogleAD = data.optBoolean("advert_screen_admob_enable");
					
					// A missing weight list yields an empty string, which JSONObject rejects, so
					// the catch leaves adList empty and no ad is loaded.
					JSONObject weightList = new JSONObject(data.optString("advert_screen_weight_list"));
					int googleWeight = weightList.optInt(Advert.AD_NAME_GOOGLE);
					int callalinWeight = weightList.optInt(Advert.AD_NAME_CALLALIN);

					if (showGoogleAD) {
						adList.add(new Advert(Advert.AD_NAME_GOOGLE, googleWeight));
					}
					
					// The callalin entry is always added once data exists; the Google entry only
					// when enabled.
					adList.add(new Advert(Advert.AD_NAME_CALLALIN, callalinWeight));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		try {
			// An empty list returns null, so a missing or broken configuration loads no ad and
			// only the MIN_TIME timer moves on.
			Advert showAdvert = getAdToShow(adList);
			
			if (showAdvert != null) {
				Log.i("info", showAdvert.adName);
				// Only the callalin ad is loaded here; if google is picked nothing loads, and the
				// MIN_TIME timer opens main.
				if (!showAdvert.adName.equals(Advert.AD_NAME_GOOGLE)) { // 沐仓广告
					initCallalinAd();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCallalinAd() {
		// When showAds is false the ad is skipped even if callalin was drawn.
		if (showAds) {
			callalinAd = new AdUtils(this, handler);
			callalinAd.setListener(new AdUtils.CallalinAdListener() {

				@Override
				public void onReceiveError() {
					Log.i("info", "callalinAd: onReceiveError");
					startMain();
				}

				@Override
				public void onLeaveApp() {
					Log.i("info", "leave app");
					leaveApp = true;
					// Passing this class as both top and base makes the poll wait until the user
					// is back on this splash screen.
					checkAppState(Login.class.getName(), Login.class.getName());
				}

				@Override
				public void onAdDismiss() {
					Log.i("info", "ad dismiss: " + leaveApp);
					if (!leaveApp && !isFinishing()) {
						startMain();
					}
				}

				@Override
				public void onLoadAd(boolean showTooleBar, long timeOut) {
					Log.i("info", "callalinAd: onLoadAd: " + receiveAd + " timeOut: " + timeOut);
					// receiveAd lets only the first load show: later onLoadAd calls are ignored,
					// and once it is set the MIN_TIME fallback no longer opens main.
					if (!receiveAd && !isFinishing()) {
						receiveAd = true;
						callalinAd.show(showTooleBar, timeOut);
					}
				}
			});
			callalinAd.loadStartUpAd();
		}
	}

	/**
	 * Weighted pick over cumulative weights: google 3 and callalin 1 give [3, 4]; a draw of 0 to 2
	 * picks google, 3 picks callalin. A total of 0 makes nextInt throw, which initAds catches.
	 */
	private Advert getAdToShow(ArrayList<Advert> adList) {
		if (!MiscUtils.isEmpty(adList)) {
			ArrayList<Integer> weightList = new ArrayList<Integer>();
			int totalWeight = 0;
			for (Advert item : adList) {
				totalWeight += item.weight;
				weightList.add(totalWeight);
			}

			Random random = new Random();

			int randomWeight = random.nextInt(totalWeight);

			for (int i = 0; i < adList.size(); i++) {
				if (randomWeight < weightList.get(i)) {
					return adList.get(i);
				}
			}

			// Reached only if the draw is not below the last cumulative total, which nextInt's
			// range of 0 up to the total excludes when all weights are non-negative.
			return adList.get(adList.size() - 1);
		}

		return null;
	}

	/**
	 * Polls the foreground task on a worker thread: after waiting 1.5 s it reads the top task
	 * every 200 ms, opens main once this screen is both base and top again, and stops when
	 * MainActivity is on top.
	 */
	private void checkAppState(final String topPkgName, final String basePkgName) {
		new Thread() {
			@Override
			public void run() {
				boolean checkTask = true;
				MiscUtils.sleep(1500);
				while (checkTask) {
					ActivityManager service = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.RunningTaskInfo taskInfo = service.getRunningTasks(1).get(0);
					Log.i("info", "base: " + taskInfo.baseActivity.getClassName() + "\n" +//
							"top: " + taskInfo.topActivity.getClassName());
					if (taskInfo.baseActivity.getClassName().equals(basePkgName)//
							&& taskInfo.topActivity.getClassName().equals(topPkgName)) {
						checkTask = false;
						startMain();
					}

					if (taskInfo.topActivity.getClassName().equals(MainActivity.class.getName())) {
						break;
					}

					MiscUtils.sleep(200);
				}
			}
		}.start();
	}

	private void traceAd(final String url, final String action) {
		new Thread() {
			@Override
			public void run() {
				StringBuilder builder = new StringBuilder(url);
				builder.append(action);

				CallalinUrl.buildJsonUrl(Login.this, builder, "4.3", true, null);
				
				try {
					String s = HttpUtils.httpGet(builder.toString());

					Log.i("info", s);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MyApplication.getInstance().getConfiguration();
	}

	private void initOther() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Once an ad has been received, the listener decides when to leave, not this
				// timer.
				if (!receiveAd && !isFinishing()) {
					startMain();
				}
			}
		}, MIN_TIME);
	}

	private void startMain() {
		// The isFinishing check makes later calls do nothing once the timer, the ad listener, the
		// polling thread or the back key has already opened main.
		if (!isFinishing()) {
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			// NEW_TASK together with CLEAR_TASK starts main in a fresh task and clears the splash
			// and everything below it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle;
		// Pressing back on the splash skips ahead to main instead of closing the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handle = true;
			startMain();
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * One candidate for getAdToShow; weight comes from the configuration and is 0 when the name is
	 * missing.
	 */
	private class Advert {
		static final String AD_NAME_GOOGLE = "google";
		static final String AD_NAME_CALLALIN = "callalin";
		String adName;

		int weight;

		public Advert(String adName, int weight) {
			this.adName = adName;
			this.weight = weight;
		}
	}
}
