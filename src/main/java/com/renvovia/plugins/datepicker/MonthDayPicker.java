/*
 * A Holo light date dialog with its year column removed, leaving month and day wheels; the hiding
 * goes through YearMonthPicker's shared helper.
 */
package com.renvovia.plugins.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 月日选择框：隐藏日期的"年"
 */
public class MonthDayPicker extends DatePickerDialog {

	public MonthDayPicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, android.R.style.Theme_Holo_Light_Dialog, callBack, year, monthOfYear, dayOfMonth);
		YearMonthPicker.hideField(getDatePicker(), "year");
	}
}
