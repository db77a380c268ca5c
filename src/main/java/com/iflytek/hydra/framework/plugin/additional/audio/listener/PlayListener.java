/*
 * Polls an AudioPlayer on a background looper and reports the playback position to an
 * AudioCallback until the player leaves state 2 or listening is stopped. startListenering creates
 * one HandlerThread looper on first use, which every PlayListener instance then shares. It binds a
 * Handler to that looper and posts the first poll at once. Each poll checks the state, sends a
 * running result with the position and reschedules itself 500 ms later. A failed check makes
 * handleFailedState send one finishing result, chosen by the code from setErrorCode, and clear the
 * callback. stopListenering drops queued polls and sends its finishing result from the caller's
 * thread.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.listener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.ErrStateException;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放状态监听器
 *
 */
public class PlayListener implements IAudioListener {

    private final static String TAG = PlayListener.class.getSimpleName();

    private AudioCallback mPlayingCallback; // 跟踪播放状态的回调
    /**
     * Static and created once under the class lock, so later listeners reuse the same worker
     * thread.
     */
    private static Looper sLooper = null; // 音频管理子线程
    private Handler mWorkerThreadHandler = null;// 音频管理handler
    /**
     * Guards rescheduling: delayProcess posts only while this is true, and continuousCallback
     * reports only while it is true.
     */
    private boolean isListenering = false; // 是否监听中
    private AudioPlayer mPlayer = null;
    private static final String PARAM_VOICE_POSITION = "currentPosition";
    /**
     * Read by handleFailedState: 0 sends the final position, and any other value sends the error
     * result. It starts at 0.
     */
    private int mError = 0; // 错误码

    public PlayListener(AudioCallback callbackContext, AudioPlayer player) {
        super();
        mPlayingCallback = callbackContext;
        mPlayer = player;
        isListenering = false;
    }

    @Override
    public void startListenering() {
        // The class-level lock lets two listeners that start at the same moment create only one
        // HandlerThread. getLooper waits until the started thread has prepared its looper.
        synchronized (PlayListener.class) {
            if (sLooper == null) {
                HandlerThread routingThread = new HandlerThread("PlayListener");
                routingThread.start();
                sLooper = routingThread.getLooper();
            }
        }

        // Each instance gets its own Handler on the shared looper, so
        // removeCallbacksAndMessages(null) in stopListenering clears only this listener's polls.
        mWorkerThreadHandler = new Handler(sLooper);
        isListenering = true;

        // The first poll runs as soon as the looper reaches it. Later polls use the 500 ms delay
        // of the no-argument overload.
        delayProcess(0);
    }

    /**
     * Queues one listenering call after interval milliseconds, and does nothing once isListenering
     * is false.
     */
    private void delayProcess(final long interval) {
        if (isListenering) {
            mWorkerThreadHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listenering();
                }
            }, interval);
        }
    }

    private void delayProcess() {
        delayProcess(500l);
    }

    /**
     * 检查状态
     *
     * @throws ErrStateException
     */
    private void checkPlayingState() throws ErrStateException {
        // Any state other than 2 raises ErrStateException, which listenering turns into a single
        // finishing callback.
        int state = mPlayer.getCurrentState();

        if (state != 2) {
            throw new ErrStateException("ErrorState:" + state);
        }
    }

    @Override
    public void stopListenering() {
        // A stop before startListenering has no handler to clear. releaseCallback still runs, so
        // the callback still gets its finish result.
        if (mWorkerThreadHandler != null) {
            isListenering = false;
            mWorkerThreadHandler.removeCallbacksAndMessages(null);
        }
        releaseCallback();
    }

    /**
     * 持续返回播放进度
     *
     */
    private void continuousCallback() {
        // Read once: stopListenering may clear the field from the caller's thread meanwhile.
        AudioCallback callback = mPlayingCallback;
        if (callback != null && isListenering) {
            JSONObject vInfo = new JSONObject();
            try {
                // If put fails, the object stays empty and the running result is still sent.
                vInfo.put(PARAM_VOICE_POSITION, mPlayer.getCurrentPosition());
            } catch (JSONException ignored) {
            }
            callback.callback(1,
                    JsResult.OK, vInfo.toString(), JsResult.STATUS_RUNNING);
            // The next poll is scheduled only after the report, so polls never overlap and the 500
            // ms counts from the end of this one.
            delayProcess();
        }
    }

    /**
     * 持续监听状态
     */
    private void listenering() {
        // A failed state check skips the progress report and stops rescheduling, because only
        // continuousCallback posts the next poll.
        try {
            checkPlayingState();
            continuousCallback();
        } catch (ErrStateException e) {
            handleFailedState();
        }
    }

    /**
     * 销毁回调方法指针
     */
    private void releaseCallback() {
        // This runs on the caller's thread, not on the worker thread that reads mPlayingCallback
        // (into a local, once per poll).
        if (mPlayingCallback != null) {
            mPlayingCallback.callback(1,
                    JsResult.OK, new JSONObject().toString(),
                    JsResult.STATUS_FINISH);
            // A poll that reads the field after this sees null and sends nothing more.
            mPlayingCallback = null;
        }
    }

    /**
     * 处理监听错误
     */
    private void handleFailedState() {
        AudioCallback callback = mPlayingCallback;
        if (callback != null) {
            // Code 0 (playback ended) answers the final position; any other code answers the
            // error. The callback is cleared below for every code, so polling ends.
            switch (mError) {
                case 0:
                    JSONObject vInfo = new JSONObject();
                    try {
                        vInfo.put(PARAM_VOICE_POSITION,
                                mPlayer.getCurrentPosition());
                    } catch (JSONException ignored) {
                    }
                    callback.callback(1, JsResult.OK, vInfo.toString(), JsResult.STATUS_FINISH);
                    break;
                default:
                    callback.callback(1, JsResult.ERROR_UNDEF, "play error", JsResult.STATUS_FINISH);
                    break;
            }
            mPlayingCallback = null;
        }
    }

    @Override
    public void setErrorCode(int error) {
        // Only the value present when the next state check fails matters, since handleFailedState
        // reads it then.
        mError = error;
    }
}
