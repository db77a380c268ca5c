/*
 * Write-only holder of accuracy, longitude, latitude, altitude and a formatted time. The fields
 * are set only through setters, so renaming a field changes the JSON key the page sees.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

/**
 * 发给页面的一次定位结果，按字段名转为 JSON。
 */
public class LocationParams {
    private float acc;
    private double lng;
    private double lat;
    private double alt;
    private String time;

    public void setAcc(float acc) {
        this.acc = acc;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    /**
     * @param time yyyy-MM-dd HH:mm:ss
     */
    public void setTime(String time) {
        this.time = time;
    }
}
