package com.renravel.adslib;

/**
 * Implement this interface to receive notification from AdMediaCache of a textfile.
 * The textfile is downloaded into the cache and returned as a String.
 *
 */
public interface AdTextfileListener {

	/**
	 * When the textfile is loaded this will be called with the resulting String.
	 * @param text
	 */
	public void onTextLoadSuccess(String text);
	
	/**
	 * When there is an error, such as a network connection error,
	 * that prevents the text file download and cache,
	 * this will be called.
	 */
	public void onTextLoadFail();
	
}
