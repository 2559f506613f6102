package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

public class DefaultArticleFormatter extends BasicArticleFormatter {
	private final static String TAG = "DBLessArticleFormatter";
	public final static String KEY_FONT_SIZE = "keyFontSize";
	
	/**
	 * Loads the HTML header and footer templates from the blobs table, and throws if either row is
	 * missing, after closing the cursor and the connection opened here.
	 */
	public DefaultArticleFormatter(DatabaseManager databaseManager) throws Exception {
		super(databaseManager);
		String header = null;
		String footer = null;

		String headerSql = "select * from blobs where name = 'detail_template_header'";
		databaseManager.openConnection();
		SQLiteCursor cursor = databaseManager.query(headerSql, (String[]) null);
		if (cursor.moveToNext()) {
			// The blob bytes are decoded with the platform default charset.
			header = new String(cursor.getBlob(cursor.getColumnIndex("data")));
		}
		else {
			cursor.close();
			databaseManager.closeConnection();
			throw new Exception("DefaultArticleFormatter can't find detail_template_header");
		}
		cursor.close();

		String footerSql = "select * from blobs where name = 'detail_template_footer'";
		cursor = databaseManager.query(footerSql, (String[]) null);
		if (cursor.moveToNext()) {
			footer = new String(cursor.getBlob(cursor.getColumnIndex("data")));
		}
		else {
			cursor.close();
			databaseManager.closeConnection();
			throw new Exception("DefaultArticleFormatter can't find detail_template_footer");
		}
		cursor.close();
		databaseManager.closeConnection();

		// Install the preamble and postscript to the data table.
		getData().put("HTMLPreamble", header);
		getData().put("HTMLPostscript", footer);		
	}
}
