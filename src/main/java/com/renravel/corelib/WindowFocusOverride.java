/*
 * Window callback base for code that only wants a window's focus changes. Every other callback is
 * answered with "not handled", a null result or nothing.
 */
package com.renravel.corelib;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * A window callback that only hears focus changes: subclasses override onWindowFocusChanged, every
 * other event is left unhandled.
 */
public abstract class WindowFocusOverride implements Window.Callback {

	public abstract void onWindowFocusChanged(boolean hasFocus);

	/**
	 * Nothing here forwards input to views or an activity; each dispatch returns false, reporting
	 * the event as not consumed.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}

	public boolean dispatchTrackballEvent(MotionEvent event) {
		return false;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return false;
	}

	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

	public View onCreatePanelView(int featureId) {
		return null;
	}

	/**
	 * A false here means no panel menu is created, so no options menu shows while this callback is
	 * in place.
	 */
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
	}

	public void onContentChanged() {
	}

	public void onAttachedToWindow() {
	}

	public void onDetachedFromWindow() {
	}

	public void onPanelClosed(int featureId, Menu menu) {
	}

	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * This overload and the typed onWindowStartingActionMode below match the newer Window.Callback
	 * methods; they answer as their older twins do.
	 */
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return false;
	}

	/**
	 * Returning null means this callback starts no action mode.
	 */
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return null;
	}

	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return null;
	}

	public void onActionModeStarted(ActionMode mode) {
	}

	public void onActionModeFinished(ActionMode mode) {
	}
}
