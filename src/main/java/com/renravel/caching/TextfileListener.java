package com.renravel.caching;

/**
 * This interface should be implemented in order to get returned textfiles.
 * 
 */
public interface TextfileListener {
	/**
	 * Gets run when a textfile load succeeds
	 * 
	 * @param text
	 *            The text loaded in the file
	 * @param localPath
	 *            the local path of the cached file
	 */
	public void onTextLoadSuccess(String text, String localPath);

	/**
	 * Called every time a fraction of the file is loaded. float represents the
	 * fraction of the file downloaded.
	 * 
	 * @param progress
	 *            the fraction complete of the file download
	 */
	public void onTextLoadProgress(float progress);

	/**
	 * Gets called if the file fails to load for some reason.
	 */
	public void onTextLoadFail();
}
