// Small working stand-in for the Baidu location SDK's LocationClientOption (no registry serves it): what a LocationClient reports and when.
package com.baidu.location;

public class LocationClientOption {

    boolean isNeedAddress;
    boolean isNeedAltitude;
    boolean autoNotify;

    /** Each fix carries the address the system Geocoder finds for it. */
    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /** Each fix carries the altitude the location source measured. */
    public void setIsNeedAltitude(boolean isNeedAltitude) {
        this.isNeedAltitude = isNeedAltitude;
    }

    /** Reports every new fix until stop; without it start reports one fix. */
    public void setOpenAutoNotifyMode() {
        autoNotify = true;
    }

    /** The stand-in reports coordinates as the device's location sources give them and converts none. */
    public void setCoorType(String coorType) {
    }
}
