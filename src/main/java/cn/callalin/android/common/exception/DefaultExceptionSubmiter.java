/*
 * Stores each uncaught exception as a row in the t_exception SQLite table and later uploads the
 * queued rows to an error-collection server. Recording runs synchronously on the crashing thread.
 * Uploading starts on a connectivity-change broadcast, which hands the work to a single-thread
 * executor. Each upload posts a JSON body. Rows the server acknowledges are deleted, and all
 * others get a higher errorcount and stay queued for the next network change.
 */
package cn.callalin.android.common.exception;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 提交Exception数据
 *
 */
public class DefaultExceptionSubmiter implements ExceptionSubmiter {
	private Context context;
	/**
	 * With one worker thread, batches from successive broadcasts run one after another rather than
	 * concurrently.
	 */
	private ExecutorService es = Executors.newFixedThreadPool(1);
	private ExceptionDbHelper dbHelper;

	public DefaultExceptionSubmiter(Context context) {
		this.context = context;
		this.dbHelper = new ExceptionDbHelper(context);
		IntentFilter iFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				//网络发生了变化
				LogUtils.w("JonasReed", "onReceive,connective.changed");
				// Every connectivity change fires the receiver, including a switch to
				// disconnected, and this check drops those cases.
				if (MiscUtils.isConnectAvailable()) {
					doSubmitHistory();
				}
			}
		}, iFilter);
	}

	/**
	 * 提交异常数据
	 */
	@Override
	public void submitException(final Thread t, final Throwable ex) {
		// Only stores the record and sends nothing, so a crash never waits on the network.
		insertData(t, ex);
	}

	/**
	 * 提交历史数据到服务器端(异步)
	 */
	private void doSubmitHistory() {
		es.submit(new Runnable() {
			@Override
			public void run() {
				doSubmitHistory0();
			}
		});
	}

	/**
	 * 提交历史数据到服务器端
	 */
	private void doSubmitHistory0() {
		LogUtils.w("JonasReed", "doSubmitHistory0,fuckshit");
		// Reads at most 20 rows, oldest first; any remaining rows wait for a later connectivity
		// change.
		List<ExceptionData> list = readDataList();
		LogUtils.w("JonasReed", "doSubmitHistory0,list.size=" + list.size());
		if (!MiscUtils.isNotEmpty(list)) {
			return;
		}

		// Rows are sent one at a time in id order, and a failure on one does not stop the rest.
		for (ExceptionData data : list) {
			submit(data);
		}
	}

	/**
	 * 真正提交
	 */
	private void submit(ExceptionData data) {
		LogUtils.w("JonasReed", "submit,data.id=" + data.id);
		try {
			JSONObject obj = new JSONObject();
			obj.put("time", data.time);//异常发生时间
			obj.put("message", data.message);//异常的message
			obj.put("stacktrace", data.stacktrace);//异常的stacktrace
			obj.put("package", context.getPackageName());

			JSONObject extra = new JSONObject();
			extra.put("retrycount", data.errorCount);//已重试次数
			obj.put("extra", extra);
			String content = obj.toString();
			StringBuilder sb = new StringBuilder("http://error.vendor.example/submit");
			MiscUtils.buildApiUrl(sb, false);
			LogUtils.w("JonasReed", "submit.url=" + sb.toString());
			String back = HttpUtils.httpPost(sb.toString(), content);
			LogUtils.w("JonasReed", "submit.back=" + back);
			// A reply that is not JSON throws here and falls to the catch, counting as a failure
			// just like a false or missing "result" field.
			JSONObject objBack = new JSONObject(back);
			boolean result = objBack.optBoolean("result");//是否提交成功
			if(result){
				removeData(data);//删除之
				return;
			}
		} catch (Exception ex) {
			LogUtils.w("JonasReed", "submit,ex=" + ex);
			ex.printStackTrace();
		}
		// Reached on every failure path, either an exception or a false result; the row stays for
		// a retry with errorcount one higher.
		updateDataErrorCount(data);
		LogUtils.w("JonasReed", "updateDataErrorCount");
	}

	/**
	 * 错误次数加一
	 */
	private void updateDataErrorCount(ExceptionData data) {
		LogUtils.w("JonasReed", "updateDataErrorCount.start");
		try {
			// The id is an int read from the table, so concatenation gives, for example, "update
			// ... where _id=7".
			String sql = "update t_exception set errorcount=errorcount+1 where _id=" + data.id;
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.execSQL(sql);
			LogUtils.w("JonasReed", "updateDataErrorCount.end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除掉
	 */
	private void removeData(ExceptionData data) {
		try {
			String sql = "delete from t_exception where _id=" + data.id;
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入异常数据，同步
	 */
	private void insertData(Thread t, Throwable ex) {
		String time = MiscUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		String message = null;
		// A throwable without a message falls back to toString, which gives the class name, for
		// example "java.lang.NullPointerException".
		if (MiscUtils.isEmpty(ex.getMessage())) {
			message = ex.toString();//没有message，只能这样处理
		} else {
			message = ex.getMessage();
		}
		String stacktrace = null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Captures the full printed stack trace, including causes, as one string.
		ex.printStackTrace(pw);
		stacktrace = sw.toString();

		// Placeholders keep quotes or other characters in message and stacktrace from breaking the
		// statement.
		String sql = "insert into t_exception(time,message,stacktrace)values(?,?,?)";
		dbHelper.getWritableDatabase().execSQL(sql,
				new Object[] { time, message, stacktrace });
		dbHelper.getWritableDatabase().close();
	}

	/**
	 * 读取list
	 */
	private List<ExceptionData> readDataList() {
		List<ExceptionData> list = new ArrayList<ExceptionData>();
		Cursor c = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// The cursor is closed in the finally block even if a read fails; on failure, the rows
			// read so far are still returned.
			String sql = "select * from t_exception order by _id asc limit 20 ";
			c = database.rawQuery(sql, null);
			while (c.moveToNext()) {
				ExceptionData data = new ExceptionData();
				data.errorCount = c.getInt(c.getColumnIndex("errorcount"));
				data.id = c.getInt(c.getColumnIndex("_id"));
				data.message = c.getString(c.getColumnIndex("message"));
				data.stacktrace = c.getString(c.getColumnIndex("stacktrace"));
				data.time = c.getString(c.getColumnIndex("time"));
				list.add(data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
}
