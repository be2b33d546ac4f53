/*
 * A Holo light date dialog with its day column removed, plus the helper both picker dialogs use to
 * switch to wheels and drop one column.
 */
package com.renvovia.plugins.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

/**
 * 年月选择框：隐藏日期的"日"
 */
public class YearMonthPicker extends DatePickerDialog {

	public YearMonthPicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, android.R.style.Theme_Holo_Light_Dialog, callBack, year, monthOfYear, dayOfMonth);
		hideField(getDatePicker(), "day");
	}

	/** 以滚轮显示日期，并隐藏其中一栏(day/month/year) */
	static void hideField(DatePicker picker, String field) {
		picker.setCalendarViewShown(false);
		// Resolves the column's id from the android package's resources rather than the app's,
		// since the wheel columns belong to the platform's own layout.
		picker.findViewById(Resources.getSystem().getIdentifier(field, "id", "android")).setVisibility(View.GONE);
	}
}
