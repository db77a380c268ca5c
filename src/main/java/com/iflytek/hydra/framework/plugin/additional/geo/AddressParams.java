/*
 * Write-only holder for six address parts, from nation down to street number, filled through
 * setters. There are no getters, so the field names themselves become the JSON keys, and renaming
 * a field changes what the page receives.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

/**
 * 发给页面的逆地理编码结果，按字段名转为 JSON。
 */
public class AddressParams {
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
