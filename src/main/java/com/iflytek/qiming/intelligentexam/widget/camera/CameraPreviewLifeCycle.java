/*
 * Callbacks that CameraPreview sends to observers when the camera starts, resizes and closes.
 */
package com.iflytek.qiming.intelligentexam.widget.camera;

interface CameraPreviewLifeCycle {
    void onResume();
    void onDestroy();
}
