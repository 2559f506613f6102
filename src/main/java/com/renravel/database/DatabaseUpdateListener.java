/*
 * Receives progress, completion with the manager itself, or failure with an exception.
 */
package com.renravel.database;

public interface DatabaseUpdateListener {
	public void onStartUpdate();
	public void onUpdateComplete(ContentDatabaseManager dbManager);
	public void onUpdateProgress(float progress);
	public void onUpdateFail(Exception e);

}
