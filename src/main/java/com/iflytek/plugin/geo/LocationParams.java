/*
 * Adds six address strings, with setters only, to the base location result. Any part that is never
 * set stays null.
 */
package com.iflytek.plugin.geo;

/**
 * 预置定位插件发给页面的一次定位结果：内置插件的坐标、精度、海拔、时间，再加上这次定位的地址，按字段名转为 JSON。
 */
public class LocationParams extends com.iflytek.hydra.framework.plugin.additional.geo.LocationParams {
    /**
     * The class shares its simple name with its parent, so the parent is written with its full
     * name.
     */
    private String nation;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }
}
