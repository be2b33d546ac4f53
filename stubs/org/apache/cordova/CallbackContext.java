/*
 * Stand-in for Apache Cordova's host: the page's callback of one exec call. It keeps every result
 * it was sent, in order, for the caller that plays the page's bridge.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallbackContext {
    private final List<PluginResult> results = new ArrayList<PluginResult>();

    public synchronized void sendPluginResult(PluginResult result) {
        // Unlike Cordova, which drops any result sent after the call has finished, this stub still
        // keeps it.
        results.add(result);
        notifyAll();
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public synchronized List<PluginResult> getResults() {
        return new ArrayList<PluginResult>(results);
    }

    /** True once a result without keep-callback has ended the call. */
    public synchronized boolean isFinished() {
        for (PluginResult r : results) {
            if (!r.getKeepCallback()) return true;
        }
        return false;
    }
}
