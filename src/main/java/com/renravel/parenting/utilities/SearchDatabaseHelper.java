package com.renravel.parenting.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renravel.corelib.RenravelApplicationBase;

/**
 * Opens the synced content database for searching; the search results are content items whose
 * details the detail screen reads from that same database.
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {

	private String mPath;

	public SearchDatabaseHelper(Context context) {
		super(context, null, null, 1);
		mPath = ((RenravelApplicationBase) context.getApplicationContext()).getContentDBPath();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
