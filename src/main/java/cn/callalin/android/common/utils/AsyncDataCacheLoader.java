package cn.callalin.android.common.utils;

import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @param <K>数据标识key
 * @param <V>加载的数据
 */
public class AsyncDataCacheLoader<K, V> implements Runnable {
	
    /**
     * Filled by any caller through addTask and drained by the loader thread; a concurrent queue,
     * so neither side needs a lock.
     */
    private Queue<Task<K, V>> taskList; //加载任务列表
    private Thread thread; //数据加载线程
    private volatile boolean go; //线程是否在运行
    private Handler handler; //加载完成，切换到UI线程的处理器
    private Map<K, SoftReference<V>> cache; //缓存集合
    private final Object lock = new Object(); //线程控制
    private V defaultData; //默认的值
    
    public AsyncDataCacheLoader(V defaultData) {
    	this.defaultData = defaultData;
        handler = new Handler();
        cache = Collections.synchronizedMap(new HashMap<K, SoftReference<V>>());
        taskList = new ConcurrentLinkedQueue<AsyncDataCacheLoader.Task<K,V>>();
    }

    /**
     * The loader thread sleeps on lock while the queue is empty and is woken by addTask,
     * processing one task per pass.
     */
    @Override
	public void run() {
		while (go) {
            try {
				synchronized (lock) {
					// Checked under the lock that addTask notifies on, so a task added after the
					// check still wakes the wait.
					if (taskList.isEmpty()) {
						lock.wait();
					}
				}
				if (!taskList.isEmpty()) {
				    final Task<K, V> task = taskList.remove();
				    final V bitmap = task.loadDataInBackground();
				    // The cache entry is softly held, so memory pressure can clear it and force a
				    // reload on a later getData.
				    cache.put(task.getKey(), new SoftReference<V>(bitmap));
				    // Delivery to taskDone goes through the handler built in the constructor, so
				    // it runs on the thread that created the loader.
				    handler.post(new Runnable() {
				        @Override
				        public void run() {
				            task.taskDone(bitmap);
				        }
				    });
				}
			} catch (Exception e) {
				// Catching here keeps the loop alive after a failing task; an interrupt during
				// wait also lands here and the loop then exits because go is false.
				e.printStackTrace();
			}
        }
	}
    
    /**
     * A second call is ignored while a thread exists; after desctroy a new thread can be started.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            go = true;
            thread.start();
        }
    }

    public void desctroy() {
        go = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        cache.clear();
        taskList.clear();
    }
    
    public void addTask(Task<K, V> task) {
        taskList.add(task);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * On a miss this queues loadTask and returns the default value at once; repeated misses for
     * one key queue duplicate tasks.
     */
    public V getData(K key, Task<K, V> loadTask) {
    	SoftReference<V> softRef = cache.get(key);
    	V bitmap;
        if (softRef != null && softRef.get() != null) {
            bitmap = softRef.get();
        } else {
            addTask(loadTask);
            bitmap = defaultData;
        }
        return bitmap;
    }
    
    static abstract public class Task<T, V> {
    	
        protected T key;

        protected Task(T key) {
            this.key = key;
        }

        public T getKey() {
            return key;
        }

        /**
         * 在后台加载数据
         * @return 加载的数据
         */
        public abstract V loadDataInBackground();
        
        /**
         * 加载数据向UI线程返回数据
         * @param data
         */
        public abstract void taskDone(V data);
    }

}
