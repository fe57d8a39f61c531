package cn.callalin.android.common.exception;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The crash reports not yet submitted (table t_exception).
 */
class ExceptionDbHelper extends SQLiteOpenHelper {

	private static final String NAME = "exception.db";

	ExceptionDbHelper(Context context) {
		// This is version 1, and onUpgrade does nothing. Raising the version alone leaves the
		// table unchanged.
		super(context, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// errorcount is 0 for rows that do not set it.
		db.execSQL("CREATE TABLE t_exception(_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, message TEXT,"
				+ " stacktrace TEXT, errorcount INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
