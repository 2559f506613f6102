package com.renravel.parenting.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.renravel.parenting.SearchActivity;

/**
 * Root of the search screen. BACK goes to the soft keyboard before the activity; this layout
 * takes it first, so SearchActivity.onBackPressed still cancels the search and hides the keyboard.
 */
public class SearchLayout extends RelativeLayout {

	/**
	 * Static, so the activity last passed in is kept until it is replaced, and every SearchLayout
	 * sends BACK to it.
	 */
	private static SearchActivity mSearchActivity;

	public SearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setSearchActivity(SearchActivity searchActivity) {
		mSearchActivity = searchActivity;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (mSearchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Both DOWN and UP are consumed, so the keyboard never sees BACK. Acting only on UP
			// calls onBackPressed once per press.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				mSearchActivity.onBackPressed();
			}
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
