/*
 * Stand-in for Apache Cordova's host: one answer of a plugin to the page.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    /**
     * Cordova's own Status has more values, such as INVALID_ACTION, and its getStatus returns an
     * int rather than this enum.
     */
    public enum Status {
        NO_RESULT, OK, IO_EXCEPTION, JSON_EXCEPTION, ERROR
    }

    private final Status status;
    private final Object message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /** The String or JSONObject sent, or null. */
    public Object getMessage() {
        return message;
    }
}
