/*
 * Shows an image ad whose bitmap and close button are animated by a vertical offset, opening above
 * a close-button row and later collapsing to a short strip. After init puts it in the preload
 * state, onImageLoadSuccess switches to loadedBehavior, whose first measure calls
 * animateAdOnScreen. That call builds the close button, sets a negative top margin and runs a
 * MarginAnimation toward the open state. A release on the close button, or a Timer set from the
 * config's minimumDisplayLength, calls animateAdOffScreen, whose animation ends in the closed
 * state. The animation only moves animatingHeight, the y offset the draw and layout handlers use,
 * and calls toOpen or toClosed when it completes.
 */
package com.renravel.adslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAdView extends ImageAdView
{
    
    private static final String TAG = "InterstitialAdView";

    /**
     * Length of both the opening and the closing animation, in milliseconds.
     */
    private static long ANIMATION_TIME = 300l;
    private String section = "Base";
    /**
     * Close button size in pixels, taken from the rest drawable in animateAdOnScreen; 0 until
     * then.
     */
    protected int closeHeight = 0;
    protected int closeWidth = 0;
    /**
     * fullHeight is the bitmap height plus the button row; closedHeight is the preview height in
     * pixels.
     */
    protected int fullHeight;
    protected int closedHeight;
    /**
     * Y offset where the bitmap is drawn and where the button's bottom edge sits; MarginAnimation
     * updates it every frame.
     */
    protected int animatingHeight = 0;
    private DrawingBehavior closedBehavior;
    private DrawingBehavior openBehavior;
    private DrawingBehavior animatingBehavior;
    private ImageButton closeBtn;
    private Timer closeTimer;

    /**
     * Ad and preview sizes in dp; the getters below return these, and getMeasurements scales them
     * to pixels.
     */
    protected int adHeight = 150;
    protected int adWidth = 320;

    protected int previewDisplayWidth = 320;
    protected int previewDisplayHeight = 50;
    /**
     * Posted to the view's thread by CloseTimerTask to start the closing animation.
     */
    private Runnable closeRunnable;
    
    public InterstitialAdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public InterstitialAdView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public InterstitialAdView(Context context)
    {
        super(context);
    }
    
    /**
     * Replaces the inherited loadedBehavior so the loaded state also lays out the close button,
     * and adds the open, closed and animating states. The preview, preload and gotMeasurements
     * behaviors stay as the superclass built them.
     */
    protected void setup()
    {
        super.setup();
        closeRunnable = new CloseRunnable(this);
        
        loadedBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (InterstitialAdView)ref.get() ).onLoadedMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (InterstitialAdView)ref.get() ).onLoadedLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (InterstitialAdView)ref.get() ).onLoadedDraw(c);
            }
            
        };
        
        openBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (InterstitialAdView)ref.get() ).onOpenMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (InterstitialAdView)ref.get() ).onOpenLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (InterstitialAdView)ref.get() ).onOpenDraw(c);
            }
            
        };
        
        closedBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (InterstitialAdView)ref.get() ).onClosedMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (InterstitialAdView)ref.get() ).onClosedLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (InterstitialAdView)ref.get() ).onClosedDraw(c);
            }
            
        };
        
        animatingBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (InterstitialAdView)ref.get() ).onAnimatingMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (InterstitialAdView)ref.get() ).onAnimatingLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (InterstitialAdView)ref.get() ).onAnimatingDraw(c);
            }
            
        };
    }

    protected int getAdWidth() {
        return adWidth;
    }

    protected int getAdHeight() {
        return adHeight;
    }

    protected int getPreviewWidth() {
        return previewDisplayWidth;
    }

    protected int getPreviewHeight() {
        return previewDisplayHeight;
    }
    /**
     * Also derives closedHeight from the preview height: 50 dp at density 2 gives 100 pixels.
     */
    protected void getMeasurements()
    {
        super.getMeasurements();
        closedHeight = (int)(previewDisplayHeight * scaleFactor);
    }

    @Override
    protected AdManager.AdType getAdType()
    {
        return AdManager.AdType.Interstitial;
    }
    
    protected void onDestroy()
    {
        super.onDestroy();
        // A pending automatic close is dropped along with its timer thread.
        if( closeTimer != null )
        {
            closeTimer.cancel();
        }
        // closeBtn is already null once animateAdOffScreen has run.
        if(closeBtn != null)
        {
            removeView( closeBtn );
            closeBtn = null;
        }
        closeRunnable = null;
        closedBehavior = null;
    }

    protected void onLoadedLayout(boolean changed, int l, int t, int r, int b)
    {
        // Pins the button to the top-right corner: x from actualWidth minus closeWidth to
        // actualWidth, y from 0 to closeHeight.
        closeBtn.layout(actualWidth-closeWidth, 0, actualWidth, closeHeight);
    }

    protected void onLoadedDraw(Canvas c)
    {
        // The bitmap starts below the button row, at y equal to closeHeight.
        c.drawBitmap( adBitmap, 0, closeHeight, null );
    }
    /**
     * Computes sizes if needed and starts the opening animation when a bitmap is present;
     * animateAdOnScreen then switches currentBehavior to animatingBehavior, so this runs once per
     * loaded bitmap. It reports fullHeight, which animateAdOnScreen has just set.
     */
    protected void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(scaleFactor == 0f)
        {
            super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
            getMeasurements();
        }
        animateAdOnScreen();
        setMeasuredDimension( actualWidth, fullHeight );
    }

    protected void onClosedMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Collapsed state: only closedHeight pixels tall, e.g. 100 at density 2.
        setMeasuredDimension( actualWidth, closedHeight );
    }

    protected void onClosedLayout(boolean changed, int l, int t, int r, int b)
    {
    }
    
    protected void onClosedDraw(Canvas c)
    {
        // Until relayout has made the view exactly closedHeight tall, drawing continues at the
        // last animation offset.
        if( getHeight() == closedHeight )
        {
        c.drawBitmap( adBitmap, 0, 0, null );
        }
        else
        {
            onAnimatingDraw(c);
        }
    }

    /**
     * Open state: full size, with the button row on top and the bitmap beneath it.
     */
    protected void onOpenMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension( actualWidth, fullHeight );
    }

    protected void onOpenLayout(boolean changed, int l, int t, int r, int b)
    {
        closeBtn.layout(actualWidth-closeWidth, 0, actualWidth, closeHeight);
    }

    protected void onOpenDraw(Canvas c)
    {
        c.drawBitmap( adBitmap, 0, closeHeight, null );
    }

    /**
     * During either animation the view keeps fullHeight; only the drawing offset moves.
     */
    protected void onAnimatingMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {    
        setMeasuredDimension( actualWidth, fullHeight );
    }
    
    /**
     * The button's bottom edge follows animatingHeight, so the button stays just above the bitmap.
     */
    protected void onAnimatingLayout(boolean changed, int l, int t, int r, int b)
    {
        if( closeBtn != null )
        {
            closeBtn.layout(actualWidth - closeWidth, animatingHeight - closeHeight, actualWidth, animatingHeight);
        }
    }
    
    /**
     * The button is also laid out here because MarginAnimation only invalidates, which triggers
     * drawing but no layout pass; during closing closeBtn is null, so only the bitmap moves.
     */
    protected void onAnimatingDraw(Canvas c)
    {
        if( closeBtn != null )
        {
            closeBtn.layout(actualWidth-closeWidth, animatingHeight - closeHeight, actualWidth, animatingHeight);
        }
        c.drawBitmap( adBitmap, 0, animatingHeight, null );
    }
    
    /**
     * Unlike the superclass, layout is requested only when the view has a parent, and there is no
     * explicit invalidate; onLoadedMeasure then starts the opening animation.
     */
    @Override
    public void onImageLoadSuccess(Bitmap bmp)
    {
        
        adBitmap = bmp;
        hitTrackingURLs();
        currentBehavior = loadedBehavior;
        if(this.getParent() != null)
        {
            this.requestLayout();
        }
    }
    
    /**
     * Passes the parent, this view and sectionName to AdManager.getNewBannerAd instead of leaving
     * an empty view.
     */
    @Override
    public void onImageLoadFail()
    {
        AdManager.getInstance().getNewBannerAd((ViewGroup) getParent(), this, sectionName);
    }
    /**
     * Swaps the button between its pressed and rest images; on release the close is posted, so it
     * runs after the current touch dispatch. The NullPointerException catches cover events that
     * arrive after closeBtn has been cleared.
     */
    protected void onCloseBtnTouch(View view, MotionEvent ev)
    {
        switch(ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            try
            {
                this.closeBtn.setBackgroundResource(R.drawable.close_btn_press);
            }
            catch (NullPointerException ne) {}
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            try
            {
                this.closeBtn.setBackgroundResource(R.drawable.close_btn_rest);
            }
            catch (NullPointerException ne) {}
            break;
        case MotionEvent.ACTION_UP:
            try
            {
                this.closeBtn.setBackgroundResource(R.drawable.close_btn_rest);
            }
            catch (NullPointerException ne) {}
            InterstitialAdView.this.post(new Runnable()
            {
                public void run()
                {
                    InterstitialAdView.this.animateAdOffScreen();
                }
            });
            break;
        }
    }
    
    protected void init()
    {
        // 0x000000 has an alpha of 0, so the background is fully transparent.
        setBackgroundColor(0x000000);
        this.hidden = true;
        // The interstitial section config supplies BaseUrl for the OpenX config URL and, later,
        // minimumDisplayLength for the auto-close delay.
        this.config = AdManager.getInstance().configForSection(getAdType());
        // Preload measures the view to zero height until the image arrives.
        currentBehavior = preloadBehavior;
        setOpenXConfigURL( this.config.get("BaseUrl").toString() );
    }
    
    /**
     * Does nothing without a bitmap. The bitmap is scaled to actualWidth by actualHeight, the
     * button size comes from the rest drawable's intrinsic size, and fullHeight adds the two: 300
     * plus a 50-pixel button gives 350.
     */
    protected void animateAdOnScreen()
    {
        if( adBitmap != null )
        {
            currentBehavior = animatingBehavior;
            adBitmap = Bitmap.createScaledBitmap( adBitmap, actualWidth, actualHeight, true );
            try
            {
                Drawable btnDrawable = this.getContext().getResources().getDrawable(R.drawable.close_btn_rest);
                closeHeight = btnDrawable.getIntrinsicHeight();
                closeWidth = btnDrawable.getIntrinsicWidth();
                fullHeight = actualHeight + closeHeight;
                
                closeBtn = new ImageButton( this.getContext() );
                closeBtn.setBackgroundResource(R.drawable.close_btn_rest);
                // Returning false leaves the event unconsumed after the image swap.
                closeBtn.setOnTouchListener( new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent ev)
                    {
                        InterstitialAdView.this.onCloseBtnTouch(view, ev);
                        return false;
                    }
                });
                addView( closeBtn );
                // The layout params must be MarginLayoutParams; any other type throws a
                // ClassCastException that the catch below does not handle.
                MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
                params.topMargin = -fullHeight;
                setLayoutParams(params);
                // The view is pulled up by its whole height and the offset starts at fullHeight,
                // the view's bottom edge; the animation then moves it up by actualHeight, e.g.
                // from 350 to 50, which equals closeHeight.
                animatingHeight = fullHeight;
                MarginAnimation anim = new MarginAnimation(this, -actualHeight, true);
                anim.setDuration(ANIMATION_TIME);
                setAnimation(anim);
                // minimumDisplayLength is read as whole seconds: "10" schedules the close 10000 ms
                // from now. Without it no timer is made, and the ad stays open until the button is
                // released.
                Object length = config.get("minimumDisplayLength");
                if(length != null)
                {
                    long delayMillis = Long.parseLong(length.toString()) * 1000;
                    closeTimer = new Timer();
                    closeTimer.schedule( new CloseTimerTask(this), new Date( new Date().getTime() + delayMillis ) );
                }
            }
            catch(Resources.NotFoundException e)
            {
                throw new RuntimeException("Can't find InterstitialAdView close button images. You probably didn't specify InterstitialAdView.CLOSE_REST_ID and InterstitialAdView.CLOSE_PRESS_ID.");
            }
        }
    }
    
    /**
     * Called by MarginAnimation when opening finishes; the top margin goes from -fullHeight to
     * -closeHeight.
     */
    protected void toOpen()
    {
        currentBehavior = openBehavior;
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
        params.topMargin = -closeHeight;
        setLayoutParams(params);
    }
    
    /**
     * Called on button release and from CloseRunnable. The button is removed and the margin set to
     * -(fullHeight - closedHeight), e.g. -(350 - 100) = -250. The offset is then animated down by
     * actualHeight - closedHeight, from 50 to 250.
     */
    protected void animateAdOffScreen()
    {
        // No timer exists when the config has no minimumDisplayLength
        if( closeTimer != null )
        {
            closeTimer.cancel();
        }
        removeView(closeBtn);
        closeBtn = null;
        currentBehavior = animatingBehavior;
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
        params.topMargin = -(fullHeight - closedHeight);
        setLayoutParams(params);
        MarginAnimation anim = new MarginAnimation(this, actualHeight-closedHeight, false);
        anim.setDuration(ANIMATION_TIME);
        setAnimation(anim);
    }
    
    /**
     * Called by MarginAnimation when closing finishes: the margin returns to 0, and closedBehavior
     * measures the view to closedHeight.
     */
    protected void toClosed()
    {
        currentBehavior = closedBehavior;
        MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
        params.topMargin = 0;
        setLayoutParams(params);
    }
    
    /**
     * Moves animatingHeight, not the view's matrix, by dist from its value at initialize; a
     * negative dist moves it up. The state switch waits for a second call reporting interpTime 1.
     */
    private static class MarginAnimation extends Animation
    {
        private WeakReference<InterstitialAdView> ref;
        private int dist;
        private boolean toOpen;
        private int start;
        private boolean shouldFinish = false;
        
        public MarginAnimation(InterstitialAdView view, int dist, boolean toOpen)
        {
            ref = new WeakReference<InterstitialAdView>(view);
            this.dist = dist;
            this.toOpen = toOpen;
        }
        
        @Override
        protected void applyTransformation(float interpTime, Transformation transform)
        {
            // Opening example: start 350 and dist -300 give 200 at interpTime 0.5.
            ref.get().animatingHeight = start + (int)(dist*interpTime);
            if( interpTime == 1.0f )
            {
                if( !shouldFinish )
                {
                    shouldFinish = true;
                }
                else
                {
                    if( toOpen )
                    {
                        ref.get().toOpen();
                    }
                    else
                    {
                        ref.get().toClosed();
                    }
                }
            }
            else
            {
                // Only calls before the end invalidate; the end calls switch state instead.
                ref.get().invalidate();
            }
        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            return false;
        }
        
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // Captures the starting offset when the animation is set up and resets the finish
            // flag, so a new run waits for its own end calls.
            start = ref.get().animatingHeight;
            shouldFinish = false;
        }
        
    }
    
    /**
     * Runs on the Timer's thread, so it only posts closeRunnable to the view's thread; a view that
     * has been collected is skipped.
     */
    protected static class CloseTimerTask extends TimerTask
    {
 
        private WeakReference<InterstitialAdView> ref;
        
        public CloseTimerTask(InterstitialAdView view)
        {
            ref = new WeakReference<InterstitialAdView>( view );
        }
        
        @Override
        public void run()
        {
            if(ref.get() != null)
            {
                ref.get().post(ref.get().closeRunnable);
            }
        }
        
    }
    
    /**
     * Starts closing on the view's thread once posted by CloseTimerTask.
     */
    protected static class CloseRunnable implements java.lang.Runnable
    {

        private WeakReference<InterstitialAdView> ref;
        
        public CloseRunnable(InterstitialAdView view)
        {
            ref = new WeakReference<InterstitialAdView>(view);
        }
        
        public void run()
        {
            ref.get().animateAdOffScreen();
        }
        
    }
}
