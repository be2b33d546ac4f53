/*
 * Checks the Device plugin's phone-info and APN actions under Robolectric, with a shadowed
 * TelephonyManager and a TelephonyProvider installed under the telephony authority to hold the APN
 * rows.
 */
package com.renvovia.plugins.device;

import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;
import com.android.providers.telephony.TelephonyProvider;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AfterSalesActivity app;
    private ShadowTelephonyManager tm;

    @Before
    public void setUp() {
        // Granting READ_PHONE_STATE before the app starts lets the plugin read the subscriber and
        // SIM fields.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // Sets the SIM operator code 46000 on the shadow for all tests.
        tm.setSimOperator("46000");
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        app = Bridge.start();
    }

    private JSONObject deviceInfo(String imsi) throws Exception {
        // Changes only the IMSI, so one test can ask for device info repeatedly with different
        // prefixes.
        tm.setSubscriberId(imsi);
        return (JSONObject) last(exec(app, "Device", "getDeviceInfo", "[]")).getMessage();
    }

    @Test
    public void deviceInfoNamesTheProviderByImsiPrefix() throws Exception {
        tm.setSimSerialNumber("8986001");
        tm.setLine1Number("13800000000");
        tm.setDeviceId("356938035643809");
        JSONObject info = deviceInfo("460001234567890");
        assertEquals("460001234567890", info.getString("imsi"));
        assertEquals("8986001", info.getString("iccid"));
        assertEquals("13800000000", info.getString("telnumber"));
        assertEquals("356938035643809", info.getString("imei"));
        assertEquals("中国移动", info.getString("provider"));
        // The provider name follows the IMSI prefix: 46000 and 46001 give two different carrier
        // names.
        assertEquals("中国联通", deviceInfo("460011234567890").getString("provider"));
        info = deviceInfo("460031234567890");
        assertEquals("中国电信", info.getString("provider"));
        // For the 46003 prefix the device id comes back under meid and the imei key is left out.
        assertEquals("356938035643809", info.getString("meid"));
        assertFalse(info.has("imei"));
    }

    private Object apn(String action, String args) throws Exception {
        return last(exec(app, "Device", action, args)).getMessage();
    }

    @Test
    public void addApnAddsThenUpdatesAndListsEveryApn() throws Exception {
        assertEquals("cmnet 设置成功", apn("addApn", "[{apn: 'cmnet', name: 'A'}]"));
        assertEquals("cmwap 设置成功", apn("addApn", "[{apn: 'cmwap', name: 'B'}]"));
        // Adding an existing apn value updates that row instead of adding another, and the message
        // changes from set to updated.
        assertEquals("cmnet 更新成功", apn("addApn", "[{apn: 'cmnet', name: 'A2'}]"));
        JSONObject list = (JSONObject) apn("getApnList", "[]");
        assertEquals(2, list.length());
        // The list is keyed by row id as a string; rows 1 and 2 follow the order of insertion.
        assertEquals("A2", list.getJSONObject("1").getString("name"));
        assertEquals("cmwap", list.getJSONObject("2").getString("apn"));
    }

    @Test
    public void defaultApnIsSetAndReadAndUnknownApnFails() throws Exception {
        apn("addApn", "[{apn: 'cmnet'}]");
        apn("addApn", "[{apn: 'cmwap'}]");
        // setDefaultApn takes the apn value, not the row id; getDefaultApn then reports it.
        assertEquals("设置成功", apn("setDefaultApn", "['cmwap']"));
        assertEquals("cmwap", ((JSONObject) apn("getDefaultApn", "[]")).getString("apn"));
        PluginResult unknown = last(exec(app, "Device", "setDefaultApn", "['nosuch']"));
        assertEquals(PluginResult.Status.ERROR, unknown.getStatus());
        assertEquals("设置失败", unknown.getMessage());
    }

    @Test
    public void delApnRemovesEachListedApn() throws Exception {
        apn("addApn", "[{apn: 'a'}]");
        apn("addApn", "[{apn: 'b'}]");
        apn("addApn", "[{apn: 'c'}]");
        // delApn takes a comma-separated list of apn values in one string.
        assertEquals("删除成功", apn("delApn", "['a,b']"));
        JSONObject list = (JSONObject) apn("getApnList", "[]");
        assertEquals(1, list.length());
        // Row ids are not renumbered after deletes: the remaining apn keeps key 3.
        assertEquals("c", list.getJSONObject("3").getString("apn"));
        // Deleting an apn that no longer exists answers ERROR.
        PluginResult gone = last(exec(app, "Device", "delApn", "['a']"));
        assertEquals(PluginResult.Status.ERROR, gone.getStatus());
        assertEquals("删除失败", gone.getMessage());
    }
}
