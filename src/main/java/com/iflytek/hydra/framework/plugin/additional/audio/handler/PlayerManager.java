/*
 * Wraps one AudioPlayer behind a lazily created singleton and tracks playback in the static
 * mCurrentState. That field holds either a state reported by the player or one of the internal
 * values 4000, 5000 and 6000. startPlay, listenPlaying and stopPlay check and update it under the
 * class lock, answer a call made in the wrong state through the caller's AudioCallback, and
 * otherwise start the player operation outside the lock. The player's listener completes the
 * operation through handleSuccess or handleFailed, with groups 0, 1 and 2 for start, listen and
 * stop.
 */
package com.iflytek.hydra.framework.plugin.additional.audio.handler;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioCallback;
import com.iflytek.hydra.framework.plugin.additional.audio.IAudioHandler;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.PlayListener;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.audioPlayer.AudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerManager implements IAudioHandler {
    private static final String TAG = PlayerManager.class.getSimpleName();

    private static final String PARAM_DURATION = "duration";

    // 内部开始播放状态
    private static final int PREPARE_START_PLAY = 4000;
    // 内部停止播放状态
    private static final int PREPARE_STOP_PLAY = 5000;
    // 监听播放状态
    public static final int LISTEN_PLAYING = 6000;
    // 以上为内部状态

    private static Integer mCurrentState = 0;

    private static PlayerManager sInstance = null;

    private AudioCallback mStartPlayCallback;
    private AudioCallback mPlayDoneCallback;

        private AudioPlayer mAudioPlayer;

    private PlayListener mPlayListener;

    private OnStateChangedListener mStateChangeListener = new OnStateChangedListener() {
        @Override
        public void onStateChanged(int fromState, int toState) {
            UnicLog.i(TAG, "onStateChange: FromState:" + fromState + "&ToState:" + toState);
            // Only a pending start or stop is answered here. A change seen in any other state just
            // replaces mCurrentState, so a listened playback that changes state this way leaves
            // LISTEN_PLAYING without a callback from this class.
            switch (mCurrentState) {
                case PREPARE_START_PLAY:
                    // 播放成功
                case PREPARE_STOP_PLAY:
                    handleSuccess(fromState, toState);
                    break;
            }

            // Updated after handleSuccess, so during that call getState still returns the pending
            // value.
            mCurrentState = toState;
        }

        @Override
        public void onError(int fromState, int error) {
            UnicLog.i(TAG, "onError: FromState:" + fromState + "&Error:" + error);
            // Failures are forwarded while a start is pending, in state 2 or while listened.
            // After any error the state returns to 0.
            switch (mCurrentState) {
                case PREPARE_START_PLAY:
                    // 播放失败
                case 2:
                case LISTEN_PLAYING:
                    handleFailed(fromState, error);
                    break;
            }

            mCurrentState = 0;
        }
    };

    private PlayerManager() {
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.setOnStateChangedListener(mStateChangeListener);
    }

    public static PlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerManager();
        }
        return sInstance;
    }

    @Override
    public int getState() {
        return mCurrentState;
    }

    public void stopPlay(AudioCallback callbackContext) {
        synchronized (PlayerManager.class) {
            // Stopping is allowed only in player state 2 or while listened. Example: a second stop
            // made while the first is still pending finds 5000 and gets 70014; any other state
            // gets 70015.
            if (mCurrentState != 2 && mCurrentState != LISTEN_PLAYING) {
                UnicLog.i(TAG, "STOP_PLAY_ERR_STATE:" + mCurrentState);
                int errCode = (mCurrentState == PREPARE_STOP_PLAY)
                        ? 70014 : 70015;
                callbackContext.callback(2, errCode, null, JsResult.STATUS_FINISH);
                return;
            }
            // Setting the pending value inside the lock makes a concurrent second stop fail the
            // check above.
            mCurrentState = PREPARE_STOP_PLAY;
        }

        if (mPlayListener != null) {
            mPlayListener.stopListenering();
        }
        // Stored before stopPlayback so that the completion, which comes through onStateChanged,
        // finds it even if the player reports at once.
        mPlayDoneCallback = callbackContext;
        mAudioPlayer.stopPlayback();
    }

    /**
     * 被动终止播放
     */
    public void passiveStopPlay() {
        // Unlike stopPlay, it checks no state and stores no callback; with mCurrentState at
        // LISTEN_PLAYING, the resulting state change is not answered and only replaces the state.
        if (mPlayListener != null) {
            mPlayListener.stopListenering();
        }
        mAudioPlayer.stopPlayback();
    }

    public void listenPlaying(AudioCallback callbackContext) {
        synchronized (PlayerManager.class) {
            // Listening needs player state 2; a repeat request while already listened gets 70012,
            // and any other state gets 70013.
            if (mCurrentState != 2) {
                UnicLog.i(TAG, "LISTEN_PLAY_ERR_STATE:" + mCurrentState);
                int errCode = (mCurrentState == LISTEN_PLAYING)
                        ? 70012 : 70013;
                callbackContext.callback(1, errCode, null, JsResult.STATUS_FINISH);
                return;
            }
            mCurrentState = LISTEN_PLAYING;
        }

        // A new PlayListener replaces any previous one and is the one that stopPlay,
        // passiveStopPlay and handleFailed talk to.
        mPlayListener = new PlayListener(callbackContext, mAudioPlayer);
        mPlayListener.startListenering();
    }

    public void startPlay(AudioCallback callbackContext, String filePath) {
        synchronized (PlayerManager.class) {
            if (mCurrentState != 0) {
                UnicLog.i(TAG, "START_PLAY_ERR_STATE:" + mCurrentState);
                // State 1 gets 70010, and state 2 or LISTEN_PLAYING gets 70011; a pending start or
                // stop falls to default and returns with no callback at all.
                switch (mCurrentState) {
                    case 1:
                        callbackContext.callback(0, 70010, null, JsResult.STATUS_FINISH);
                        break;
                    case 2:
                        callbackContext.callback(0, 70011, null, JsResult.STATUS_FINISH);
                        break;
                    case LISTEN_PLAYING:
                        callbackContext.callback(0, 70011, null, JsResult.STATUS_FINISH);
                        break;
                    default:
                        break;
                }
                return;
            }

            mCurrentState = PREPARE_START_PLAY;
        }

        mStartPlayCallback = callbackContext;
        mAudioPlayer.startPlayback(filePath);
    }

    @Override
    public void handleSuccess(int fromState, int toState) {
        UnicLog.i(TAG, "PlaySuccess: FromState:" + fromState + "&ToState:" + toState);
        // Reaching state 0 completes a stop. Reaching state 2 completes a start with the player's
        // duration, so 4200 becomes {"duration":4200}. Other target states are ignored.
        switch (toState) {
            case 0:
                if (mPlayDoneCallback != null) {
                    mPlayDoneCallback.callback(2, JsResult.OK, new JSONObject().toString(), JsResult.STATUS_FINISH);
                }
                break;
            case 2:
                int duration = mAudioPlayer.getDuration();
                JSONObject json = new JSONObject();
                try {
                    json.put(PARAM_DURATION, duration);
                } catch (JSONException e) {
                    HydraLog.e(e);
                }
                mStartPlayCallback.callback(0, JsResult.OK, json.toString(), JsResult.STATUS_FINISH);
                break;
        }
    }

    @Override
    public void handleFailed(int fromState, int error) {
        UnicLog.i(TAG, "Play Fail, fromState:" + fromState + ", errorCode:" + error);
        // Errors from state 0 fail the pending start and clear its callback; errors from state 2
        // go to the listener, if there is one, and no message is answered.
        switch (fromState) {
            case 0:
                switch (error) {
                    case 1:
                        // 不存在有效音频源
                        mStartPlayCallback.callback(0, JsResult.IO_ERROR, null, JsResult.STATUS_FINISH);
                        break;
                    case 2:
                        // 文件错误/文件不存在/文件数据无效（0字节）
                        mStartPlayCallback.callback(0, 70009, null, JsResult.STATUS_FINISH);
                        break;
                    default:
                        mStartPlayCallback.callback(0, JsResult.ERROR_UNDEF, "play error", JsResult.STATUS_FINISH);
                        break;
                }
                mStartPlayCallback = null;
                break;
            case 2:
                if (mPlayListener != null) {
                    mPlayListener.setErrorCode(error);
                }
                break;
            default:
                break;
        }
    }
}
