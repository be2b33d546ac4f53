package com.alrilix.phonegap.fotileas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvono.msgsync.MsgSyncCenter;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Plays the page's part: starts the app and calls a plugin action by its config.xml feature. */
public final class Bridge {
    private Bridge() {
    }

    /** Starts the app as it starts on a phone, with no MsgSyncCenter left from an earlier run. */
    public static AfterSalesActivity start() {
        try {
            // The private static field "self" is reset through reflection. If the field is
            // renamed, this fails as an AssertionError.
            Field self = MsgSyncCenter.class.getDeclaredField("self");
            self.setAccessible(true);
            self.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(AfterSalesActivity.class).setup().get();
    }

    public static CallbackContext exec(AfterSalesActivity app, String feature, String action, String args) throws Exception {
        CallbackContext cb = new CallbackContext();
        assertTrue(action, app.getPlugin(feature).execute(action, new JSONArray(args), cb));
        // Idling lets plugins that answer from the main thread deliver their results before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return cb;
    }

    public static PluginResult last(CallbackContext cb) {
        // Returns the latest result. Some actions send several, such as progress reports before
        // the final one.
        return cb.getResults().get(cb.getResults().size() - 1);
    }

    /** Brings up the XMPP server and the message centre (bin/servers) unless they run. */
    public static void servers() throws Exception {
        // The caller fails unless the script exits with 0.
        assertTrue(new ProcessBuilder("bash", "bin/servers", "start").inheritIO().start().waitFor() == 0);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms. Each pass idles the main looper, so callbacks
        // posted by background threads can run.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
