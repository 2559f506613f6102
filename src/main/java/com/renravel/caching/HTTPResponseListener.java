package com.renravel.caching;

/**
 * Callback handle for when an async HTTP fetch returns.
 *
 */
public interface HTTPResponseListener 
{
	/**
	 * Callback for when a text file is downloaded
	 * 
	 * @param output A String object that represents the file contents
	 * @param url The URL the request was sent to
	 */
	public void onHTTPLoadSuccess(String output, String url);
	
	/**
	 * Callback for when downloading a text file fails
	 */
	public void onHTTPLoadFail();
	
	/**
	 * Callback for reporting download progress of a text file
	 * 
	 * @param percent_complete Estimate of the percentage complete
	 */
	public void onHTTPLoadProgress(float percent_complete);
}
