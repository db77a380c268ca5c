package com.iflytek.qiming.intelligentexam.widget.camera;

/**
 * 摄像头权限异常
 */
public class CameraPermissionException extends Exception {

    /**
     * 异常
     *
     * @param msg 异常信息
     */
    public CameraPermissionException(String msg) {
        // Thrown when Camera.open fails; msg carries that failure's message.
        super(msg);
    }
}
