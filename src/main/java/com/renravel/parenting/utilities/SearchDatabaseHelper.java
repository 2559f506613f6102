package com.renravel.parenting.utilities;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;

/**
 * Opens the synced content database for searching; the search results are content items whose
 * details the detail screen reads from that same database.
 */
public class SearchDatabaseHelper extends ReferenceDatabaseHelper {

	public SearchDatabaseHelper(Context context) {
		// Opens the content database path read-only, as ReferenceDatabaseHelper does.
		super(context, ((RenravelApplicationBase) context.getApplicationContext()).getContentDBPath());
	}
}
