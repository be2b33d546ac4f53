/*
 * Cordova plugin that shows a native date, year-month, month-day or time picker and returns the
 * chosen value to JavaScript as text. execute reads mode and date from the first argument object
 * and splits the date on a dash, slash or colon into an int array, using -1 for an empty input. It
 * passes the array and the separator to show, which replaces each -1 with the current calendar
 * value, converts the month to the zero-based form the dialogs use, and posts dialog creation to
 * the UI thread. The matching listener formats the selection with the same separator and zero
 * padding; cancelling sends the error cancel.
 */
package com.renvovia.plugins.datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerPlugin extends CordovaPlugin {
	private final String LOG_TAG = "DatePickerPlugin";
	private static final String ACTION_DATE = "date";
	private static final String ACTION_YEAR = "yearmonth";
	private static final String ACTION_MONTH= "monthday";
	private static final String ACTION_TIME= "time";
	/**
	 * Replaced on each execute; show copies it into a local, so a dialog answers the call that
	 * opened it even if execute runs again.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		boolean ret = true;

		this.callbackContext = callbackContext;
	 
		// A missing mode or date key throws JSONException out of execute rather than through the
		// callback.
		JSONObject obj=args.getJSONObject(0);
    	String mode= obj.getString("mode");
    	String dateStr = obj.getString("date");
    	dateStr=dateStr.trim();
              
		// Mode names match the constants case-insensitively.
		if (mode.equalsIgnoreCase(ACTION_DATE)) {		//如果是年/月/日
			try{
	    	int dd[]=new int[3];
	    	String split = "-";
	    	// An empty date asks show to use the current date for all three fields.
	    	if (dateStr.equals("")) {
	    		dd[0]=-1;dd[1]=-1;dd[2]=-1;
	    	} else { 
    			// A dash is preferred; a slash is used only when no dash appears, and a date with
    			// neither is rejected.
    			int ipos = dateStr.indexOf("-");
	    		if (ipos == -1) {
	    			ipos = dateStr.indexOf("/");
	    			if (ipos == -1) {
			    		this.callbackContext.error("日期格式错误");
			    		// Returns true because the action was recognised; the failure was already
			    		// delivered through the callback.
			    		return ret;
	    			} else {
	    				split = "/";
	    			}
	    		}
	    		
	    		// Fewer than three parts, or a non-numeric part, throws and is reported by the
	    		// catch below; extra parts are ignored.
	    		String[] ds=dateStr.split(split);
			    dd[0]=Integer.parseInt(ds[0]);
			    dd[1]=Integer.parseInt(ds[1]);
			    dd[2]=Integer.parseInt(ds[2]);
	    	}
			    
			  show(mode,dd,split);
			}catch(Exception e){
				this.callbackContext.error("日期数据中含有非数字");
			}
		}else if (mode.equalsIgnoreCase(ACTION_YEAR) || mode.equalsIgnoreCase(ACTION_MONTH)) {
			try{
	    	// Both modes read two numbers: year and month for yearmonth, month and day for
	    	// monthday; show interprets them by mode.
	    	int dd[]=new int[2];
	    	String split = "-";
	    	if (dateStr.equals("")) {
	    		dd[0]=-1;dd[1]=-1;
	    	} else { 
    			int ipos = dateStr.indexOf("-");
	    		if (ipos == -1) {
	    			ipos = dateStr.indexOf("/");
	    			if (ipos == -1) {
			    		this.callbackContext.error("日期格式错误");
			    		return ret;
	    			} else {
	    				split = "/";
	    			}
	    		}
	    		
	    		String[] ds=dateStr.split(split);
			    dd[0]=Integer.parseInt(ds[0]);
			    dd[1]=Integer.parseInt(ds[1]);
	    	}
			    
			  show(mode,dd,split);
			}catch(Exception e){
				this.callbackContext.error("日期数据中含有非数字");
			}
		}else if (mode.equalsIgnoreCase(ACTION_TIME)) {
			try{
	    	  int dd[]=new int[2];
	    	if (dateStr.equals(""))
	    		  {dd[0]=-1;dd[1]=-1;}
		    	else
		    	{
		    		int ipos=dateStr.indexOf(":");
		    		if (ipos == -1) {
		    		  this.callbackContext.error("时间格式错误");
		      		  return ret;
		    		}
		    		// split drops trailing empty strings, so 8: yields one part and the minute
		    		// stays at the array default of 0; three or more parts overflow dd and are
		    		// caught below.
		    		String[] ds=dateStr.split(":");
		    	
				    for (int i=0; i<ds.length; i++) {
				    	dd[i]=Integer.parseInt(ds[i]);
				    }
		    	}
			    // The time separator is always a colon, which the listener puts back between hour
			    // and minute.
			    show(mode,dd,":");
			}catch(Exception e){
				this.callbackContext.error("时间数据中含有非数字");
			}
		} else {
			// Unrecognised modes return false so Cordova treats the action as invalid.
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Synchronized on the plugin instance; it only builds a Runnable and posts it, so the dialog
	 * itself appears later on the UI thread.
	 */
	public synchronized void show(String action, int[] dt,String split) {
		final String _split = split;
		
		final Activity currentCtx = cordova.getActivity();
		Calendar calendar = Calendar.getInstance();
		
		final int mYear;
		final int mMonth;
		final int mDay;
		final int mHour;
		final int mMinutes;
		
		Runnable runnable = null;
		final CallbackContext callbackctx = callbackContext;
      
		if (ACTION_TIME.equalsIgnoreCase(action)) {
			int hour = dt[0];
			int min = dt[1];
			// A value of -1 means use the current hour or minute; any other value goes to the
			// dialog as given.
			mHour = hour == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : hour;
			mMinutes = min == -1 ? calendar.get(Calendar.MINUTE) : min;

			runnable = new Runnable() {
				@Override
              public void run() {
					TimeSetListener timeSetListener = new TimeSetListener(
							callbackctx,_split);
					TimePickerDialog timeDialog = new TimePickerDialog(
							currentCtx, timeSetListener,
							mHour,mMinutes, true);
					timeDialog.setCancelable(true);
					timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
	                  public void onCancel(DialogInterface paramDialogInterface) {
							// Cancelling reports the string cancel as an error, which is how
							// JavaScript tells a dismissal from a choice.
							callbackctx.error("cancel");
	                  }
					});

					timeDialog.show();
              }
			};
		} else if (ACTION_DATE.equalsIgnoreCase(action)) {
			int year = dt[0];
			int month = dt[1];
			int day = dt[2];
						
			Log.i(LOG_TAG, "year:" + year + "|mon:" + month + "|day:" + day);
			
			//如果为-1使用当前值,否则使用传入值
   			mYear = (year == -1) ? calendar.get(Calendar.YEAR) : year;
   		
   			//月份需要 -1
   			mMonth = (month == -1) ? calendar.get(Calendar.MONTH) : month - 1;     			
   			// With the month line above, a given month of 3 becomes index 2 for the dialog, and
   			// the listener adds 1 back to print 03.
   			mDay = (day == -1) ? calendar.get(Calendar.DAY_OF_MONTH) : day;
      
			
			runnable = new Runnable() {
				@Override
              public void run() {
					DateSetListener dateSetListener = new DateSetListener(
							callbackctx,_split);
					DatePickerDialog dateDialog = new DatePickerDialog(
							currentCtx, dateSetListener,
							mYear, mMonth, mDay);
					dateDialog.setCancelable(true);
					dateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface paramDialogInterface) {
							callbackctx.error("cancel");
						}
					});
					
					dateDialog.show();
              }
			};
		} else if (ACTION_YEAR.equalsIgnoreCase(action)) {
			int year = dt[0];
			int month = dt[1];
			// Year-month mode has no day input, so the day is fixed at 1 and the -1 check for it
			// never applies.
			int day = 1;

			//如果为-1使用当前值,否则使用传入值
   			mYear = (year == -1) ? calendar.get(Calendar.YEAR) : year;
   		
   			//月份需要 -1
   			mMonth = (month == -1) ? calendar.get(Calendar.MONTH) : month - 1;     			
   			mDay = (day == -1) ? calendar.get(Calendar.DAY_OF_MONTH) : day;
      
			
			runnable = new Runnable() {
				@Override
              public void run() {
					YearSetListener yearSetListener = new YearSetListener(
							callbackctx,_split);
					// YearMonthPicker receives the same year, zero-based month and day as a date
					// dialog and reports through YearSetListener.
					YearMonthPicker yearDialog = new YearMonthPicker(
							currentCtx, yearSetListener,
							mYear, mMonth, mDay);
					yearDialog.setCancelable(true);
					yearDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface paramDialogInterface) {
							callbackctx.error("cancel");
						}
					});
					
					yearDialog.show();
              }
			};
		} else if (ACTION_MONTH.equalsIgnoreCase(action)) {
			// Month-day mode has no year input, so the current year is always used.
			int year = -1;
			int month = dt[0];
			int day = dt[1];

			//如果为-1使用当前值,否则使用传入值
   			mYear = (year == -1) ? calendar.get(Calendar.YEAR) : year;
   		
   			//月份需要 -1
   			mMonth = (month == -1) ? calendar.get(Calendar.MONTH) : month - 1;     			
   			mDay = (day == -1) ? calendar.get(Calendar.DAY_OF_MONTH) : day;
      
			
			runnable = new Runnable() {
				@Override
              public void run() {
					MonthSetListener monthSetListener = new MonthSetListener(
							callbackctx,_split);
					MonthDayPicker monthDialog = new MonthDayPicker(
							currentCtx, monthSetListener,
							mYear, mMonth, mDay);
					monthDialog.setCancelable(true);
					monthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface paramDialogInterface) {
							callbackctx.error("cancel");
						}
					});
					
					monthDialog.show();
              }
			};
		} 
		
		// Posting keeps dialog construction on the UI thread; the call returns at once.
		currentCtx.runOnUiThread(runnable);
	}

	/**
	 * Formats the result as year, separator, two-digit month, separator, two-digit day.
	 */
	private final class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private final CallbackContext _callbackctx;
		private final String _split;

		private DateSetListener(CallbackContext callbackct,String split) {
			_callbackctx = callbackct;
			_split=split;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String returnDate = year + _split;
			// monthOfYear is zero-based, so index 0 becomes 01 and index 11 becomes 12.
			int imon = monthOfYear + 1;
			if (imon < 10) {
				returnDate += "0" + imon;
			} else {
				returnDate += imon;
			}
		
			returnDate += _split;
			if (dayOfMonth < 10) {
				returnDate += "0" + dayOfMonth;
			} else {
				returnDate += dayOfMonth;
			}
					
			this._callbackctx.success(returnDate);
		}
	}

	private final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private final CallbackContext _callbackctx;
		private final String _split;

		private TimeSetListener(CallbackContext callbackct, String split) {
			_callbackctx = callbackct;
			_split=split;
		}

		@Override
		public void onTimeSet(TimePicker view,int hourOfDay, int minute) {
			// Hour 8 and minute 5 give 08:05; values of 10 and above are written as they are.
			String rettime=""+hourOfDay;
			if (hourOfDay<10) rettime="0"+hourOfDay;
			rettime+=_split;
			if (minute<10) rettime+="0"+minute;
			else rettime+=minute;
			this._callbackctx.success(rettime);
		}
	}

	/**
	 * Formats only year and two-digit month; the day from the dialog is ignored.
	 */
	private final class YearSetListener implements DatePickerDialog.OnDateSetListener {
		private final CallbackContext _callbackctx;
		private final String _split;

		private YearSetListener(CallbackContext callbackct, String split) {
			_callbackctx = callbackct;
			_split=split;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String returnDate = year + _split;
			int imon = monthOfYear + 1;
			if (imon < 10) {
				returnDate += "0" + imon;
			} else {
				returnDate += imon;
			}
			
			_callbackctx.success(returnDate);
		}
	}

	/**
	 * Formats month and day without a year, for example month index 2 and day 9 as 03-09 with a
	 * dash separator.
	 */
	private final class MonthSetListener implements DatePickerDialog.OnDateSetListener {
		private final CallbackContext _callbackctx;
		private final String _split;

		private MonthSetListener(CallbackContext callbackct, String split) {
			_callbackctx = callbackct;
			_split=split;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String returnDate = "";
			int imon = monthOfYear + 1;
			if (imon < 10) {
				returnDate += "0" + imon;
			} else {
				returnDate += imon;
			}
		
			returnDate += _split;
			if (dayOfMonth < 10) {
				returnDate += "0" + dayOfMonth;
			} else {
				returnDate += dayOfMonth;
			}
				
			_callbackctx.success(returnDate);
		}
	}
	
}
