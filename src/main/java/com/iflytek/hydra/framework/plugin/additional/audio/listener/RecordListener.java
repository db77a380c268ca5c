/*
 * Polls an AACAudioManager on a background looper and sends the recording volume and length to an
 * AudioCallback every 500 ms while the manager reports state 1. The looper is created once under
 * the class lock and shared by all RecordListener instances. Each instance posts its polls through
 * its own Handler. A failed state check makes handleFailedState send one finishing result, picked
 * by the code from setErrorCode, and drop the callback, which ends polling. stopListenering
 * removes queued polls and then queues the finishing result on the worker thread, so the callback
 * is cleared on the same thread that reads it during polling.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.listener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.ErrStateException;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioListener;
import com.iflytek.mobilex.aacRecorder.AACAudioManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音状态监听器
 *
 */
public class RecordListener implements IAudioListener {
    private AudioCallback mRecordingCallback; // 跟踪录音状态的回调
    /**
     * Static and lazily created, so every RecordListener shares one worker thread.
     */
    private static Looper sLooper = null; // 音频管理子线程
    private Handler mWorkerThreadHandler = null;// 音频管理handler
    /**
     * Chooses the finishing result in handleFailedState: 0 gives an empty OK result, and anything
     * else gives the record error.
     */
    private int mError = 0; // 错误码
    // 音频管理器
    private AACAudioManager mAudioManager = null;
    // 是否监听中
    private boolean isListenering = false;

    /**
     * These are the JSON keys of each running result, filled from getVoiceLevel(100) and
     * getCurrentPosition.
     */
    private static final String PARAM_VOLUME = "volume";
    private static final String PARAM_VOICE_POSITION = "voiceLen";

    public RecordListener(AudioCallback callbackContext,
                          AACAudioManager audioManager) {
        super();
        mRecordingCallback = callbackContext;
        mAudioManager = audioManager;
    }

    @Override
    public void startListenering() {
        // The class lock keeps two listeners from each starting a HandlerThread. getLooper blocks
        // until the started thread's looper is ready.
        synchronized (RecordListener.class) {
            if (sLooper == null) {
                HandlerThread routingThread = new HandlerThread("RecordListener");
                routingThread.start();
                sLooper = routingThread.getLooper();
            }
        }

        // A per-instance Handler lets stopListenering remove only this listener's queued polls
        // from the shared looper.
        mWorkerThreadHandler = new Handler(sLooper);
        isListenering = true;

        delayProcess(0);
    }

    private void delayProcess(final long interval) {
        // Once isListenering is false, no further poll is queued.
        if (isListenering) {
            mWorkerThreadHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    recording();
                }
            }, interval);
        }
    }

    private void delayProcess() {
        delayProcess(500l);
    }

    /**
     * 持续监听录音状态
     */
    private void recording() {
        try {
            checkRecordingState();
            continuousCallback();
        } catch (ErrStateException e) {
            handleFailedState();
        }
    }

    /**
     * 持续返回录音音量
     */
    private void continuousCallback() {
        if (mRecordingCallback != null && isListenering) {
            // A JSONException is logged, and the partly filled object is still sent as a running
            // result.
            JSONObject vInfo = new JSONObject();
            try {
                vInfo.put(PARAM_VOLUME, mAudioManager.getVoiceLevel(100));
                vInfo.put(PARAM_VOICE_POSITION, mAudioManager.getCurrentPosition());
            } catch (JSONException e) {
                HydraLog.e(e);
            }
            mRecordingCallback.callback(4,
                    JsResult.OK, vInfo.toString(), JsResult.STATUS_RUNNING);
            // Rescheduling after the report keeps one poll in flight at a time, about 500 ms
            // apart.
            delayProcess();
        }
    }

    /**
     * 检查录音状态
     *
     * @throws ErrStateException
     */
    private void checkRecordingState() throws ErrStateException {
        int state = mAudioManager.getCurrentState();

        // Any state other than 1 ends polling through handleFailedState.
        if (state != 1) {
            throw new ErrStateException("ErrorState:" + state);
        }
    }


    @Override
    public void stopListenering() {
        // Before startListenering there is no handler to clear. releaseCallback handles that case
        // by dropping the callback directly.
        if (mWorkerThreadHandler != null) {
            isListenering = false;
            mWorkerThreadHandler.removeCallbacksAndMessages(null);
        }
        releaseCallback();
    }

    /**
     * 销毁回调方法指针
     */
    private void releaseCallback() {
        // 监听尚未开始时没有工作线程，直接销毁
        if (mWorkerThreadHandler == null) {
            mRecordingCallback = null;
            return;
        }
        // 在工作线程中销毁回调
        mWorkerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // If handleFailedState has already cleared the callback, this sends no second
                // finishing result.
                if (mRecordingCallback != null) {
                    mRecordingCallback.callback(4,
                            JsResult.OK, new JSONObject().toString(),
                            JsResult.STATUS_FINISH);
                    mRecordingCallback = null;
                }
            }
        });
    }

    @Override
    public void setErrorCode(int error) {
        // Takes effect only if it is set before the next failed state check.
        mError = error;
    }

    /**
     * 处理监听错误
     */
    private void handleFailedState() {
        if (mRecordingCallback != null) {
            // Code 0 answers the closing result, any other code the error. This runs on the worker
            // thread; the line below clears the callback for every code, so polling stops.
            switch (mError) {
                case 0:
                    mRecordingCallback.callback(4, JsResult.OK, new JSONObject().toString(), JsResult.STATUS_FINISH);
                    break;
                default:
                    mRecordingCallback.callback(4, JsResult.ERROR_UNDEF, "record error", JsResult.STATUS_FINISH);
                    break;
            }
            mRecordingCallback = null;
        }
    }
}
