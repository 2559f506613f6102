/*
 * Receives an ad image load result: the bitmap, or a failure.
 */
package com.renravel.adslib;

import android.graphics.Bitmap;

public interface AdImageListener {

	public void onImageLoadSuccess(Bitmap image);
	
	public void onImageLoadFail();
	
}
