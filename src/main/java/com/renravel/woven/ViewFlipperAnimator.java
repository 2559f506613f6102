package com.renravel.woven;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Slides a new view in over an old one inside a ViewFlipper, then removes the old view and
 * notifies the listener. Each flip's cleanup works on the views that flip was given, even when the
 * next flip starts before it has run.
 */
public class ViewFlipperAnimator {
	private static final String TAG = "ViewFlipperAnimator";

    private ViewFlipper viewFlipper;
	private OnFlipDoneListener listener;
    private View oldView;
    private View newView;
    private Timer flipTimer;
	
	protected static final int FLIP_INTERVAL = 300;
	
	public interface OnFlipDoneListener {
		public void onFlipDone(View newView);
	}

	public ViewFlipperAnimator(OnFlipDoneListener listener) {
		this.listener = listener;
	}

	/**
	 * When rightToLeft is true, the new view enters from the left and the old view exits to the
	 * right. When it is false, both directions are reversed.
	 */
	public void flipView(final ViewFlipper viewFlipper, final View newView, final View oldView, boolean rightToLeft) {
		// Setup where the view is laid out; we want it on the other side of the flipping thing.
		int sign = rightToLeft ? 1 : -1;
		
		this.viewFlipper = viewFlipper;
		this.oldView = oldView;
		this.newView = newView;

		int width = oldView.getRight() - oldView.getLeft();
	    
	    newView.setLayoutParams(oldView.getLayoutParams());																	
	    
	    // The new view is placed one width to the right of the old view before it is added to the
	    // flipper.
	    newView.layout(oldView.getRight(), oldView.getTop(), oldView.getRight() + width, oldView.getBottom());

		TranslateAnimation animationFrom = new TranslateAnimation(-sign * width, 0, 0, 0);
	    animationFrom.setDuration(FLIP_INTERVAL);
	    viewFlipper.setInAnimation(animationFrom);
	    
	    TranslateAnimation animationTo = new TranslateAnimation(0, sign * width, 0, 0);
	    animationTo.setDuration(FLIP_INTERVAL);
	    viewFlipper.setOutAnimation(animationTo);
	    
	    viewFlipper.addView(newView);
	    viewFlipper.showNext();
	    
	    // Set timer to completion
	    final Timer timer = flipTimer = new Timer();
	    // Cleanup fires 10 ms after the 300 ms animation so that it runs once the slide has
	    // finished. Timer runs on a background thread, so the work is posted back to the UI
	    // thread; the timer ends after its one task.
	    flipTimer.schedule(
	    		new TimerTask() {
		        @Override
                public void run() {
	                timer.cancel();
	                // Finish on the UI thread, with this flip's views.
	                viewFlipper.post(new Runnable() {
                	   	public void run() {
                	   		ViewFlipperAnimator.this.viewFlipper = viewFlipper;
                	   		ViewFlipperAnimator.this.oldView = oldView;
                	   		ViewFlipperAnimator.this.newView = newView;
                    		onFlipDone();
                        }
	                });
                }
	            }, new Date(new Date().getTime() + FLIP_INTERVAL + 10));
	}

	private void onFlipDone() {
	    // Clean up
	    viewFlipper.setInAnimation(null);
	    viewFlipper.setOutAnimation(null);
	    viewFlipper.removeView(oldView);
	    // The id is copied before the old view reference is cleared, so later findViewById calls
	    // resolve to the new view.
	    newView.setId(oldView.getId());		// The new view takes over the old view's id.
	    oldView = null; 
	    
	    listener.onFlipDone(newView);
	    
	    newView = null;
	    // Fields are cleared after the callback runs; the next cleanup sets them again.
	    viewFlipper = null;
	}
	
	
}
