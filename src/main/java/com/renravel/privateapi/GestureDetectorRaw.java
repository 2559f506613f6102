package com.renravel.privateapi;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A gesture detector that measures on the raw (screen) coordinates of the events, so a view that
 * moves under the finger still sees the finger's own path. At each finger-up exactly one of
 * onSingleTapUp, onFling or onNotFling is called. MOVE and UP events that come without a DOWN
 * are taken as a drag that starts at the first of them. The fling velocity is the finger's
 * speed over about the last VELOCITY_WINDOW ms of its moves.
 */
public class GestureDetectorRaw {

	public interface OnGestureListener {
		boolean onDown(MotionEvent e);
		void onShowPress(MotionEvent e);
		boolean onSingleTapUp(MotionEvent e);
		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		void onLongPress(MotionEvent e);
		boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
		/**
		 * The finger went up after a drag that ended too slowly to be a fling.
		 */
		boolean onNotFling(MotionEvent e);
	}

	private static final int VELOCITY_WINDOW = 100;

	private OnGestureListener listener;
	private int touchSlopSquare;
	private int minimumFlingVelocity;

	private MotionEvent currentDownEvent;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean inTapRegion;
	// the window the velocity is measured over: its first and its latest point
	private float windowX;
	private float windowY;
	private long windowTime;
	private float pointX;
	private float pointY;
	private long pointTime;

	public GestureDetectorRaw(Context context, OnGestureListener listener) {
		this.listener = listener;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		int touchSlop = configuration.getScaledTouchSlop();
		// Distances are compared squared, which saves a square root on every MOVE.
		touchSlopSquare = touchSlop * touchSlop;
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getRawX();
		float y = ev.getRawY();
		boolean handled = false;

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startGesture(ev, true);
				handled = listener.onDown(ev);
				break;

			case MotionEvent.ACTION_MOVE:
				// The window start jumps to the previous point once the latest event is more than
				// VELOCITY_WINDOW ms past it. With points at 0, 60 and 120 ms, the window becomes
				// 60 to 120 ms. If it ran from x=100 to x=160, that is 60 px over 60 ms, or 1000
				// px/s.
				if (ev.getEventTime() - windowTime > VELOCITY_WINDOW) {
					windowX = pointX;
					windowY = pointY;
					windowTime = pointTime;
				}
				pointX = x;
				pointY = y;
				pointTime = ev.getEventTime();
				// A MOVE with no DOWN starts the gesture outside the tap region, so it can only
				// scroll, fling or end as not-fling.
				if (currentDownEvent == null) {
					startGesture(ev, false);
					break;
				}
				if (inTapRegion) {
					float dx = x - downX;
					float dy = y - downY;
					// Leaving the tap region is one-way. Coming back near the DOWN point does not
					// make it a tap again.
					if ((dx * dx) + (dy * dy) > touchSlopSquare) {
						inTapRegion = false;
					}
				}
				if (!inTapRegion) {
					// The distance is previous minus current, so it is positive when the finger
					// moves left or up.
					handled = listener.onScroll(currentDownEvent, ev, lastX - x, lastY - y);
					lastX = x;
					lastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				// An UP with no gesture started has a null currentDownEvent, which reaches onFling
				// as its first event.
				if (currentDownEvent != null && inTapRegion) {
					handled = listener.onSingleTapUp(ev);
				} else {
					// At least 1 ms, so a window whose start and end share a timestamp gives zero
					// velocity and not a division by zero.
					long time = Math.max(1, pointTime - windowTime);
					float velocityX = (pointX - windowX) * 1000 / time;
					float velocityY = (pointY - windowY) * 1000 / time;
					// Speed on either axis alone is enough for a fling.
					if (Math.abs(velocityY) > minimumFlingVelocity || Math.abs(velocityX) > minimumFlingVelocity) {
						handled = listener.onFling(currentDownEvent, ev, velocityX, velocityY);
					} else {
						handled = listener.onNotFling(ev);
					}
				}
				endGesture();
				break;

			case MotionEvent.ACTION_CANCEL:
				endGesture();
				break;
		}
		return handled;
	}

	private void startGesture(MotionEvent ev, boolean tap) {
		if (currentDownEvent != null) {
			// The previous copy is returned to the pool before it is replaced.
			currentDownEvent.recycle();
		}
		// A copy is kept because the event passed in is reused once dispatch returns.
		currentDownEvent = MotionEvent.obtain(ev);
		downX = lastX = windowX = ev.getRawX();
		downY = lastY = windowY = ev.getRawY();
		windowTime = ev.getEventTime();
		pointX = windowX;
		pointY = windowY;
		pointTime = windowTime;
		inTapRegion = tap;
	}

	private void endGesture() {
		if (currentDownEvent != null) {
			currentDownEvent.recycle();
			currentDownEvent = null;
		}
	}
}
