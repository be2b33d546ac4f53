/*
 * Drives the BaiduLocation plugin's getlocation action through the Bridge test helpers under
 * Robolectric. The tests feed it last-known fixes planted on the shadow LocationManager and a cell
 * location planted on the shadow TelephonyManager. setUp grants the location and phone-state
 * permissions before starting the activity. Each test plants its fix with gpsFix before or between
 * exec calls, then reads the plugin's answers from the results of the returned CallbackContext.
 */
package com.renvovia.plugins.location;

import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;

import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocationTest {
    private AfterSalesActivity app;

    @Before
    public void setUp() {
        // Permissions are granted before Bridge.start so the started app may read fixes and the
        // cell; without location permission a lookup yields no fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        app = Bridge.start();
    }

    /**
     * Plants a GPS last-known fix at the given latitude, with longitude 121.4, accuracy 12 m,
     * speed 10 m/s and 7 satellites in its extras. A later call replaces the earlier fix, which is
     * how the repeat test moves the position.
     */
    private void gpsFix(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(121.4);
        fix.setAccuracy(12f);
        fix.setSpeed(10f);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void gpsFixAnswersItsValues() throws Exception {
        gpsFix(31.2);
        CallbackContext cb = exec(app, "BaiduLocation", "getlocation", "[{isOpenGps: true}]");
        // The plugin first answers NO_RESULT and sends the location afterwards, so the fix is read
        // from the last result, not the first.
        assertEquals(PluginResult.Status.NO_RESULT, cb.getResults().get(0).getStatus());
        JSONObject loc = (JSONObject) last(cb).getMessage();
        // 61 marks a GPS fix. Radius is the 12 m accuracy, and speed 36.0 is the 10 m/s from
        // gpsFix times 3.6, in km/h.
        assertEquals(61, loc.getInt("errcode"));
        assertEquals(31.2, loc.getDouble("latitude"), 1e-9);
        assertEquals(121.4, loc.getDouble("lontitude"), 1e-9);
        assertEquals(12.0, loc.getDouble("radius"), 1e-6);
        assertEquals(36.0, loc.getDouble("speed"), 1e-3);
        assertEquals(7, loc.getInt("satellite"));
    }

    @Test
    public void alwaysKeepsDeliveringFixesAtTheScanSpan() throws Exception {
        gpsFix(31.2);
        // Always with ScanSpan 1000 makes the client repeat every 1000 ms. The result count is
        // taken now so that exactly one more is expected after one span.
        CallbackContext cb = exec(app, "BaiduLocation", "getlocation", "[{isOpenGps: true, Always: true, ScanSpan: 1000}]");
        int answers = cb.getResults().size();
        // Moving the fix before advancing the main looper by one span shows that the repeated
        // answer reads the fix anew rather than resending the first.
        gpsFix(31.3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(answers + 1, cb.getResults().size());
        assertEquals(31.3, ((JSONObject) last(cb).getMessage()).getDouble("latitude"), 1e-9);
        assertFalse(cb.isFinished());
    }

    @Test
    public void noFixFallsBackToTheCellOrAnswersAnError() throws Exception {
        // Without options GPS is not opened and no network fix or cell location exists yet, so the
        // plugin answers this error.
        PluginResult none = last(exec(app, "BaiduLocation", "getlocation", "[{}]"));
        assertEquals(PluginResult.Status.ERROR, none.getStatus());
        assertEquals("服务端定位失败", none.getMessage());

        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4321, 56789);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCellLocation(cell);
        // Operator 46001 splits into country code 460 and network code 01, which is read back as
        // the number 1.
        shadowOf(tm).setNetworkOperator("46001");
        // ScanSpan 0 keeps the request one-shot. With the cell now present, the answer carries the
        // cell data, marked by errcode "cellid", instead of an error.
        JSONObject loc = (JSONObject) last(exec(app, "BaiduLocation", "getlocation", "[{ScanSpan: 0}]")).getMessage();
        assertEquals("cellid", loc.getString("errcode"));
        assertEquals(56789, loc.getInt("cellId"));
        assertEquals(4321, loc.getInt("locationAreaCode"));
        assertEquals(460, loc.getInt("mobileCountryCode"));
        assertEquals(1, loc.getInt("mobileNetworkCode"));
        assertEquals("gsm", loc.getString("radioType"));
    }
}
