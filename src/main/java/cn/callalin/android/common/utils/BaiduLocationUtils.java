/*
 * Blocks the calling thread until the Baidu location client answers once, then returns the parsed
 * fix as a LocationResult. The client is configured and started on the handler's thread. Meanwhile
 * the caller polls getLocation and then waits on a lock that the response listener releases. The
 * client is stopped before returning.
 */
package cn.callalin.android.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.callalin.android.common.config.CallalinConfig;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import org.json.JSONObject;

public class BaiduLocationUtils {

	private BaiduLocationUtils() {

	}

	public static LocationResult getCurrentLocation() {
		Context context = CallalinConfig.getContext();
		// The no-argument form uses the app-wide context, posts setup to the main thread, and
		// passes no pointer.
		Handler handler = new Handler(Looper.getMainLooper());
		return getCurrentLocation(context, handler, null);
	}

	public static LocationResult getCurrentLocation(Context context,
			Handler handler, final LocationClient[] pointer) {
		final LocationResult locationResult = new LocationResult();
		final Object lock = new Object();
		final LocationClient client = new LocationClient(context);
		// Single-element array so the listener, an inner class, can set the flag that the waiting
		// thread reads.
		final boolean[] finished = new boolean[1];
		// Exposes the client to the caller while the request runs; the listener clears it after a
		// response.
		if (pointer != null && pointer.length > 0) {
			pointer[0] = client;
		}
		handler.post(new Runnable() {
            @Override
			public void run() {
				try {
					client.setServiceMode(LocServiceMode.Immediat);
					try {
						client.openGPS();
					} catch (Exception e) {
						e.printStackTrace();
					}
					client.setCoorType("gcj02");
					client.addRecerveListener(new ReceiveListener() {
						@Override
						public void onReceive(String response) {
							try {
								if (!MiscUtils.isEmpty(response)
										&& !"InternetException"
												.equals(response)) {
									try {
										JSONObject jsonObject = new JSONObject(
												response);
										JSONObject result = jsonObject
												.getJSONObject("result");
										String error = result
												.getString("error");
										// Only this error value fills the result; any other value
										// leaves every field at its default and success false.
										if ("161".equals(error)) {
											locationResult.resultTime = result
													.getString("time");

											JSONObject content = jsonObject
													.getJSONObject("content");
											JSONObject point = content
													.getJSONObject("point");
											locationResult.longitude = Double
													.parseDouble(point.getString("x"));
											locationResult.latitude = Double
													.parseDouble(point.getString("y"));
											locationResult.radius = Double
													.parseDouble(content
															.getString("radius"));
											// Both coordinates must exceed 1.0; a point of 0.0,
											// 0.0, for example, keeps success false though the
											// other fields are set.
											if (locationResult.longitude > 1.0
													&& locationResult.latitude > 1.0) {
												locationResult.success = true;
											}
											JSONObject addr = content
													.getJSONObject("addr");
											locationResult.address = addr
													.getString("detail");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} finally {
								// In finally so the waiting caller is released even when the
								// response is empty or fails to parse.
								finished[0] = true;
								synchronized (lock) {
									lock.notifyAll();
								}
								if (pointer != null) {
									pointer[0] = null;
								}
							}
						}
					});
					client.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		boolean startSuccessed = false;
		try {
			// If getLocation never returns 0, the caller gives up after 10 tries and about 30
			// seconds of sleeps, skipping the wait and returning an unsuccessful result.
			for (int i = 0; i < 10; i++) { // 重试10次
				int back = client.getLocation();
				if (back != 0) {
					Thread.sleep(3000L);
				} else {
					startSuccessed = true;
					break;
				}
			}
			// finished, read under the lock that the response notifies on, guards the wait against
			// a response that already arrived; the wait has no timeout if none comes.
			if (startSuccessed) {
				synchronized (lock) {
					if (!finished[0]) {
						lock.wait();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Stops the client on every path, including after an interrupted wait.
			client.stop();
		}
		return locationResult;
	}

	public static class LocationResult {
		/** 定位结果 */
		public boolean success;
		/** 定位结果的半径 */
		public double radius;
		/** 定位的地址信息（详情） */
		public String address;
		/** 定位结果的经度 */
		public double longitude;
		/** 定位结果的纬度 */
		public double latitude;
		/** 定位服务器返回结果的时间 */
		public String resultTime;
	}

}
