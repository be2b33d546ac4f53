/*
 * Replacement for the Baidu location SDK: the options of a LocationClient. This replacement hands
 * on the fix as it is, so the coordinate type, address type, product name, priority and cache
 * setting take no effect.
 */
package com.baidu.location;

public class LocationClientOption {
    private boolean openGps;
    private int scanSpan;

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
    }

    public void setAddrType(String addrType) {
    }

    public void setProdName(String prodName) {
    }

    public void setPriority(int priority) {
    }

    public void disableCache(boolean disable) {
    }
}
