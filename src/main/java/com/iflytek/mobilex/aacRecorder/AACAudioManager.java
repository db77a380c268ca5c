/*
 * Singleton wrapper around MediaRecorder that records microphone audio into a new, randomly named
 * .aac file in a fixed directory. prepareAudio moves the state from idle to recording and release
 * moves it back. Every outcome, failures included, is reported synchronously to the
 * OnStateChangedListener on the calling thread. getVoiceLevel and getCurrentPosition read the live
 * recorder and return 0 when none is held.
 */
package com.iflytek.mobilex.aacRecorder;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 基于 MediaRecorder 的 AAC 录音管理（单例）。状态：0 空闲，1 录音中；
 * 开始录音的错误号：1 保存目录不可用，2 麦克风被占用，3 文件创建失败，4 没有录音权限。
 */
public class AACAudioManager {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;

    public static final int ERROR_DIR = 1;
    public static final int ERROR_MIC_BUSY = 2;
    public static final int ERROR_CREATE_FILE = 3;
    public static final int ERROR_PERMISSION = 4;

    private static AACAudioManager sInstance;

    private final String mSaveDir;
    private MediaRecorder mRecorder;
    private int mState = STATE_IDLE;
    private String mCurrentFilePath;
    private long mStartTime;
    private OnStateChangedListener mListener;

    private AACAudioManager(String saveDir) {
        mSaveDir = saveDir;
    }

    /**
     * 首次调用时以 saveDir 创建，之后返回同一实例
     */
    public static synchronized AACAudioManager getInstance(String saveDir) {
        // Later calls ignore saveDir, so passing a different directory after the first call has no
        // effect.
        if (sInstance == null) {
            sInstance = new AACAudioManager(saveDir);
        }
        return sInstance;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int getCurrentState() {
        return mState;
    }

    /**
     * 最近一次录音的文件路径
     */
    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    /**
     * 在保存目录新建 .aac 文件并开始录音，结果通过监听器返回
     */
    public synchronized void prepareAudio() {
        // A call made while recording is ignored and the listener is not notified.
        if (mState != STATE_IDLE) {
            return;
        }
        if (!FileUtils.makeDirs(mSaveDir)) {
            notifyError(ERROR_DIR);
            return;
        }
        File file = new File(mSaveDir, UUID.randomUUID().toString() + ".aac");
        try {
            // createNewFile returns false if the file already exists, and that also reports error
            // 3.
            if (!file.createNewFile()) {
                notifyError(ERROR_CREATE_FILE);
                return;
            }
        } catch (IOException e) {
            notifyError(ERROR_CREATE_FILE);
            return;
        }
        MediaRecorder recorder = new MediaRecorder();
        // error records which step threw: a failure in setAudioSource reports 4, one in the
        // format, encoder, output-file or prepare steps reports 3, and one in start reports 2.
        int error = ERROR_PERMISSION;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            error = ERROR_CREATE_FILE;
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            error = ERROR_MIC_BUSY;
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // After a failure the recorder is released and the empty file is deleted, and
            // mRecorder keeps its previous value.
            recorder.release();
            file.delete();
            notifyError(error);
            return;
        }
        mRecorder = recorder;
        mCurrentFilePath = file.getAbsolutePath();
        mStartTime = SystemClock.elapsedRealtime();
        changeState(STATE_RECORDING);
    }

    /**
     * 结束录音并释放录音机，空闲时不做任何事
     */
    public synchronized void release() {
        if (mState != STATE_RECORDING) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException ignored) {
            // 录音过短时 stop 失败，文件无有效数据
        }
        // release runs even when stop failed. Clearing mRecorder makes getVoiceLevel and
        // getCurrentPosition return 0, while mCurrentFilePath still names the finished file.
        mRecorder.release();
        mRecorder = null;
        changeState(STATE_IDLE);
    }

    /**
     * 当前音量，1 到 maxLevel；未录音时为 0
     */
    public synchronized int getVoiceLevel(int maxLevel) {
        if (mRecorder == null) {
            return 0;
        }
        try {
            // getMaxAmplitude returns the peak since its last call, at most 32767. For example,
            // maxLevel 7 and amplitude 16384 give 7*16384/32768+1 = 4, and amplitude 0 gives 1.
            return Math.min(maxLevel, maxLevel * mRecorder.getMaxAmplitude() / 32768 + 1);
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * 已录制时长（毫秒），未录音时为 0
     */
    public synchronized long getCurrentPosition() {
        return mRecorder == null ? 0 : SystemClock.elapsedRealtime() - mStartTime;
    }

    private void changeState(int toState) {
        int fromState = mState;
        // The state is set before the listener runs, so a listener that calls getCurrentState sees
        // the new state.
        mState = toState;
        if (mListener != null) {
            mListener.onStateChanged(fromState, toState);
        }
    }

    private void notifyError(int error) {
        int fromState = mState;
        // fromState is the state before the error; the state always falls back to idle.
        mState = STATE_IDLE;
        if (mListener != null) {
            mListener.onError(fromState, error);
        }
    }
}
