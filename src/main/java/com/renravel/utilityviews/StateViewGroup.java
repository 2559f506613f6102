/*
 * A ViewGroup that hands its measure, layout and draw passes to currentState, an object of the
 * nested DrawingState interface. setup builds normalState, which forwards each pass to the
 * matching onNormal* hook, and makes it current. Subclasses either override those hooks or add
 * states of their own and switch currentState. The constructors call setAttrs before setup, and
 * both run before any subclass field initializers.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class StateViewGroup extends ViewGroup {

	private static final String TAG = "StateViewGroup";

	protected interface DrawingState {
		void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
		void onLayout(boolean changed, int l, int t, int r, int b);
		void onDraw(Canvas c);
	}

	// states
	protected DrawingState normalState;
	/**
	 * Receives every measure, layout and draw call, so it must never be null; setup assigns it.
	 */
	protected DrawingState currentState;

	/**
	 * Returned by getAssumedWidth; nothing else here reads it.
	 */
	protected int assumedWidth = 320;
	/**
	 * Display density, refreshed on each normal measure pass; it stays 1.0 until the first one.
	 */
	protected float scaleFactor = 1.0f;

	public StateViewGroup(Context context) {
		super(context);
		setup();
	}
	
	public StateViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
		setup();
	}

	public StateViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
		setup();
	}

	/**
	 * Called from the constructors, so an override runs before the subclass's own field
	 * initializers and must still assign currentState.
	 */
	protected void setup() {
		// create all the drawing states
		normalState = new DrawingState() {

			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			@Override
			public void onLayout(boolean changed, int left, int top, int right,
					int bottom) {
				onNormalLayout(changed, left, top, right, bottom);
			}

			@Override
			public void onDraw(Canvas canvas) {
				onNormalDraw(canvas);
			}

		};

		currentState = normalState;

	}
	
	protected void setAttrs(AttributeSet attrs) {
	}
	
	
	protected int getAssumedWidth() {
		return assumedWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		currentState.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		currentState.onLayout(changed, l, t, r, b);

	}

	@Override
	protected void onDraw(Canvas c) {
		currentState.onDraw(c);
	}

	/**
	 * Records the display density as scaleFactor; both branches set the same value, so a
	 * non-margin layout params object makes no difference. The measured dimension is the default
	 * size for the specs, which subclasses may set again.
	 */
	protected void onNormalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) this
					.getLayoutParams();
			scaleFactor = getContext().getResources().getDisplayMetrics().density;
		} catch (ClassCastException cce) {
			scaleFactor = getContext().getResources().getDisplayMetrics().density;			
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Empty, so unless a subclass overrides it, children are never positioned.
	 */
	protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {
		// subclasses lay out their children here
	}

	/**
	 * ViewGroup skips onDraw unless willNotDraw has been cleared, so this hook may not run.
	 */
	protected void onNormalDraw(Canvas c) {
		super.onDraw(c);

	}
	
}
