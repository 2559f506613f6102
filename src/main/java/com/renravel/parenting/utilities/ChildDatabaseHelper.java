package com.renravel.parenting.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the children in their own database under the app's databases dir, outside the cache dir
 * that corelib clears.
 */
public class ChildDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "children.db";
	/**
	 * Raising this calls onUpgrade, which changes nothing, so a schema change needs code there.
	 */
	private static final int DATABASE_VERSION = 1;

	public ChildDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// With AUTOINCREMENT, ids of deleted children are never reused.
		db.execSQL("CREATE TABLE children (_id INTEGER PRIMARY KEY AUTOINCREMENT, birthday TEXT, name TEXT, photo TEXT, pregnancy INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
