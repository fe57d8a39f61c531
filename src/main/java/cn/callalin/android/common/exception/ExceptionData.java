package cn.callalin.android.common.exception;

/**
 * 用来记录异常信息
 *
 */
class ExceptionData {
	/**
	 * Mirrors a t_exception row. errorCount counts failed uploads so far.
	 */
	public int id;//记录id
	public String time;// 异常时间
	public String message;// 异常message
	public String stacktrace;// 异常栈
	public int errorCount;//错误次数
}
