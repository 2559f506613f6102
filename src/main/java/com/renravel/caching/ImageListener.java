package com.renravel.caching;

import android.graphics.Bitmap;

/**
 * Callback interface for when an async HTTP image fetch returns.
 *
 */
public interface ImageListener 
{
	/**
	 * Callback method for when an image file is downloaded
	 * 
	 * @param downloadable Source object that was downloaded
	 * @param bitmap The resulting downloaded image
	 */
	public void onImageLoadSuccess(Object downloadable, Bitmap bitmap);
	
	/**
	 * Callback method for when downloading an image file fails
	 * 
	 * @param downloadable Source object that was downloaded
	 */
	public void onImageLoadFail(Object downloadable);
	
	/**
	 * Callback method for reporting download progress of an image file
	 * 
	 * @param downloadable Source object that was downloaded
	 * @param percent_complete Estimate of the percentage complete 
	 */
	public void onImageLoadProgress(Object downloadable, float percent_complete);
}
