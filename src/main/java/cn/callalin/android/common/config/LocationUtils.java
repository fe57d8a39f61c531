/*
 * Keeps a shared location up to date with one background polling thread and lets callers read it.
 * createSearchLocation starts MyThread once. Each cycle asks MiscUtils for a location with a
 * timeout of periodTime seconds, stores the result in currentLocation, then waits on lock for the
 * rest of the period. pause, resume and destroy change volatile flags and notify lock, so a
 * waiting loop reacts at once. getCurrentLocation prefers the stored value and otherwise makes its
 * own lookup.
 */
package cn.callalin.android.common.config;

import android.location.Location;

import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

public class LocationUtils {
	
	private static MyThread thread;
	
	/**
	 * 定位时间间隔，秒为单位
	 */
	public static long periodTime = 10*60;
	private static final Object lock = new Object();
	/**
	 * Volatile so that readers on other threads see each value the poller writes, including null.
	 */
	private static volatile Location currentLocation;
	
    private LocationUtils(){
    	
	}
	
    /**
     * 启动定位
     */
	public static void createSearchLocation(){
		// A second call does nothing while a poller exists; after destroySearchLocation a new one
		// can be started.
		if(thread==null){
			thread = new MyThread();
			thread.start();
		}
	}
	
	/**
	 * 继续定位
	 */
	static void resumeSearchLocation(){
		if(thread!=null){
			thread.resume();
		}
	}
	
	/**
	 * 暂停定位
	 */
	static void pauseSearchLocation(){
		if(thread!=null){
			thread.pause();
		}
	}
	
	/**
	 * 消毁定位
	 */
	public static void destroySearchLocation(){
		if(thread!=null){
			thread.destroy();
			thread = null;
		}
	}
	
	/**
	 * 取得可能的定位数据
	 */
	public static Location getCachedLocation(){
		return currentLocation;
	}
	
	/**
	 * 取得当前的定位数据
	 * @param timeout 最大等待时间，以豪秒为单位
	 */
	public static Location getCurrentLocation(long timeout){
		return (currentLocation != null )?currentLocation:MiscUtils.getCurrentLocation(timeout);
	}
	
	private static class MyThread implements Runnable{
		
		private volatile boolean go;
		private Thread thread;
		private volatile boolean pausing;
		
		public synchronized void start(){
			if(thread==null){
				go = true;
				thread = new Thread(this);
				thread.start();
			}
		}
		
		public void pause(){
			pausing = true;
			wakeMe();
		}
		
		public void resume(){
			pausing = false;
			wakeMe();
		}
		
		public void destroy(){
			if(thread!=null){
				pausing = false;
				go = false;
				wakeMe();
				thread = null;
			}
		}
		
		private void wakeMe(){
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		
		private void waitMe(long timeout){
			synchronized (lock) {
				try {
					if(timeout<=0){
						lock.wait();
					}else{
						lock.wait(timeout);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void run() {
			while(go){
				// Converts the period to milliseconds: the default 600 s gives 600000 ms, and a
				// lookup that takes 1500 ms leaves a wait of 598500 ms.
				long maxTime = periodTime*1000;
				long start = System.currentTimeMillis();
				currentLocation = MiscUtils.getCurrentLocation(maxTime);
				long end = System.currentTimeMillis();
				if((end-start)<maxTime){
					waitMe(maxTime-(end-start));
				}
				
				// Waits with no timeout until resume or destroy calls notifyAll. destroy clears
				// pausing so this loop exits and the outer loop sees go false.
				while(pausing){
					waitMe(-1);
				}
			}
			
			LogUtils.i("info", "end thread");
		}
		
	}
}
