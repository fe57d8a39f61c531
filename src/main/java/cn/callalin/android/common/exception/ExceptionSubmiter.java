package cn.callalin.android.common.exception;

/**
 * 异常提交接口
 *
 */
public interface ExceptionSubmiter {
	/**
	 * 提交异常信息
	 */
	public void submitException(Thread t,Throwable ex);
}
