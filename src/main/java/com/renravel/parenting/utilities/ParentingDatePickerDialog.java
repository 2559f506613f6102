package com.renravel.parenting.utilities;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The birthday picker; it sets no latest date, as a due date may lie ahead.
 */
public class ParentingDatePickerDialog extends DatePickerDialog {

	/**
	 * monthOfYear is zero-based, as in Calendar: 0 is January.
	 */
	public ParentingDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
