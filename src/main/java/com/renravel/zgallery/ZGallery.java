/*
 * Shows a logo strip that the user can drag, fling or tap to slide open into a parent-height panel
 * holding a WebView, and slide shut again. The first measure pass sizes the strip, places the
 * logo, scales the top margin, loads a gallery URL built from config and switches to the closed
 * state; from then on currentState selects which DrawingState's measure, layout and draw handlers
 * apply. A touch down calls toMove, which attaches the WebView and pulls the view up with a
 * negative top margin so it spans the parent. Moves update animatingHeight, the logo's vertical
 * offset, which runs from parentHeight - previewHeight (closed) to 0 (open). Gestures and clicks
 * start a MarginAnimation that interpolates animatingHeight and ends in toOpen or toClosed, which
 * swap the touch listener and the margin.
 */
package com.renravel.zgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.privateapi.GestureDetectorRaw;
import com.renravel.utilityviews.StateViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ZGallery extends StateViewGroup{
	private final static String TAG = "ZGallery";
	
	private int chromeWidth = 320;
	private int chromeHeight = 53;
	/**
	 * Unscaled offset subtracted from half the view width to get the logo's left edge in the
	 * centred layout; it is multiplied by scaleFactor before use.
	 */
	private static final int LOGO_CENTER_X = 43;
	
	/**
	 * Strip size set on the first measure: the width comes from the width spec and the height is
	 * chromeHeight scaled.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;
	
	public static final int LOGO_LEFT = 0;
	public static final int LOGO_CENTER = 1;
	public static final int LOGO_RIGHT = 2;
	
	private Drawable opaqueBG;
	private Drawable logo;
	private Drawable logoPress;
	private Drawable logoRest;
	private Drawable logoSpacer;
	/**
	 * Left edge of the logo inside the view, set by setPositions.
	 */
	private int logoLeft;
	
	/**
	 * zMargin multiplied by scaleFactor; it is the top margin of the closed strip and part of the
	 * negative margin used when open or moving.
	 */
	private int actualZMargin;
	/**
	 * Vertical offset of the logo inside the full-height view while dragging or animating:
	 * parentHeight - previewHeight leaves it where the closed strip sits, and 0 puts it at the
	 * top.
	 */
	private int animatingHeight = 0;
	/**
	 * Raw screen y of the last down event; move offsets are measured from it.
	 */
	private int touchedY;
	private int upY;
	/**
	 * Unscaled top margin, scaled into actualZMargin on the first measure.
	 */
	private int zMargin = -10;

	/**
	 * Initial state: its measure does the one-time sizing and then leaves this state.
	 */
	private DrawingState measureState;
	/**
	 * Used instead of the closed state in the layout editor, where no WebView is created.
	 */
	private DrawingState unInitState;
	
	//Gallery open state
	private DrawingState openState;
	private int webviewHeight;
	
	//Gallery closed state
	private DrawingState closedState;
	
	//Gallery flip animation state
	private DrawingState animatingState;
	/**
	 * Running open/close animation; toMove detaches it from the view when a new drag starts.
	 */
	private MarginAnimation anim;
	
	
	private WebView webView;	
	/**
	 * Flipped on every up event that goes through onClosedUp, so onOpen is reported only on
	 * alternate up events.
	 */
	private boolean callListener = true;
	
	/**
	 * The two touch listeners are swapped by toOpen and toClosed.
	 */
	private OnTouchListener openListener;
	private OnTouchListener closedListener;
	
	private GestureDetectorRaw.OnGestureListener listener;
	/**
	 * Receives the events of each drag so that its release is classified as a fling or a non-fling
	 * settle.
	 */
	private GestureDetectorRaw detector;
	
	/**
	 * Width of the spacer drawn to the right of the logo.
	 * -1 until the positions have been set.
	 */
	private int rightSpacerWidth = -1;
	
	private int galleryPosition = LOGO_CENTER;
	
	public ZGallery(Context context) {
		super(context);
		setAssets();
	}
	
	/**
	 * Styled attributes choose the logo position, defaulting to centred; the drawables are loaded
	 * only when attrs are given.
	 */
	public ZGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ZGallery);
			this.galleryPosition = a.getInteger(R.styleable.ZGallery_logoPosition, LOGO_CENTER);
			a.recycle();
			setAssets();
		}
	}

	public ZGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Builds the WebView (skipped in the layout editor), the five drawing states, both touch
	 * listeners, the click handler and the gesture detector, and starts in measureState so the
	 * first measure does the sizing.
	 */
	@Override
	protected void setup() {
		setBackgroundColor(0);
		
		logoSpacer = getContext().getResources().getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_bg);
		if (!isInEditMode()){
			webView = new WebView(getContext());
			this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			webView.setFocusable(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			WebSettings s = webView.getSettings();
			s.setJavaScriptEnabled(true);
		}
		
		setFocusable(true);
		
		measureState = new DrawingState() {
			
			@Override
			public void onMeasure(int width, int height) {
				onPreviewMeasure(width, height);
			}
			
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onNormalLayout(changed, l, t, r, b);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				onNormalDraw(canvas);
			}
		};
		
		unInitState = new DrawingState() {
			
			@Override
			public void onMeasure(int width, int height) {
				onUnInitMeasure(width, height);
			}
			
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onNormalLayout(changed, l, t, r, b);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				onNormalDraw(canvas);
			}
		};
		
		openState = new DrawingState() {
			
			@Override
			public void onMeasure(int width, int height) {
				onOpenMeasure(width, height);
			}
			
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onOpenLayout(changed, l, t, r, b);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				onOpenDraw(canvas);
			}
		};
		
		closedState = new DrawingState() {
			
			@Override
			public void onMeasure(int width, int height) {
				onClosedMeasure(width, height);
			}
			
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onClosedLayout(changed, l, t, r, b);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				onClosedDraw(canvas);
			}
		};
		
		animatingState = new DrawingState() {	
			
			@Override
			public void onMeasure(int width, int height) {
				onAnimatingMeasure(width, height);
			}
			
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onAnimatingLayout(changed, l, t, r, b);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				onAnimatingDraw(canvas);
			}
		};
		currentState = measureState;
		
		// Used while closed: a down without connectivity shows a dialog and is consumed, and move
		// and up events are ignored while offline.
		closedListener = new OnTouchListener(){
		   	@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(!isNetworkActive()){
						new AlertDialog.Builder(getContext())
						.setTitle("Network Unavailable")
						.setMessage("You must have connectivity to use this feature.")
						.setNegativeButton("Close", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						}).show();
						
						return true;
					}
					onClosedDown(event);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					if(isNetworkActive())
						onClosedUp(event);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					if(isNetworkActive())
						onClosedMove(event);
				}
				// Returning false leaves the event to the view's own handling, so the click
				// listener can still run.
				return false;
			} 
		};
		
		// Used while open; up events share onClosedUp with the closed listener.
		openListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					onOpenDown(event);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					onClosedUp(event);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					onOpenMove(event);
				}
				return false;
			}
		};
		
		setOnTouchListener(closedListener);

		setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				onGalleryClick();
			}
		});
		
		// Single tap up and onNotFling both settle the panel to one side at a fixed speed, while
		// flings animate at the fling's speed.
		listener = new GestureDetectorRaw.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onNotFlingGesture(e);
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				onScrollGesture(e1, e2, distanceX, distanceY);
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				onFlingGesture(e1, e2, velocityX, velocityY);
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onNotFling(MotionEvent e) {
				onNotFlingGesture(e);
				return false;
			}
		};
		
		detector = new GestureDetectorRaw(getContext(), listener);
	}
	
	/**
	 * Sets the position of the Gallery logo.
	 * 
	 * @param position one of LOGO_LEFT, LOGO_CENTER or LOGO_RIGHT
	 */
	public void setLogoPosition(int position) {
		// Values outside LOGO_LEFT..LOGO_RIGHT are ignored; the positions are recomputed only once
		// a measure has set them.
		if (position >= LOGO_LEFT && position <= LOGO_RIGHT) {
			galleryPosition = position;
			setAssets();
		}
		
		if (rightSpacerWidth != -1) {
			setPositions();
		}
	}
	
	/**
	 * Loads the rest, pressed and opaque background drawables for galleryPosition; the centred
	 * layout reuses the left-logo drawables with the centre background.
	 */
	private void setAssets() {
		Resources r = getContext().getResources();
		
		switch (galleryPosition) {
			case LOGO_LEFT:
				logoRest = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_left_rest);
				logoPress = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_left_press);
				opaqueBG = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_opaque_bg_left);
				break;
			case LOGO_CENTER:
				logoRest = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_left_rest);
				logoPress = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_left_press);
				opaqueBG = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_opaque_bg_center);
				break;
			case LOGO_RIGHT:
				logoRest = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_right_rest);
				logoPress = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_clear_logo_right_press);
				opaqueBG = r.getDrawable(com.renravel.adslib.R.drawable.zgallery_opaque_bg_right);
				break;
		}
		
		logo = logoRest;
	}
	
	/**
	 * Needs previewWidth, so the values mean something only after the first measure. Example for
	 * centred: previewWidth 480 at scaleFactor 1.5 gives logoLeft 240 - 64 = 176, and
	 * rightSpacerWidth is the width left after the logo.
	 */
	private void setPositions() {
		switch (galleryPosition) {
			case LOGO_LEFT:
				logoLeft = 0;
				rightSpacerWidth = previewWidth - logo.getIntrinsicWidth();
				break;
			case LOGO_CENTER:
				logoLeft = (previewWidth / 2) - (int)(LOGO_CENTER_X * scaleFactor);
				rightSpacerWidth = previewWidth - (logoLeft + logo.getIntrinsicWidth());
				break;
			case LOGO_RIGHT:
				logoLeft = previewWidth - logo.getIntrinsicWidth();
				rightSpacerWidth = 0;
				break;
		}
		
		logo = logoRest;
	}
	
	public interface OnZGalleryActionListener {
		void onOpen();
		void onClose();
	}
	
	private OnZGalleryActionListener mOnZGalleryActionListener;
	public void setOnZGalleryActionListener(OnZGalleryActionListener listener) {
		mOnZGalleryActionListener = listener;
	}

	/**
	 * Shows the pressed logo while focused and the rest logo otherwise.
	 */
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previousFocusedRect) {
		if(gainFocus) {
			logo = logoPress;
		}else {
			logo = logoRest;
		}
		invalidate();
	}
	
	/**
	 * Ignored while an animation runs. Setting animatingHeight to parentHeight - previewHeight
	 * keeps the logo where the closed strip is drawn once toMove makes the view full height.
	 */
	private void onClosedDown(MotionEvent ev) {
		if(currentState != animatingState) {
			int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
			logo = logoPress;
			touchedY = (int)ev.getRawY();
			detector.onTouchEvent(ev);	
			animatingHeight = parentHeight - previewHeight;
			toMove();
		}
	}
	
	/**
	 * Called for up events in both the open and closed states; the detector then reports a fling
	 * or a non-fling, which starts the settling animation.
	 */
	private void onClosedUp(MotionEvent ev) {
		detector.onTouchEvent(ev);
		upY = (int)ev.getRawY();
		logo = logoRest;
		invalidate();
		
		if (callListener && mOnZGalleryActionListener != null) {
			mOnZGalleryActionListener.onOpen();
		}
		
		callListener = !callListener;
	}
	
	/**
	 * Offset is the closed offset plus the drag distance, clamped to 0..parentHeight -
	 * previewHeight, so only a drag toward smaller y changes it. Example: parentHeight 800,
	 * previewHeight 53, finger 200 px above the down point gives 747 - 200 = 547.
	 */
	private void onClosedMove(MotionEvent ev) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		animatingHeight= Math.max(Math.min((parentHeight -  previewHeight + (int)ev.getRawY() - touchedY) , parentHeight -  previewHeight), 0);
		
		detector.onTouchEvent(ev);
	}
	
	/**
	 * Starts from animatingHeight 0 (fully open) and notifies onClose at touch down, before the
	 * drag's outcome is known.
	 */
	private void onOpenDown(MotionEvent ev) {
		if(currentState != animatingState) {
			logo = logoPress;
			touchedY = (int)ev.getRawY();
			detector.onTouchEvent(ev);	
			animatingHeight = 0;
			toMove();
			
			if (mOnZGalleryActionListener != null) {
				mOnZGalleryActionListener.onClose();
			}
		}
	}
	
	/**
	 * Offset is the drag distance from the down point, clamped to 0..parentHeight - previewHeight;
	 * touchedY 300 and rawY 500 give 200.
	 */
	private void onOpenMove(MotionEvent ev) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		animatingHeight= Math.max(Math.min((int)ev.getRawY() - touchedY,  parentHeight -  previewHeight), 0);
		
		detector.onTouchEvent(ev);
	}
	
	/**
	 * Redraws so the latest animatingHeight set by the move handlers shows.
	 */
	private void onScrollGesture(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		invalidate();
	}
	
	/**
	 * Negative velocity targets 0 (open), otherwise the closed offset; duration is remaining
	 * distance over speed, capped at 0.5 s. Example: parentHeight 800, previewHeight 53,
	 * animatingHeight 600, velocityY -2000 gives dist -600 and 300 ms. Zero velocity with a
	 * non-zero distance gives infinity, which the cap turns into 0.5 s.
	 */
	private void onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		int dist = (velocityY < 0) ? 0 : parentHeight - previewHeight;
		float mag = Math.abs(velocityY), time;
		dist -= animatingHeight;
		time = Math.abs(dist) / mag;
		time = Math.min(time, 0.5f);
		anim = new MarginAnimation(this, dist, (velocityY < 0));
		anim.setDuration((long)(1000 * time));
		anim.setInterpolator(new DecelerateInterpolator());
		startAnimation(anim);	
	}

	/**
	 * Targets open when the release is in the upper half of the display and closed otherwise, over
	 * a fixed 500 ms; dist is target minus current offset, and a negative dist means opening.
	 */
	private void onNotFlingGesture(MotionEvent ev) {
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		int height = display.getHeight(); 
		int dist = (ev.getRawY() < height/2) ? 0 : parentHeight - previewHeight;
		float time = 0.5f;
		dist -= animatingHeight;
		
		Log.d(TAG, "dist:" + String.valueOf(dist));
		
		// Barely moved: toggle to the opposite side
		if(Math.abs(dist) <= 4) { 
			// Example: parentHeight 800, previewHeight 53, closed at 747 and released in the lower
			// half: target 747 gives dist 0, so dist becomes -747 and the panel opens.
			if(ev.getRawY() > height/2)
				dist = -(parentHeight - previewHeight);
			else
				dist = parentHeight - previewHeight;
		}
		
		anim = new MarginAnimation(this, dist, (dist < 0));
		anim.setDuration((long)(1000 * time));
		anim.setInterpolator(new DecelerateInterpolator());
		startAnimation(anim);
	}
	
	/**
	 * Acts only in the open or closed state, so clicks during a drag or animation do nothing. Each
	 * branch sets the starting offset, notifies the listener and animates over 500 ms; opening
	 * attaches the WebView first so it can be laid out under the logo.
	 */
	private void onGalleryClick() {
		int dist;
		int parentHeight = (((ViewGroup)this.getParent()).getMeasuredHeight());
		if(currentState == openState) {
			Log.d(TAG, "to closed?");

			if (mOnZGalleryActionListener != null) {
				mOnZGalleryActionListener.onClose();
			}
			
			animatingHeight = 0;
			dist = parentHeight - previewHeight;
			currentState = animatingState;
			anim = new MarginAnimation(this, dist, false);
			anim.setDuration(500);
			anim.setInterpolator(new DecelerateInterpolator());
			startAnimation(anim);		
		}else if(currentState == closedState){
			Log.d(TAG, "to open?");

			if (mOnZGalleryActionListener != null) {
				mOnZGalleryActionListener.onOpen();
			}
			
			animatingHeight = parentHeight - previewHeight;
			dist = -animatingHeight;
			if(webView.getParent() == null) {
				addView(webView);
			}
			currentState = animatingState;
			anim = new MarginAnimation(this, dist, true);
			anim.setDuration(500);
			anim.setInterpolator(new DecelerateInterpolator());
			startAnimation(anim);	
		}
	}
	
	
	// states functions
	private void onPreviewMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs once: sizes the strip, places the logo, scales the top margin, sets the WebView
		// zoom and loads the URL, then leaves measureState through toClosed, or through
		// unInitState in the editor.
		super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
		
		previewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Example: chromeHeight 53 at scaleFactor 1.5 gives 79.
		previewHeight = (int)(chromeHeight * scaleFactor);

		setPositions();

		ViewGroup v = ((ViewGroup)this.getParent());

		int parentHeight = v.getMeasuredHeight();
		// The compound multiply truncates toward zero: -10 at 1.5 gives -15.
		actualZMargin = zMargin;
		actualZMargin *= scaleFactor;
		MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
		params.topMargin = actualZMargin;
		setLayoutParams(params);
		
		if(webView != null) {
			// Initial scale is a percentage: 150 for scaleFactor 1.5.
			webView.setInitialScale((int)(scaleFactor * 100f));

			// The Android-specific config key is tried first and the generic key is the fallback.
			HashMap<String, Object> config = ConfigManager.getInstance().hashmapForKey("AndroidZGallery");
			if (config == null) {
				config = ConfigManager.getInstance().hashmapForKey("ZGallery");
			}
			
			// The URL carries the app's conversion package name, the device id and a fixed
			// campaign tag as query parameters; the context must be a RenravelActivityBase for the
			// casts to hold.
			String galleryUrl = config.get("GalleryURL").toString()
					+ "?from_app=" + ((RenravelApplicationBase)((RenravelActivityBase)getContext()).getApplication()).getConversionPackageName()
					+ "&deviceid=" + AdManager.getInstance().getUdid()
					+ "&from_campaign=zgallery";
			
			webView.loadUrl(galleryUrl);
		}

		if(isInEditMode()) {
			currentState = unInitState;
		}else {
			toClosed();
		}

		setMeasuredDimension(previewWidth, previewHeight); 
	}
	
	private void onUnInitMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(previewWidth, previewHeight); 
	}
	
	/**
	 * Logo spans the strip height at logoLeft.
	 */
	@Override
	protected void onNormalLayout(boolean changed, int left, int top, int right, int bottom) {
		logo.setBounds(logoLeft, 0, logoLeft + logo.getIntrinsicWidth(), previewHeight);
	}
	
	@Override
	protected void onNormalDraw(Canvas canvas) {
		drawLogo(canvas);
	}
	
	/**
	 * Full parent height so the WebView can sit below the strip.
	 */
	private void onOpenMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
	 	setMeasuredDimension(previewWidth, parentHeight);
	}
	
	/**
	 * Background and logo fill the strip at the top, and the WebView fills the rest down to the
	 * parent height.
	 */
	private void onOpenLayout(boolean changed, int l, int t, int r, int b) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		opaqueBG.setBounds(0, 0, previewWidth, previewHeight);
		logo.setBounds(logoLeft, 0, logoLeft + logo.getIntrinsicWidth(), previewHeight);
		webView.layout(0, previewHeight, previewWidth, parentHeight);
	}
	
	private void onOpenDraw(Canvas canvas) {
		opaqueBG.draw(canvas);
		drawLogo(canvas);
	}
	
	private void onClosedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(previewWidth, previewHeight); 
	}
	
	private void onClosedLayout(boolean changed, int l, int t, int r, int b) {
		logo.setBounds(logoLeft, 0, logoLeft + logo.getIntrinsicWidth(), previewHeight);
	}
	
	private void onClosedDraw(Canvas canvas) {
		drawLogo(canvas);
	}
	
	/**
	 * Full parent height while moving so the logo can travel anywhere between the top and the
	 * closed position.
	 */
	private void onAnimatingMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		setMeasuredDimension(previewWidth, parentHeight);
	}
	
	/**
	 * The WebView is laid out below the strip here and then moved in onAnimatingDraw to follow the
	 * logo.
	 */
	private void onAnimatingLayout(boolean changed, int l, int t, int r, int b) {
		int parentHeight = ((ViewGroup)this.getParent()).getMeasuredHeight();
		logo.setBounds(logoLeft, animatingHeight, logoLeft + logo.getIntrinsicWidth(), animatingHeight + previewHeight);
		webView.layout(0, previewHeight, previewWidth, parentHeight);
	}
	
	/**
	 * Shifts the WebView so its top meets the logo's bottom: WebView top 800 and logo bottom 679
	 * give move 121 and an offset of -121.
	 */
	private void onAnimatingDraw(Canvas canvas) {
		logo.setBounds(logoLeft, animatingHeight, logoLeft + logo.getIntrinsicWidth(), animatingHeight + previewHeight);
		drawLogo(canvas);
		int move = webView.getTop() - logo.getBounds().bottom;
		webView.offsetTopAndBottom(-move);
	}
	
	/**
	 * Restores the small top margin and the closed touch listener, detaches the WebView and asks
	 * the parent to lay out again.
	 */
	private void toClosed(){
		currentState = closedState;
		setOnTouchListener(closedListener);
		MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
		params.topMargin = actualZMargin;
		animatingHeight = previewHeight;
		setLayoutParams(params);
		removeView(webView);
		getParent().requestLayout();
	}

	/**
	 * Uses the same negative margin as toMove, so the full-height view stays in place. Example:
	 * parentHeight 800, previewHeight 79, actualZMargin -15 gives topMargin -736.
	 */
	private void toOpen(){
		currentState = openState;
		int parentHeight = (((ViewGroup)this.getParent()).getMeasuredHeight());
		setOnTouchListener(openListener);
		MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
		params.topMargin = -(parentHeight - previewHeight - actualZMargin);
		animatingHeight = parentHeight;
		setLayoutParams(params);
		getParent().requestLayout();

	}
	
	/**
	 * Start of every drag: switches to animatingState, attaches the WebView below the visible area
	 * if detached, drops a running MarginAnimation and pulls the view up so its bottom
	 * previewHeight rows sit where the closed strip was.
	 */
	private void toMove() {
		currentState = animatingState;
		int parentHeight = (((ViewGroup)this.getParent()).getMeasuredHeight());
		if(webView.getParent() == null) { 
			addView(webView);
			webView.layout(0, parentHeight, previewWidth, parentHeight * 2);	
		}
		if(anim != null) {
			this.setAnimation(null);
		}
		MarginLayoutParams params = (MarginLayoutParams)getLayoutParams();
		params.topMargin = -(parentHeight - actualZMargin - previewHeight);
		Log.d(TAG, "To move! margin:" + String.valueOf(params.topMargin));

		setLayoutParams(params);
	}
	
    /**
     * Fills the space left and right of the logo with the spacer drawable at the logo's current
     * top, so the strip moves as one piece during animation.
     */
    private void drawLogo(Canvas canvas) {
    	int logoTop = logo.getBounds().top;

    	if (logoLeft > 0) {
        	logoSpacer.setBounds(0, logoTop, logoLeft, previewHeight + logoTop);
        	logoSpacer.draw(canvas);
    	}
    	logo.draw(canvas);
    	
    	if (rightSpacerWidth > 0) {
        	logoSpacer.setBounds(logo.getBounds().right, logoTop, previewWidth, previewHeight + logoTop);
        	logoSpacer.draw(canvas);
    	}
	}
    
    /**
     * True only when an active network exists and reports itself available.
     */
    private boolean isNetworkActive(){
    	ConnectivityManager conMgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = conMgr.getActiveNetworkInfo();
    	return (info != null && info.isAvailable());
    }
    
	/**
	 * Moves animatingHeight by dist from its value at initialize. The switch to toOpen or toClosed
	 * happens only on the second frame with interpolatedTime 1; the first such frame just sets
	 * shouldFinish. The view is held through a weak reference.
	 */
	private class MarginAnimation extends Animation {      
        private WeakReference<ZGallery> ref;
        private int dist;
        private int start;
        private boolean shouldFinish = false;
        private boolean toOpen;
        
        public MarginAnimation(ZGallery view, int dist, boolean toOpen){
        	ref = new WeakReference<ZGallery>(view);
        	this.dist = dist;
        	this.toOpen = toOpen;
        }
        
        @Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
    		ref.get().animatingHeight = start + (int)(dist * interpolatedTime);
    		ref.get().invalidate();
    		if(interpolatedTime == 1f) {
    			if(!shouldFinish) {
    				shouldFinish = true;
    			}else {
    				if(toOpen) {
        				ref.get().toOpen();
    				}else {
        				ref.get().toClosed();    					
    				}
    			}
    		}
    	}

        /**
         * The animation only changes animatingHeight, not the view's transformation matrix.
         */
        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }

		/**
		 * start is read here, so the animation begins wherever the drag left the logo.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			start = ref.get().animatingHeight;
			shouldFinish = false;
		}
    }
}
