/*
 * Starts the activity under Robolectric, checks that the bundled index page was loaded, then calls
 * the UtilTools toast action directly and checks the callback answer and the shown toast's text
 * and short duration.
 */
package com.alrilix.phonegap.fotileas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AfterSalesActivityTest {

    @Test
    public void startLoadsPageAndRunsToastByFeatureName() throws Exception {
        // setup() drives the activity through create, start and resume, so onCreate has loaded the
        // page.
        AfterSalesActivity activity = Robolectric.buildActivity(AfterSalesActivity.class).setup().get();
        String page = shadowOf(activity.appView).getLastLoadedUrl();
        // Prints the resolved message-centre settings for reading in the test output.
        System.out.println("AfterSalesActivity started: page " + page + ", message centre "
                + activity.getStringPreference("HttpHost", "") + ", xmpp " + activity.getStringPreference("XmppHost", ""));
        assertEquals("file:///android_asset/www/index.html", page);

        CallbackContext cb = new CallbackContext();
        assertTrue(activity.getPlugin("UtilTools").execute("toast", new JSONArray("[\"你好\"]"), cb));
        // Draining the main looper lets work the plugin queued for the UI thread, such as showing
        // the toast, run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK, cb.getResults().get(0).getStatus());
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
