/*
 * Drives the DatePickerPlugin through its date, yearmonth, monthday and time modes: each call
 * opens a dialog, the test inspects the picker, presses the positive button and reads the string
 * the callback got. It also covers cancel, malformed input and an unknown mode.
 */
package com.renvovia.plugins.datepicker;

import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatePickerPluginTest {
    private AfterSalesActivity app;

    @Before
    public void setUp() {
        app = Bridge.start();
    }

    private CallbackContext pick(String mode, String date) throws Exception {
        // The mode is both the action name and the mode field of the single options object.
        return exec(app, "DatePickerPlugin", mode, "[{mode: '" + mode + "', date: '" + date + "'}]");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Object set(CallbackContext cb) {
        // Clicking the positive button stands in for the user confirming; idling the looper then
        // lets the listener answer the callback.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return last(cb).getMessage();
    }

    private static boolean shown(DatePicker picker, String field) {
        // Looks up the column by its platform id, the same way YearMonthPicker hides it.
        return picker.findViewById(Resources.getSystem().getIdentifier(field, "id", "android")).getVisibility() == View.VISIBLE;
    }

    @Test
    public void dateOpensOnTheGivenDayAndAnswersWithItsSeparator() throws Exception {
        for (String date : new String[] { "2024-05-07", "2024/05/07" }) {
            CallbackContext cb = pick("date", date);
            DatePicker picker = ((DatePickerDialog) dialog()).getDatePicker();
            assertEquals(2024, picker.getYear());
            // DatePicker months are zero-based, so May reads as 4.
            assertEquals(4, picker.getMonth());
            assertEquals(7, picker.getDayOfMonth());
            // The answer keeps the separator given in the input: a dash input returns dashes, a
            // slash input slashes.
            assertEquals(date, set(cb));
        }
    }

    @Test
    public void yearMonthHidesTheDayAndMonthDayHidesTheYear() throws Exception {
        CallbackContext cb = pick("yearmonth", "2024-05");
        DatePicker picker = ((YearMonthPicker) dialog()).getDatePicker();
        assertFalse(shown(picker, "day"));
        assertTrue(shown(picker, "year"));
        assertEquals("2024-05", set(cb));

        cb = pick("monthday", "05-07");
        picker = ((MonthDayPicker) dialog()).getDatePicker();
        assertFalse(shown(picker, "year"));
        assertTrue(shown(picker, "day"));
        assertEquals("05-07", set(cb));
    }

    @Test
    public void timeAnswersHoursAndMinutes() throws Exception {
        assertEquals("08:05", set(pick("time", "08:05")));
    }

    @Test
    public void cancelAnswersCancelError() throws Exception {
        // An empty date still opens the dialog; cancelling it answers ERROR with the message
        // cancel.
        CallbackContext cb = pick("date", "");
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.ERROR, last(cb).getStatus());
        assertEquals("cancel", last(cb).getMessage());
    }

    @Test
    public void malformedDatesAnswerTheirErrorsAndUnknownModeIsRefused() throws Exception {
        // An eight-digit date without separators, letters in place of digits and a time without a
        // colon each get their own error message.
        assertEquals("日期格式错误", last(pick("date", "20240507")).getMessage());
        assertEquals("日期数据中含有非数字", last(pick("date", "2024-ab-07")).getMessage());
        assertEquals("时间格式错误", last(pick("time", "0805")).getMessage());
        // An unknown mode makes execute return false, which Cordova treats as an invalid action.
        assertFalse(app.getPlugin("DatePickerPlugin").execute("week",
                new JSONArray("[{mode: 'week', date: ''}]"), new CallbackContext()));
    }
}
