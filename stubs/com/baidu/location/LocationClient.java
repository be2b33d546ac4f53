/*
 * Replacement for the Baidu location SDK, on Android's LocationManager. A started client answers
 * requestLocation on the main thread with the last known fix: GPS (loc type 61) when the option
 * opens GPS, else the network provider (161), else 167 (no fix). With a scan span of 1000 ms or
 * more a started client repeats at that span until stop.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        public void run() {
            if (!started) return;
            BDLocation location = locate();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
        }
    };

    private final Runnable repeat = new Runnable() {
        public void run() {
            deliver.run();
            if (started) handler.postDelayed(this, option.getScanSpan());
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        if (option.getScanSpan() >= 1000) handler.postDelayed(repeat, option.getScanSpan());
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(repeat);
        handler.removeCallbacks(deliver);
    }

    /** 0 when a result will follow, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) return 1;
        handler.post(deliver);
        return 0;
    }

    /**
     * Reads only the last known fixes and never asks for a fresh one, unlike the Baidu SDK, which
     * locates actively.
     */
    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix;
        try {
            if (option.isOpenGps() && (fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null) {
                return new BDLocation(61, fix);
            }
            if ((fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
                return new BDLocation(161, fix);
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        return new BDLocation(167, null);
    }
}
