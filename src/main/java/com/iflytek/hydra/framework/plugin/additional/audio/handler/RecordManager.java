/*
 * Wraps the AACAudioManager obtained for SysCode.DEFAULT_VOICE_DIR behind a lazily created
 * singleton, in the same way as PlayerManager. Its static mCurrentState holds either a recorder
 * state or one of the internal values 1000, 2000 and 3000. startRecord, listenRecording and
 * stopRecord check and set that state under the class lock and answer a rejected call at once
 * through the caller's AudioCallback. The recorder's state listener later completes a pending
 * start or stop through handleSuccess and sends errors to handleFailed. Groups 3, 4 and 5 answer
 * start, listen and stop, and a finished stop returns the recorded file path.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.handler;

import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioHandler;
import com.iflytek.hydra.framework.plugin.additional.audio.SysCode;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.RecordListener;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.aacRecorder.AACAudioManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordManager implements IAudioHandler {
    private static final String TAG = RecordManager.class.getSimpleName();

    private static final String PARAM_FILE_PATH = "filePath";

    // 内部开始录制状态
    private static final int PREPARE_START_RECORD = 1000;
    // 内部停止录制状态
    private static final int PREPARE_STOP_RECORD = 2000;
    // 内部监听录制状态
    public static final int LISTEN_RECORDING = 3000;
    // 以上为内部状态

    private static Integer mCurrentState = 0;

    private static RecordManager sInstance = null;

    private AudioCallback mStartRecordCallback;
    private AudioCallback mRecordDoneCallback;

        private AACAudioManager mAudioManager;

    private RecordListener mRecordListener;

    private OnStateChangedListener mStateChangeListener = new OnStateChangedListener() {
        @Override
        public void onStateChanged(int fromState, int toState) {
            UnicLog.i(TAG, "onStateChange: FromState:" + fromState + "&ToState:" + toState);

            // The state is replaced before handleSuccess runs, so code that reads getState inside
            // it already sees the recorder's new state; the old value decides whether a pending
            // operation is answered.
            int oldState = mCurrentState;
            mCurrentState = toState;
            switch (oldState) {
                case PREPARE_START_RECORD:
                    // 录制成功
                case PREPARE_STOP_RECORD:
                    handleSuccess(fromState, toState);
                    break;
            }
        }

        @Override
        public void onError(int fromState, int error) {
            UnicLog.i(TAG, "onError: FromState:" + fromState + "&Error:" + error);
            // Failures are forwarded while a start is pending, in state 1 or during
            // LISTEN_RECORDING. The state then returns to 0.
            switch (mCurrentState) {
                case PREPARE_START_RECORD:
                    // 录制失败
                case 1:
                case LISTEN_RECORDING:
                    handleFailed(fromState, error);
                    break;
            }
            mCurrentState = 0;
        }
    };

    private RecordManager() {
        mAudioManager = AACAudioManager.getInstance(SysCode.DEFAULT_VOICE_DIR);
        mAudioManager.setOnStateChangedListener(mStateChangeListener);
    }

    public static RecordManager getInstance() {
        if (sInstance == null) {
            sInstance = new RecordManager();
        }
        return sInstance;
    }

    @Override
    public int getState() {
        return mCurrentState;
    }

    public void startRecord(AudioCallback callbackContext) {
        synchronized (RecordManager.class) {
            // Any nonzero state, including the pending and listening values, rejects a new start
            // with 70003.
            if (mCurrentState != 0) {
                // 正在录制
                UnicLog.i(TAG, "START_RECORD_ERR_STATE:" + mCurrentState);
                callbackContext.callback(3, 70003, null, JsResult.STATUS_FINISH);
                return;
            }
            mCurrentState = PREPARE_START_RECORD;
        }

        // Stored before prepareAudio so that the later state change or error can answer this
        // caller.
        mStartRecordCallback = callbackContext;
        mAudioManager.prepareAudio();
    }

    public void listenRecording(AudioCallback callbackContext) {
        synchronized (RecordManager.class) {
            // Listening needs recorder state 1; a repeat request while listened gets 70006, and
            // any other state gets 70005.
            if (mCurrentState != 1) {
                UnicLog.i(TAG, "LISTEN_RECORD_ERR_STATE:" + mCurrentState);
                int errCode = (mCurrentState == LISTEN_RECORDING)
                        ? 70006 : 70005;
                callbackContext.callback(4, errCode, null, JsResult.STATUS_FINISH);
                return;
            }

            mCurrentState = LISTEN_RECORDING;
        }
        // A new RecordListener replaces the previous one; stopRecord, passiveStopRecord and
        // handleFailed use this field.
        mRecordListener = new RecordListener(callbackContext, mAudioManager);
        mRecordListener.startListenering();
    }

    public void stopRecord(AudioCallback callbackContext) {
        synchronized (RecordManager.class) {
            // Stopping is allowed in state 1 or while listened; a second stop made while one is
            // pending finds 2000 and gets 70007, and other states get 70008.
            if (mCurrentState != 1 && mCurrentState != LISTEN_RECORDING) {
                UnicLog.i(TAG, "STOP_RECORD_ERR_STATE:" + mCurrentState);
                int errCode = (mCurrentState == PREPARE_STOP_RECORD)
                        ? 70007 : 70008;
                callbackContext.callback(5, errCode, null, JsResult.STATUS_FINISH);
                return;
            }
            mCurrentState = PREPARE_STOP_RECORD;
        }

        if (mRecordListener != null) {
            mRecordListener.stopListenering();
        }
        mRecordDoneCallback = callbackContext;
        // Completion arrives through onStateChanged: only a move to state 0 answers
        // mRecordDoneCallback in handleSuccess.
        mAudioManager.release();
    }

    /**
     * 被动停止录制
     */
    public void passiveStopRecord() {
        // Checks no state and stores no callback, so when it is called during LISTEN_RECORDING the
        // resulting state change only replaces mCurrentState and answers nobody.
        if (mRecordListener != null) {
            mRecordListener.stopListenering();
        }
        mAudioManager.release();
    }

    @Override
    public void handleSuccess(int fromState, int toState) {
        UnicLog.i(TAG, "RecordSuccess: FromState:" + fromState + "&ToState:" + toState);
        // A move to state 0 answers a pending stop with {"filePath": path}, where the path comes
        // from the recorder; a move to state 1 answers a pending start with {}. Both callbacks are
        // cleared so that a later change cannot answer them twice.
        switch (toState) {
            case 0:
                if (mRecordDoneCallback != null) {
                    JSONObject dataJson = new JSONObject();
                    try {
                        dataJson.put(PARAM_FILE_PATH, mAudioManager.getCurrentFilePath());
                    } catch (JSONException e) {
                    }
                    mRecordDoneCallback.callback(5, JsResult.OK, dataJson.toString(), JsResult.STATUS_FINISH);
                    mRecordDoneCallback = null;
                }
                break;
            case 1:
                mStartRecordCallback.callback(3, JsResult.OK, new JSONObject().toString(), JsResult.STATUS_FINISH);
                mStartRecordCallback = null;
                break;
        }
    }

    @Override
    public void handleFailed(int fromState, int error) {
        UnicLog.i(TAG, "Record fail, fromState:" + fromState + ", errorCode:" + error);
        // Errors from state 0 fail the pending start with a code chosen by the recorder's error
        // number, so error 4 becomes NO_RECORD_PERMISSION, and then clear its callback; errors
        // from state 1 go to the listener instead.
        switch (fromState) {
            case 0:
                switch (error) {
                    case 1:
                        // saveDir不存在
                        mStartRecordCallback.callback(3, JsResult.IO_ERROR, null, JsResult.STATUS_FINISH);
                        break;
                    case 2:
                        // 麦克风占用
                        mStartRecordCallback.callback(3, 70004, null, JsResult.STATUS_FINISH);
                        break;
                    case 3:
                        // 文件创建失败
                        mStartRecordCallback.callback(3, 70003, null, JsResult.STATUS_FINISH);
                        break;
                    case 4:
                        // 权限不足
                        mStartRecordCallback.callback(3, JsResult.NO_RECORD_PERMISSION, null, JsResult.STATUS_FINISH);
                        break;
                    default:
                        mStartRecordCallback.callback(3, JsResult.ERROR_UNDEF, "record error", JsResult.STATUS_FINISH);
                        break;
                }
                mStartRecordCallback = null;
                break;
            case 1:
                if (mRecordListener != null) {
                    mRecordListener.setErrorCode(error);
                }
                break;
            default:
                break;
        }
    }
}
