package com.iflytek.qiming.intelligentexam.widget.camera;

/**
 * 摄像头硬件异常
 */
public class CameraException extends Exception {
    /**
     * 异常
     *
     * @param msg 异常信息
     */
    public CameraException(String msg) {
        // Message states the hardware problem, such as no camera present.
        super(msg);
    }
}
