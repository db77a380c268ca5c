// Small working stand-in for the Baidu location SDK's BDAbstractLocationListener (no registry serves it): receives the fixes of a LocationClient.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    /** Called on the main thread with each fix. */
    public abstract void onReceiveLocation(BDLocation location);
}
