/*
 * Turns accelerometer and magnetometer readings into a focus request once the device settles after
 * moving, and into pitch, roll and azimuth angles. A separate OrientationEventListener, enabled in
 * the constructor, reports the rotation snapped to the nearest right angle when it is close to
 * one. Sensors are registered only between onResume and onDestroy, and lockFocus pauses motion
 * tracking until unlockFocus. All results go through the one CameraSensorListener set by
 * setCameraFocusListener.
 */
package com.iflytek.qiming.intelligentexam.widget.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.Calendar;

class SensorController implements CameraPreviewLifeCycle, SensorEventListener{
    private static final String TAG = "SensorController";
    private static SensorController mInstance;
    /**
     * Milliseconds the device must stay still after moving before onFocus fires.
     */
    public static final int DELEY_DURATION = 500;
    /**
     * NONE means there is no baseline reading yet, STATIC that the last reading stayed within the
     * motion threshold, and MOVE that it went past it.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_STATIC = 1;
    public static final int STATUS_MOVE = 2;
    Calendar mCalendar;

    private CameraSensorListener mCameraSensorListener;
    /**
     * Previous accelerometer reading, truncated to whole m/s².
     */
    private int mX,mY,mZ;
    private float[] r=new float[9];
    private float[] values=new float[3];
    private float[] geomagnetic = new float[3];
    private float[] gravity = new float[3];
    private SensorManager mSensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;
    private long lastStaticStamp = 0;
    /**
     * Set by lockFocus; while true, every sensor reading only resets the motion state.
     */
    boolean isFocusing=false;
    /**
     * Allows one onFocus for each stop after movement.
     */
    boolean canFocusIn=false;
    /**
     * True only between onResume and onDestroy.
     */
    boolean canFocus=false;
    private int mStatus=STATUS_NONE;
    /**
     * Lock counter: it starts at 1, lockFocus lowers it and unlockFocus raises it.
     */
    private int foucsing=1;
    OrientationEventListener mOrientationListener;


    public SensorController(Context context) {
        // Uses the application context for the sensor service and orientation listener, so neither
        // keeps the caller's context.
        context = context.getApplicationContext();
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;

                // Snaps only within 10 degrees of a right angle, e.g. 355 and 5 give 0 and 85
                // gives 90; 45, or exactly 350, reports nothing.
                if (orientation > 350 || orientation < 10) {
                    orientation = 0;
                    onOrientationChangeByListener(orientation);
                }
                else if (orientation > 80 && orientation < 100) {
                    orientation = 90;
                    onOrientationChangeByListener(orientation);
                }
                else if (orientation > 170 && orientation < 190) {
                    orientation = 180;
                    onOrientationChangeByListener(orientation);
                }
                else if (orientation > 260 && orientation < 280) {
                    orientation = 270;
                    onOrientationChangeByListener(orientation);
                }

                Log.d(TAG, "onOrientationChanged: "+orientation);
            }

        };

        // onDestroy disables this listener, and nothing in this class enables it again.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }

    }

    private void onOrientationChangeByListener(int orientation) {
        if (mCameraSensorListener != null) {
            mCameraSensorListener.onOrientationChangeDetectByListener(orientation);
        }
    }

    /**
     * 设置聚焦监听
     */
    void setCameraFocusListener(CameraSensorListener cameraSensorListener) {
        this.mCameraSensorListener = cameraSensorListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor==null) {
            return;
        }
        // During a focus each reading only drops the baseline, so tracking starts fresh after
        // unlockFocus.
        if (isFocusing){
            resetParams();
        } else {
            if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic=event.values;
            }
            if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values;
                int x = (int) event.values[SensorManager.DATA_X];
                int y = (int) event.values[SensorManager.DATA_Y];
                int z = (int) event.values[SensorManager.DATA_Z];
                mCalendar = Calendar.getInstance();
                long stamp = mCalendar.getTimeInMillis();
                if (mStatus!=STATUS_NONE){
                    int px = Math.abs(mX-x);
                    int py = Math.abs(mY-y);
                    int pz = Math.abs(mZ-z);
                    // Distance between two readings; above 1.4 counts as movement, e.g. deltas
                    // (1,1,0) give about 1.414 and mark MOVE, while (1,0,0) gives 1.0 and counts
                    // as still.
                    double value=Math.sqrt(px*px+py*py+pz*pz);
                    if (value>1.4){
                        mStatus=STATUS_MOVE;
                    } else {
                        // The first still reading after movement starts the timer. onFocus fires
                        // on a later still reading more than 500 ms after that, once for each
                        // stop.
                        if (mStatus==STATUS_MOVE) {
                            lastStaticStamp=stamp;
                            canFocusIn=true;
                        }if (canFocusIn && (stamp-lastStaticStamp>DELEY_DURATION) &&!isFocusing) {
                            canFocusIn=false;
                            if (mCameraSensorListener!=null) {
                                mCameraSensorListener.onFocus();
                            }
                        }
                        mStatus=STATUS_STATIC;
                    }
                }else{
                    // The first reading after a reset only records the baseline and the time.
                    lastStaticStamp=stamp;
                    mStatus=STATUS_STATIC;
                }
                mX=x;
                mY=y;
                mZ=z;
                getOrientation();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void getOrientation(){
        // Results are azimuth, pitch and roll in radians, passed on in degrees as z, x and y.
        SensorManager.getRotationMatrix(r, null, gravity, geomagnetic);
        SensorManager.getOrientation(r, values);
        double z= Math.toDegrees(values[0]);
        double x= Math.toDegrees(values[1]);
        double y= Math.toDegrees(values[2]);
        if (mCameraSensorListener!=null) {
            mCameraSensorListener.onOrientationChange(x, y, z);
        }

    }

    private void resetParams(){
        mStatus=STATUS_NONE;
        canFocusIn=false;
        mX=0;
        mY=0;
        mZ=0;
    }

    /**
     * Locked only between onResume and onDestroy, and only after more lockFocus than unlockFocus
     * calls since resetFocus. The counter starts at 1, so one lock gives 0.
     */
    boolean isFocusLocked() {
        return canFocus&&foucsing<=0;
    }


    /**
     * From 1, one lock gives 0 and a second gives -1, which takes two unlocks to return to 1.
     */
    void lockFocus() {
        isFocusing = true;
        foucsing--;
    }

    void unlockFocus() {
        isFocusing = false;
        foucsing++;
    }

    /**
     * Restores the counter to 1 and leaves isFocusing as it is.
     */
    void resetFocus(){
        foucsing=1;
    }

    @Override
    public void onResume() {
        // Resetting first makes the first reading after registration set a new baseline rather
        // than compare against old values.
        resetParams();
        canFocus = true;
        mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this,
                accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        mOrientationListener.disable();
        mSensorManager.unregisterListener(this);
        canFocus = false;
    }

    /**
     * onFocus fires after the device settles, onOrientationChange gets degrees, and
     * onOrientationChangeDetectByListener gets 0, 90, 180 or 270.
     */
    interface CameraSensorListener{
        void onFocus();
        void onOrientationChange(double x, double y, double z);
        void onOrientationChangeDetectByListener(int orientation);
    }
}
