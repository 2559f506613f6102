/*
 * Turns raw touch events into content gestures for a ContentGestureListener. Callers pass every
 * event to onTouch, which records the down point and the first move of at least 9 pixels and then
 * hands the event to an Android GestureDetector. Its scroll, tap and double-tap callbacks are
 * passed on unchanged. A fling counts as a left or right swipe only when both that first move and
 * the fling velocity lie within MAX_SWIPE_ANGLE of the x axis.
 */
package com.renravel.woven;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ContentGestureDetector implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private ContentGestureListener listener;

	/**
	 * Bound in radians, compared against the acos of the horizontal share of a vector, where 0 is
	 * exactly horizontal.
	 */
	private static final double MAX_SWIPE_ANGLE = 0.408407029986392;
	private static final float SWIPE_FIRST_MOVE_MIN_LENGTH = 9.0f;
	private PointF firstMove;
	private PointF firstDown;
	private GestureDetector gestureDetector = new GestureDetector(this);

	public ContentGestureDetector(ContentGestureListener listener) {
		gestureDetector.setOnDoubleTapListener(this);
		this.listener = listener;
	}

	public void onTouch(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// down
				firstDown = new PointF(event.getX(), event.getY());
				firstMove = null;
				break;
	
			case MotionEvent.ACTION_MOVE:
				// moving
				if (firstMove == null) {
					firstMove = new PointF(event.getX() - firstDown.x, event.getY() - firstDown.y);
					// Example: after a down at (100,100), a move to (104,103) has length 5 and is
					// discarded, so the next move is tried; a move to (112,103) gives (12,3),
					// about 12.4 long, and is kept.
					if (firstMove.length() < SWIPE_FIRST_MOVE_MIN_LENGTH) {
						firstMove = null;
					}
				}
				break;
	
			case MotionEvent.ACTION_CANCEL:
				// cancel
	
			case MotionEvent.ACTION_UP:
				// up
	
			default:
				// do nothing
				break;
		}

		// let the gesture detector handle scrolls, flings and taps
		gestureDetector.onTouchEvent(event);

	}
	
	private boolean wasFirstMoveHorizontal() {
		// For (12,3), acos(12/12.37) is about 0.245, within the bound, so the move counts as
		// horizontal; firstMove must already be set.
		float moveLength = firstMove.length();
		double angle = Math.acos(Math.abs(firstMove.x) / moveLength);
		return angle <= MAX_SWIPE_ANGLE;
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		listener.onContentViewScroll(e1, e2, distanceX, distanceY);
		return true;
	}

	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			float speed = Math.abs(velocityX);
			if (speed > Math.abs(velocityY)) {
				if (wasFirstMoveHorizontal()) {
					// horizontal swipe if the fling stays close to the x axis
					PointF flingVector = new PointF(velocityX, velocityY);
					float flingSpeed = flingVector.length();
					double angleFromX = Math.acos(Math.abs(flingVector.x) / flingSpeed);
					if (angleFromX <= MAX_SWIPE_ANGLE) {
						// A positive x velocity means the finger moved right.
						if (velocityX > 0) {
							listener.onSwipeRight();
						} else {
							listener.onSwipeLeft();
						}
					}
				}
			}
		}
		return true;
	}
    
    @Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
    	listener.onSingleTapConfirmed(e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}
    
    
	public interface ContentGestureListener {

		void onSwipeLeft();

		void onSwipeRight();

		void onContentViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void onSingleTapConfirmed(MotionEvent e);

		void onDoubleTap(MotionEvent e);

	}
	

}
