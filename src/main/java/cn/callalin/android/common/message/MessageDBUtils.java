package cn.callalin.android.common.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored messages (table message_center, filled by MessageCenter3) and each time one was shown
 * (table message_record), for the message centre and the message box page. flags is 0 while a
 * message is unread and 1 once read; times are milliseconds, -1 when absent.
 */
public class MessageDBUtils {

	private static final String DB_NAME = "message_center.db";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * toJson reads these columns by position, so this order and its indexes must change together.
	 */
	private static final String COLUMNS = "msg_id, msg_type, show_style, title, summary, icon, server_create_time,"
			+ " content, action, flags";

	private static SQLiteOpenHelper helper;

	/**
	 * The helper is rebuilt whenever CallalinConfig's context is a different object from this one.
	 */
	private static Context helperContext;

	private MessageDBUtils() {
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE message_center(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT,"
					+ " msg_type TEXT, show_style TEXT, title TEXT, summary TEXT, icon TEXT, server_create_time TEXT,"
					+ " start_time INTEGER, end_time INTEGER, expired_time INTEGER, show_count INTEGER DEFAULT 0,"
					+ " after TEXT, content TEXT, action TEXT, frequency_days INTEGER, frequency_times INTEGER,"
					+ " flags INTEGER DEFAULT 0, native_create_time INTEGER, last_show_time INTEGER DEFAULT -1)");
			// Every lookup, update and delete here goes by msg_id.
			db.execSQL("CREATE INDEX idx_msg_id ON message_center(msg_id)");
			// This table has no key: there is one row per showing, and the rows are counted by
			// msg_id.
			db.execSQL("CREATE TABLE message_record(msg_id TEXT, show_time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The database of the current application. */
	public static synchronized SQLiteDatabase getmessageDB() {
		Context context = CallalinConfig.getContext();
		if (helper == null || helperContext != context) {
			helper = new Helper(context);
			helperContext = context;
		}
		return helper.getWritableDatabase();
	}

	public static synchronized long inserttMessageToDB(ContentValues values) {
		return getmessageDB().insert("message_center", null, values);
	}

	/** The row of the message, or -1 when it is not stored. */
	public static synchronized long getRowIdByMsgId(String msgId) {
		// If a msg_id is stored twice, whichever row SQLite finds first is returned.
		Cursor c = getmessageDB().rawQuery("select _id from message_center where msg_id=?", new String[] { msgId });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Deletes the messages whose expiry time has passed. */
	public static synchronized void clearMessageOutDated() {
		SQLiteDatabase db = getmessageDB();
		// The value is bound as text. The columns' INTEGER affinity makes the comparisons numeric.
		String now = String.valueOf(System.currentTimeMillis());
		// The records go first, because this subquery finds them through message_center rows that
		// the next delete removes. An expired_time of 0 or less means the message never expires.
		db.execSQL("delete from message_record where msg_id in"
				+ " (select msg_id from message_center where expired_time>0 and expired_time<?)", new Object[] { now });
		db.delete("message_center", "expired_time>0 and expired_time<?", new String[] { now });
	}

	/**
	 * The newest stored message that may be shown now, or -1: within its start and end time, not
	 * expired, and shown fewer than frequency_times times in the last frequency_days days (ever, when
	 * days is 0; no limit when times is 0).
	 */
	public static synchronized long getPreloadMessageRowId() {
		long now = System.currentTimeMillis();
		String n = String.valueOf(now);
		// A start_time or end_time below 0 means no bound. A NULL in start_time, end_time,
		// expired_time or frequency_times fails every test, so the row is never picked. Example:
		// with frequency_days 3 and frequency_times 2, the message qualifies while fewer than 2
		// showings are newer than now - 3 * 86,400,000.
		Cursor c = getmessageDB().rawQuery("select _id from message_center m"
				+ " where (start_time<0 or start_time<=?) and (end_time<0 or end_time>=?)"
				+ " and (expired_time<=0 or expired_time>?)"
				+ " and (frequency_times<=0 or frequency_times>(select count(*) from message_record r"
				+ " where r.msg_id=m.msg_id and (m.frequency_days<=0 or r.show_time>?-m.frequency_days*?)))"
				+ " order by native_create_time desc, _id desc limit 1", new String[] { n, n, n, n, String.valueOf(DAY) });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public static synchronized void deleteMessage(String msgId) {
		SQLiteDatabase db = getmessageDB();
		db.delete("message_center", "msg_id=?", new String[] { msgId });
		// Both tables are cleared for the id, so its showings no longer count toward any limit.
		db.delete("message_record", "msg_id=?", new String[] { msgId });
	}

	/** Notes that the message is being shown now. */
	public static synchronized void addMessageRecord(String msgId) {
		ContentValues values = new ContentValues();
		values.put("msg_id", msgId);
		values.put("show_time", System.currentTimeMillis());
		// Each call adds one showing, which getPreloadMessageRowId counts against frequency_times.
		getmessageDB().insert("message_record", null, values);
	}

	public static synchronized void updateShowCount(String msgId) {
		getmessageDB().execSQL("update message_center set show_count=show_count+1 where msg_id=?",
				new Object[] { msgId });
	}

	public static synchronized void updateLastShowTime(String msgId) {
		ContentValues values = new ContentValues();
		values.put("last_show_time", System.currentTimeMillis());
		getmessageDB().update("message_center", values, "msg_id=?", new String[] { msgId });
	}

	public static synchronized void setMessageReaded(String msgId) {
		ContentValues values = new ContentValues();
		values.put("flags", 1);
		getmessageDB().update("message_center", values, "msg_id=?", new String[] { msgId });
	}

	public static synchronized void setAllMessageReaded() {
		ContentValues values = new ContentValues();
		values.put("flags", 1);
		// A null where clause marks every row read.
		getmessageDB().update("message_center", values, null, null);
	}

	public static synchronized boolean haveMessageUnreaded() {
		Cursor c = getmessageDB().rawQuery("select count(*) from message_center where flags=0", null);
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/** The page the message's OK opens (action.ok.clickurl), or "". */
	public static synchronized String getMsgClickUrl(String msgId) {
		JSONObject message = getMessageById(msgId);
		// toJson always stores action as an object ({} when empty), so optJSONObject("action") is
		// never null here.
		JSONObject ok = message == null ? null : message.optJSONObject("action").optJSONObject("ok");
		// optString gives "" when clickurl is absent.
		return ok == null ? "" : ok.optString("clickurl");
	}

	public static synchronized String getMessageTitle(String msgId) {
		JSONObject message = getMessageById(msgId);
		return message == null ? "" : message.optString("title");
	}

	/** A page (from 1) of the messages, newest first. */
	public static synchronized JSONArray getAllMessage(int pageIndex, int pageSize) {
		JSONArray list = new JSONArray();
		Cursor c = page("select " + COLUMNS + " from message_center", pageIndex, pageSize);
		try {
			while (c.moveToNext()) {
				list.put(toJson(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** {"pageindex":n,"list":[ids]}: a page (from 1) of the message ids, newest first. */
	public static synchronized JSONObject getAllMessageIds(int pageIndex, int pageSize) {
		JSONArray ids = new JSONArray();
		Cursor c = page("select msg_id from message_center", pageIndex, pageSize);
		try {
			while (c.moveToNext()) {
				ids.put(c.getString(0));
			}
			// JSONException is checked, so it is wrapped as unchecked.
			return new JSONObject().put("pageindex", pageIndex).put("list", ids);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
	}

	/** The message as the message box shows it, or null when it is not stored. */
	public static synchronized JSONObject getMessageById(String msgId) {
		Cursor c = getmessageDB().rawQuery("select " + COLUMNS + " from message_center where msg_id=?",
				new String[] { msgId });
		try {
			return c.moveToFirst() ? toJson(c) : null;
		} finally {
			c.close();
		}
	}

	private static Cursor page(String select, int pageIndex, int pageSize) {
		// A size or index below 1 counts as 1. Example: page 3 of size 10 reads limit 10, offset
		// 20.
		int size = Math.max(pageSize, 1);
		return getmessageDB().rawQuery(select + " order by native_create_time desc, _id desc limit ? offset ?",
				new String[] { String.valueOf(size), String.valueOf((Math.max(pageIndex, 1) - 1) * size) });
	}

	private static JSONObject toJson(Cursor c) {
		try {
			JSONObject json = new JSONObject();
			// The positions follow COLUMNS. msg_id becomes "nid", and flags becomes the boolean
			// "read".
			json.put("nid", c.getString(0));
			json.put("type", c.getString(1));
			json.put("showstyle", c.getString(2));
			json.put("title", c.getString(3));
			json.put("summary", c.getString(4));
			json.put("icon", c.getString(5));
			json.put("datetime", c.getString(6));
			json.put("content", object(c.getString(7)));
			json.put("action", object(c.getString(8)));
			json.put("read", c.getInt(9) != 0);
			return json;
		} catch (Exception e) {
			// Stored content or action text that is not a JSON object ends the whole query with
			// this exception.
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject object(String text) throws Exception {
		// Null or empty text gives {} instead of failing.
		return MiscUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
	}
}
