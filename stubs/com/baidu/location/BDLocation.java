/*
 * Replacement for the Baidu location SDK: one location result, its loc type (61 GPS fix, 161
 * network fix, 167 no fix) and its values.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation {
    private final int locType;
    private final String time;
    private double latitude, longitude;
    private float radius, speed;
    private int satelliteNumber;

    BDLocation(int locType, Location fix) {
        this.locType = locType;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fix == null ? System.currentTimeMillis() : fix.getTime()));
        if (fix != null) {
            latitude = fix.getLatitude();
            longitude = fix.getLongitude();
            radius = fix.getAccuracy();
            speed = fix.getSpeed() * 3.6f; // km/h
            satelliteNumber = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
        }
    }

    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /** No geocoder stands behind this replacement, so no address is known. */
    public String getAddrStr() {
        return null;
    }
}
