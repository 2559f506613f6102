package com.renravel.parenting.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the reference database that LoadingActivity assembles from the asset parts in the cache
 * dir; the file comes ready-made, so no schema is ever created or changed here.
 */
public class ReferenceDatabaseHelper extends SQLiteOpenHelper {

	private String mPath;

	public ReferenceDatabaseHelper(Context context) {
		// The file is <cache dir>/<package name>.reference.db.
		this(context, context.getCacheDir().getAbsolutePath() + File.separator + context.getPackageName() + ".reference.db");
	}

	/**
	 * Opens the ready-made database at path, read-only.
	 */
	protected ReferenceDatabaseHelper(Context context, String path) {
		// The helper gets no name. Reads go to mPath through getReadableDatabase instead.
		super(context, null, null, 1);
		mPath = path;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Each call opens a new read-only connection, which the caller closes.
		return SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
