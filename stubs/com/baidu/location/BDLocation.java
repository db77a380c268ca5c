// Small working stand-in for the Baidu location SDK's BDLocation (no registry serves it): one fix with its address.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {

    private final Location mLocation;
    private final boolean mHasAltitude;
    private final Address mAddress;

    /**
     * @param address the fix's address, or null when none was asked for or found
     */
    BDLocation(Location location, boolean hasAltitude, Address address) {
        mLocation = location;
        mHasAltitude = hasAltitude;
        mAddress = address;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return mLocation.getAccuracy();
    }

    /** Metres; 0 when altitude was not asked for. */
    public double getAltitude() {
        return mHasAltitude ? mLocation.getAltitude() : 0;
    }

    /** The fix's time as yyyy-MM-dd HH:mm:ss. */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(mLocation.getTime()));
    }

    public String getCountry() {
        return mAddress == null ? null : mAddress.getCountryName();
    }

    public String getProvince() {
        return mAddress == null ? null : mAddress.getAdminArea();
    }

    public String getCity() {
        return mAddress == null ? null : mAddress.getLocality();
    }

    public String getDistrict() {
        return mAddress == null ? null : mAddress.getSubLocality();
    }

    public String getStreet() {
        return mAddress == null ? null : mAddress.getThoroughfare();
    }

    public String getStreetNumber() {
        return mAddress == null ? null : mAddress.getSubThoroughfare();
    }
}
