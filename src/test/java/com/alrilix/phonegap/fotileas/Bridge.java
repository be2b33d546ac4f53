package com.alrilix.phonegap.fotileas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Plays the page's part: starts the app and calls a plugin action by its config.xml feature. */
public final class Bridge {
    private Bridge() {
    }

    public static AfterSalesActivity start() {
        return Robolectric.buildActivity(AfterSalesActivity.class).setup().get();
    }

    public static CallbackContext exec(AfterSalesActivity app, String feature, String action, String args) throws Exception {
        CallbackContext cb = new CallbackContext();
        assertTrue(action, app.getPlugin(feature).execute(action, new JSONArray(args), cb));
        shadowOf(Looper.getMainLooper()).idle();
        return cb;
    }

    public static PluginResult last(CallbackContext cb) {
        return cb.getResults().get(cb.getResults().size() - 1);
    }
}
