/*
 * Holds the default voice directory and registers the message resources for the audio error codes
 * with ErrorMessage once per process. The directory path is computed from external storage when
 * the class is first loaded.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import android.os.Environment;

import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

/**
 * 音频插件的常量与错误码
 */
public class SysCode {

    /**
     * 录音文件默认目录
     */
    public static final String DEFAULT_VOICE_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/hydra/voice/";

    /**
     * Read and written only inside the class-locked bindErrorMessage; it is set after all adds
     * finish, so if an add throws, a later call runs every add again.
     */
    private static boolean sBound = false;

    /**
     * 注册音频错误码的提示信息，重复调用只注册一次
     */
    public static synchronized void bindErrorMessage() {
        if (sBound) {
            return;
        }
        ErrorMessage.add(70003, R.string.audio_record_busy);
        ErrorMessage.add(70004, R.string.audio_mic_busy);
        ErrorMessage.add(70005, R.string.audio_listen_record_state);
        ErrorMessage.add(70006, R.string.audio_listen_record_repeat);
        ErrorMessage.add(70007, R.string.audio_record_stopping);
        ErrorMessage.add(70008, R.string.audio_stop_record_state);
        ErrorMessage.add(70009, R.string.audio_file_invalid);
        ErrorMessage.add(70010, R.string.audio_recording_cannot_play);
        ErrorMessage.add(70011, R.string.audio_play_busy);
        ErrorMessage.add(70012, R.string.audio_listen_play_repeat);
        ErrorMessage.add(70013, R.string.audio_listen_play_state);
        ErrorMessage.add(70014, R.string.audio_play_stopping);
        ErrorMessage.add(70015, R.string.audio_stop_play_state);
        ErrorMessage.add(70032, R.string.audio_playing_cannot_record);
        // Setting the flag last means repeated calls return at once only after a complete
        // registration.
        sBound = true;
    }
}
