/*
 * Shows a bitmap fetched through MediaCache and lets the user pinch-zoom and pan it by editing the
 * image matrix. loadWithImageAtUrl records the requested URL and asks the cache for it.
 * onImageLoadSuccess installs only a bitmap whose identifier matches that URL, and every load
 * callback is passed on to an optional ImageListener. A pinch starts in onScaleBegin, which
 * snapshots the matrix and lazily fixes the zoom bounds and bitmap size; onScale then rebuilds the
 * matrix from that snapshot, and onScroll pans only between pinches. Zero in minScale or bmpWidth
 * means "not yet measured", and clipTranslation keeps the image edges against the view.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.renravel.caching.ImageListener;
import com.renravel.caching.MediaCache;
import android.view.ScaleGestureDetector;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * a view that can pull images from a URL
 */
public class RemoteImageView extends ImageView implements ImageListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Upper zoom bound relative to the starting scale: a starting scale of 0.5 gives a maxScale of
	 * 1.35.
	 */
	private static final float MAX_SCALE_MULTIPLIER = 2.7f;
	private static final String TAG = "RemoteImageView";
	protected ImageListener listener;
	protected OnMeasureListener measureListener;
	protected String url = null;
	/**
	 * Snapshot taken in onScaleBegin; each onScale frame scales from it rather than compounding on
	 * the previous frame.
	 */
	protected Matrix initialMatrix;
	protected float firstSpan;
	protected float minScale = 0;
	protected float maxScale = 0;
	protected boolean scaling = false;
	protected float bmpWidth;
	protected float bmpHeight;
	
	public static interface OnMeasureListener {
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
	}

	public RemoteImageView(Context context) {
		super(context);
		init();
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setImageListener(ImageListener l) {
		listener = l;
	}
	
	public void setOnMeasureListener(OnMeasureListener l) {
		this.measureListener = l;
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	private void init() {
		
	}

	public void loadWithImageAtUrl(String urlString) {
		// Cleared first so that a callback for an earlier request no longer matches and cannot
		// replace the image, even when the new string is rejected.
		url = null;
		if (urlString.startsWith("http")) {
			try {
				URL url = new URL(urlString);
				this.url = urlString;
				MediaCache.getInstance().asyncImageForURL(url, this, this.url);
			} catch (MalformedURLException e) {
				// do nothing at this point			
			}
		}
	}
	
	public void setScaleAndTranslate(float scale, float tx, float ty) {

		float[] vals = new float[9];
		getImageMatrix().getValues(vals);

		// Clamps into the bounds set by onScaleBegin or checkBmpSize: with minScale 0.5 and
		// maxScale 1.35, a requested 2.0 becomes 1.35 and 0.3 becomes 0.5.
		float boundedScale = Math.min(Math.max(scale, minScale), maxScale);
		PointF translation = clipTranslation(tx, ty, boundedScale);

		vals[Matrix.MSCALE_X] = boundedScale;
		vals[Matrix.MSCALE_Y] = boundedScale;
		vals[Matrix.MTRANS_X] = translation.x;
		vals[Matrix.MTRANS_Y] = translation.y;

		getImageMatrix().setValues(vals);

		invalidate();
		
	}

	public void setScaleAndCenter(float scale) {

		float newScale = Math.min(Math.max(scale, minScale), maxScale);
		
		float[] vals = new float[9];
		getImageMatrix().getValues(vals);

		// Center the image
		float redundantXSpace = (float) getMeasuredWidth()
				- (newScale * (float) getDrawable().getIntrinsicWidth());
		float redundantYSpace = (float) getMeasuredHeight()
				- (newScale * (float) getDrawable().getIntrinsicHeight());
		// Halving centers the image: a 480-wide view showing a 200-wide image at scale 1.5 has 180
		// left over, so the image starts at 90; the value is negative when the image is larger
		// than the view.
		redundantXSpace /= (float) 2;
		redundantYSpace /= (float) 2;

		vals[Matrix.MSCALE_X] = newScale;
		vals[Matrix.MSCALE_Y] = newScale;
		vals[Matrix.MTRANS_X] = redundantXSpace;
		vals[Matrix.MTRANS_Y] = redundantYSpace;

		getImageMatrix().setValues(vals);
		
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (measureListener != null)
			measureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void onImageLoadSuccess(Object identifier, Bitmap bmp) {
		String urlString = (String)identifier;
		// Results from superseded requests fail this check and leave the view unchanged, but they
		// are still forwarded below.
		if (urlString.equals(url)) {
			setImageBitmap(bmp);
			// The zoom bounds and bitmap size are taken again from the new image.
			minScale = 0;
			bmpWidth = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onImageLoadSuccess(identifier, bmp);
		}
	}

	@Override
	public void onImageLoadProgress(Object identifier, float progress) {
		if (listener != null) {
			listener.onImageLoadProgress(identifier, progress);
		}
	}

	@Override
	public void onImageLoadFail(Object identifier) {
		if (listener != null) {
			listener.onImageLoadFail(identifier);
		}
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		this.setScaleType(ScaleType.MATRIX);
		// Example: fingers that start 200 px apart and are now 300 px apart give 1.5, applied
		// about the current focal point.
		float spanRatio = detector.getCurrentSpan() / firstSpan;
		Matrix newMatrix = new Matrix();
		newMatrix.set(initialMatrix);
		newMatrix.postScale(spanRatio, spanRatio, detector.getFocusX(),
				detector.getFocusY());

		float[] vals = new float[9];
		newMatrix.getValues(vals);

		setScaleAndTranslate(vals[Matrix.MSCALE_X], vals[Matrix.MTRANS_X],
				vals[Matrix.MTRANS_Y]);
		return true;
	}
	
	public void onScroll(float distanceX, float distanceY) {

		// No panning during a pinch or at the smallest zoom; isAtMinScale is also true before the
		// bounds are known, so panning waits for the first pinch.
		if (scaling || isAtMinScale())
			return;

		checkBmpSize();
		
		float[] vals = new float[9];
		getImageMatrix().getValues(vals);
		// GestureDetector distances are the previous position minus the current one, so they are
		// subtracted to make the image follow the finger.
		PointF translation = clipTranslation(vals[Matrix.MTRANS_X] - distanceX, vals[Matrix.MTRANS_Y] - distanceY, vals[Matrix.MSCALE_X]);

		Matrix m = new Matrix();
		m.postScale(vals[Matrix.MSCALE_X], vals[Matrix.MSCALE_X]);
		m.postTranslate(translation.x, translation.y);
		this.getImageMatrix().set(m);
		invalidate();
	}

	private PointF clipTranslation(float tx, float ty, float scale) {

		float scaledWidth = bmpWidth * scale;
		float scaledHeight = bmpHeight * scale;

		PointF translation = new PointF();

		// Width
		if (scaledWidth > getMeasuredWidth()) {
			// Wider than the view: the offset stays between the view width minus the scaled width
			// and zero, so no gap opens at either side; with a view of 480 and a scaled width of
			// 960, tx 100 gives 0 and tx -600 gives -480.
			translation.x = Math.max(Math.min(0, tx), getMeasuredWidth()
					- scaledWidth);
		} else {
			if (scaledWidth == getMeasuredWidth()) {
				translation.x = 0;
			} else {
				// Narrower than the view: the offset stays between zero and the spare width, so
				// the whole image stays inside; with a view of 480 and a width of 240, tx -10
				// gives 0 and tx 300 gives 240.
				translation.x = Math.min(Math.max(0, tx), getMeasuredWidth()
						- scaledWidth);
			}
		}

		// Height
		if (scaledHeight > getMeasuredHeight()) {
			translation.y = Math.max(Math.min(0, ty), getMeasuredHeight()
					- scaledHeight);
		} else {
			if (scaledHeight == getMeasuredHeight()) {
				translation.y = 0;
			} else {
				translation.y = Math.min(Math.max(0, ty), getMeasuredHeight()
						- scaledHeight);
			}
		}

		return translation;

	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		scaling = true;
		Log.d(TAG, "scale start");
		firstSpan = detector.getCurrentSpan();
		initialMatrix = new Matrix(getImageMatrix());

		// Zero marks bounds not yet taken; they are read from the matrix the view has before any
		// zoom, so that fitted scale becomes the minimum.
		if (minScale == 0) {
			float[] vals = new float[9];
			initialMatrix.getValues(vals);
			minScale = vals[Matrix.MSCALE_X];
			maxScale = minScale * MAX_SCALE_MULTIPLIER ;

			bmpWidth = getDrawable().getIntrinsicWidth();
			bmpHeight = getDrawable().getIntrinsicHeight();
		}

		return true;
	}
	

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		scaling = false;
		Log.d(TAG, "scale end");
		
	}
	
	public boolean isAtMinScale() {
		float[] vals = new float[9];
		getImageMatrix().getValues(vals);
		// Also true while minScale is still zero.
		return ((vals[Matrix.MSCALE_X] <= minScale) || (minScale == 0));
	}

	
	/**
	 * Same lazy setup as onScaleBegin, for a pan that comes before any pinch; a drawable must
	 * already be set.
	 */
	public void checkBmpSize() {
		if (bmpWidth == 0) {
			bmpWidth = getDrawable().getIntrinsicWidth();
			bmpHeight = getDrawable().getIntrinsicHeight();
		}

		if (minScale == 0) {
			float[] vals = new float[9];
			getImageMatrix().getValues(vals);
			minScale = vals[Matrix.MSCALE_X];
			maxScale = minScale * MAX_SCALE_MULTIPLIER ;
		}

	}

}
