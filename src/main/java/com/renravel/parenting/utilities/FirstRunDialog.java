package com.renravel.parenting.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renravel.parenting.R;

/**
 * The welcome dialog of the first run: "No thanks" or "Customize". Each button closes the dialog
 * before calling its callback; back closes the dialog and finishes the activity given to
 * setFinishActivity.
 */
public class FirstRunDialog extends Dialog implements View.OnClickListener {

	private Activity mFinishActivity;
	private OnDialogClickListener mListener;

	public FirstRunDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_first_run);
		findViewById(R.id.dlgFirstTimeNoThanks).setOnClickListener(this);
		findViewById(R.id.dlgFirstTimeCustomize).setOnClickListener(this);
	}

	public void setFinishActivity(Activity activity) {
		mFinishActivity = activity;
	}

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		// Dismissed first, so the callback runs with this dialog already gone.
		dismiss();
		// With no listener, the buttons only close the dialog.
		if (mListener == null) {
			return;
		}
		if (view.getId() == R.id.dlgFirstTimeNoThanks) {
			mListener.onNoThanks();
		} else {
			mListener.onCustomize();
		}
	}

	@Override
	public void onBackPressed() {
		if (mFinishActivity != null) {
			dismiss();
			mFinishActivity.finish();
		} else {
			super.onBackPressed();
		}
	}

	public interface OnDialogClickListener {
		public void onNoThanks();
		public void onCustomize();
	}
}
