/*
 * Installed as an uncaught-exception handler. It first hands the thread and throwable to the
 * submitter, which records them, and then passes both to the wrapped default handler so that
 * normal crash handling still runs.
 */
package cn.callalin.android.common.exception;

import android.content.Context;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 未捕获异常处理：先提交异常，再交给默认Handler
 * 
 */
public class CallalinExceptionHandler implements UncaughtExceptionHandler {
	private Context context;
	private ExecutorService es;
	private ExceptionSubmiter submiter;
	private UncaughtExceptionHandler defaultHandler;

	public CallalinExceptionHandler(Context context, ExceptionSubmiter submiter,UncaughtExceptionHandler defaultHandler) {
		this.context = context;
		this.submiter = submiter;
		this.es = Executors.newCachedThreadPool();
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable ex) {
		// Recording must come before delegation, because the default handler may end the process.
		submiter.submitException(t, ex);
		defaultHandler.uncaughtException(t, ex);
	}
}
