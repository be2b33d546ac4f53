/*
 * Stand-in for Apache Cordova's host (the app's WebView container), which can't be built here:
 * only what this app's plugins call.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
