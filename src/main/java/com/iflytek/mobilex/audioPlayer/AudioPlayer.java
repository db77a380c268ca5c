/*
 * Plays one local audio file at a time through MediaPlayer, switching between idle and playing and
 * reporting each change or error synchronously to an OnStateChangedListener. startPlayback checks
 * the file, then prepares and starts a player. Completion and playback errors both release the
 * player, and stopPlayback does the same on demand. State-changing paths, including the
 * MediaPlayer callbacks, synchronize on the instance.
 */
package com.iflytek.mobilex.audioPlayer;

import android.media.MediaPlayer;

import com.iflytek.mobilex.OnStateChangedListener;

import java.io.File;
import java.io.IOException;

/**
 * 基于 MediaPlayer 的音频播放器。状态：0 空闲，2 播放中；
 * 错误号：1 不存在有效音频源，2 文件不存在或为空，3 播放出错。
 */
public class AudioPlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 2;

    public static final int ERROR_NO_SOURCE = 1;
    public static final int ERROR_FILE = 2;
    public static final int ERROR_PLAY = 3;

    private MediaPlayer mPlayer;
    private int mState = STATE_IDLE;
    private OnStateChangedListener mListener;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int getCurrentState() {
        return mState;
    }

    /**
     * 播放本地文件，结果通过监听器返回
     */
    public synchronized void startPlayback(String filePath) {
        // Calls made while playing are ignored without notifying the listener.
        if (mState != STATE_IDLE) {
            return;
        }
        File file = filePath == null ? null : new File(filePath);
        // A null path, a missing path, a directory or a zero-length file all report error 2 before
        // any player is created.
        if (file == null || !file.isFile() || file.length() == 0) {
            notifyError(ERROR_FILE);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            // prepare is synchronous and blocks the calling thread; any failure here releases the
            // player and reports error 1.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            notifyError(ERROR_NO_SOURCE);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // stopPlayback takes the instance lock, so completion cannot interleave with a
                // concurrent start or stop.
                stopPlayback();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                synchronized (AudioPlayer.this) {
                    releasePlayer();
                    notifyError(ERROR_PLAY);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.start();
        } catch (RuntimeException e) {
            player.release();
            notifyError(ERROR_PLAY);
            return;
        }
        // mPlayer is assigned only after start succeeds, so after a failed start getDuration and
        // getCurrentPosition return 0.
        mPlayer = player;
        changeState(STATE_PLAYING);
    }

    /**
     * 停止播放，空闲时不做任何事
     */
    public synchronized void stopPlayback() {
        if (mState != STATE_PLAYING) {
            return;
        }
        releasePlayer();
        changeState(STATE_IDLE);
    }

    /**
     * 时长（毫秒），未播放时为 0
     */
    public synchronized int getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    /**
     * 当前播放位置（毫秒），未播放时为 0
     */
    public synchronized int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states; the exception is
                // ignored so that release still runs.
                mPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void changeState(int toState) {
        int fromState = mState;
        mState = toState;
        if (mListener != null) {
            mListener.onStateChanged(fromState, toState);
        }
    }

    private void notifyError(int error) {
        int fromState = mState;
        mState = STATE_IDLE;
        if (mListener != null) {
            mListener.onError(fromState, error);
        }
    }
}
