/*
 * Runs the Xmpp plugin's login and logout against real servers started once per class through
 * Bridge.servers, then checks stored credentials, the message centre's login state and which sync
 * service the app starts or stops, including after a simulated boot.
 */
package com.renvovia.plugins.fotileservice;

import static com.alrilix.phonegap.fotileas.Bridge.await;
import static com.alrilix.phonegap.fotileas.Bridge.exec;
import static com.alrilix.phonegap.fotileas.Bridge.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alrilix.phonegap.fotileas.AfterSalesActivity;
import com.alrilix.phonegap.fotileas.Bridge;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.msgsync.MsgSyncService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private AfterSalesActivity app;
    private ShadowApplication android;

    @BeforeClass
    public static void servers() throws Exception {
        Bridge.servers();
    }

    @Before
    public void setUp() {
        app = Bridge.start();
        android = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Calls finish asynchronously, so the helper keeps idling the main looper until the callback
     * finishes, up to Bridge.await's 20 s limit.
     */
    private PluginResult call(String action, String args) throws Exception {
        CallbackContext cb = exec(app, "Xmpp", action, args);
        await(cb::isFinished);
        return last(cb);
    }

    private Intent nextStartedService() throws InterruptedException {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the intent it polled.
        await(() -> (started[0] = android.getNextStartedService()) != null);
        return started[0];
    }

    /** The phone boots: the manifest's KeepServiceAliveReceiver hears it. */
    private void boot() {
        // Idling the main looper delivers the broadcast before the caller checks started services.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginStoresCredentialsAndStartsTheSyncService() throws Exception {
        assertEquals(PluginResult.Status.OK, call("login", "['zhangsan', '123456']").getStatus());
        SharedPreferences set = app.getSharedPreferences("system_set", Context.MODE_PRIVATE);
        // Login saves the user id and password in the system_set preferences file.
        assertEquals("zhangsan", set.getString("userid", ""));
        assertEquals("123456", set.getString("pwd", ""));
        assertTrue(MsgSyncCenter.getInstance(app).isLogined());
        assertEquals(MsgSyncService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrMissingArgumentIsAnError() throws Exception {
        assertEquals(PluginResult.Status.ERROR, call("login", "['zhangsan', 'bad']").getStatus());
        assertFalse(MsgSyncCenter.getInstance(app).isLogined());
        // A missing password fails while the arguments are read, so the status is JSON_EXCEPTION
        // rather than ERROR.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, call("login", "['zhangsan']").getStatus());
    }

    @Test
    public void logoutAfterRestartStopsTheServiceForGood() throws Exception {
        call("login", "['lisi', '654321']");
        nextStartedService();
        boot();
        // While logged in, a boot starts the sync service again.
        assertEquals(MsgSyncService.class.getName(), android.getNextStartedService().getComponent().getClassName());

        app = Bridge.start(); // the app restarts while still logged in; the page logs out
        // Clearing recorded services and draining stopped ones empties the log, so the next stop
        // seen must come from logout.
        android.clearStartedServices();
        while (android.getNextStoppedService() != null) { // login's own stop, before its start
        }
        assertEquals(PluginResult.Status.OK, call("logout", "[]").getStatus());
        // Logout clears the message centre's http token to the empty string.
        assertEquals("", MsgSyncCenter.getInstance(app).getHttpToken());
        assertFalse(MsgSyncCenter.getInstance(app).isLogined());
        assertEquals(MsgSyncService.class.getName(), android.getNextStoppedService().getComponent().getClassName());
        boot();
        // After logout a boot starts nothing, so the stop holds across restarts.
        assertNull(android.getNextStartedService());
    }
}
