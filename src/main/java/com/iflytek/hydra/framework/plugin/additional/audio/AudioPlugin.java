/*
 * Exposes audio recording and playback to JavaScript messages and hands the work to the shared
 * RecordManager and PlayerManager singletons, passing itself as their AudioCallback. Each of the
 * six entry points stores its JsMessage in its own field before delegating. The managers later
 * answer through callback with a group number from 0 to 5, which picks the stored message that
 * receives the result. Recording and playback exclude each other, because each start first checks
 * the other manager's state, and a page change stops any playback or recording that is being
 * listened to.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.PlayerManager;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.RecordManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends HydraPlugin implements AudioCallback {

    static {
        SysCode.bindErrorMessage();
    }

    private static final String PARAM_FILE_PATH = "filePath";

    private static final int RECORD_PERMS_REQUEST_CODE = 201;

    private JsMessage mRecordJsMessage;
    private JsMessage mRecordListenJsMessage;
    private JsMessage mRecordStopJsMessage;

    private JsMessage mPlayJsMessage;
    private JsMessage mPlayListenJsMessage;
    private JsMessage mPlayStopJsMessage;

    public AudioPlugin(HydraEngine hydraEngine) {
        super(hydraEngine);
    }

    public void startRecord(JsMessage jsMessage) {
        // Stored before any check so that the permission result, which arrives later, can still
        // report a denial to this message.
        mRecordJsMessage = jsMessage;
        // Any player state other than 0 blocks recording, and the player's internal values such as
        // LISTEN_PLAYING are nonzero too.
        if (PlayerManager.getInstance().getState() != 0) {
            // 正在播放，无法录制
            sendError(jsMessage, 70032);
        } else if (requestRecordPermissionIfNeed()) {
            // Nothing more happens here; recording resumes, or the denial is reported, in
            // onRequestPermissionsResult.
            HydraLog.d("Need to request record permission");
        } else {
            // 录制
            RecordManager.getInstance().startRecord(this);
        }
    }

    /**
     * 判断是否需要请求录制权限。
     * 如果权限已经授予，则返回 false；
     * 如果还未授予，则执行授权请求，并返回 true。
     *
     * @return 是否发起了权限请求
     */
    private boolean requestRecordPermissionIfNeed() {
        boolean needToRequest = false;
        int permResult = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            // 请求录制权限
            needToRequest = true;
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
        }
        return needToRequest;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HydraLog.d("onRequestPermissionResult: " + requestCode + " " + RECORD_PERMS_REQUEST_CODE);
        switch (requestCode) {
            case RECORD_PERMS_REQUEST_CODE:
                // An empty result array is treated like a denial, and only the first entry is
                // checked because a single permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限获取成功
                    RecordManager.getInstance().startRecord(this);
                } else {
                    // 权限获取失败
                    sendError(mRecordJsMessage, JsResult.NO_RECORD_PERMISSION);
                }
                break;
        }
    }

    public void recordListener(JsMessage jsMessage) {
        mRecordListenJsMessage = jsMessage;
        RecordManager.getInstance().listenRecording(this);
    }

    public void stopRecord(JsMessage jsMessage) {
        mRecordStopJsMessage = jsMessage;
        RecordManager.getInstance().stopRecord(this);
    }

    public void startPlay(JsMessage jsMessage) {
        mPlayJsMessage = jsMessage;
        JSONObject option = jsMessage.parameters;

        // Any recorder state other than 0, including its pending and listening values, blocks
        // playback.
        if (RecordManager.getInstance().getState() != 0) {
            // 正在录制，无法播放
            sendError(jsMessage, 70010);
        } else if (option.isNull(PARAM_FILE_PATH)) {
            // 路径不能为空
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_FILE_PATH);
        } else {
            // filePath stays null if getString throws, so the empty check below reports that case
            // as a missing argument too; an empty string is rejected the same way.
            String filePath = null;
            try {
                filePath = option.getString(PARAM_FILE_PATH);
            } catch (JSONException e) {
            }
            if (TextUtils.isEmpty(filePath)) {
                // 路径不能为空
                sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_FILE_PATH);
            } else {
                // 播放
                PlayerManager.getInstance().startPlay(this, filePath);
            }
        }
    }

    public void playListener(JsMessage jsMessage) {
        mPlayListenJsMessage = jsMessage;
        PlayerManager.getInstance().listenPlaying(this);
    }

    public void stopPlay(JsMessage jsMessage) {
        mPlayStopJsMessage = jsMessage;
        PlayerManager.getInstance().stopPlay(this);
    }

    private void destroyAudio() {
        // Only the listened states are stopped here; passive stops register no completion
        // callback, so no JS message is answered for them.
        if (PlayerManager.getInstance().getState() == PlayerManager.LISTEN_PLAYING) {
            PlayerManager.getInstance().passiveStopPlay();
        }
        if (RecordManager.getInstance().getState() == RecordManager.LISTEN_RECORDING) {
            RecordManager.getInstance().passiveStopRecord();
        }
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        destroyAudio();
    }

    @Override
    public void callback(int group, int code, String msg, int status) {
        // Group numbers match the managers' calls: 0 start, 1 listen and 2 stop for playback, and
        // 3 start, 4 listen and 5 stop for recording; unknown groups are dropped. Each group
        // reaches the most recent message of its kind.
        switch (group) {
            // Play
            case 0:
                sendCallback(mPlayJsMessage, code, msg, status);
                break;
            case 1:
                sendCallback(mPlayListenJsMessage, code, msg, status);
                break;
            case 2:
                sendCallback(mPlayStopJsMessage, code, msg, status);
                break;
            // Record
            case 3:
                sendCallback(mRecordJsMessage, code, msg, status);
                break;
            case 4:
                sendCallback(mRecordListenJsMessage, code, msg, status);
                break;
            case 5:
                sendCallback(mRecordStopJsMessage, code, msg, status);
                break;
            default:
                break;
        }
    }

    private void sendCallback(JsMessage msg, int code, String extraMsg, int status) {
        // Only JsResult.OK becomes a result that carries msg and status; any other code is sent as
        // an error with msg as extra text, and status is not passed on.
        if (code == JsResult.OK) {
            sendResult(msg, new JsResult(code, extraMsg, status));
        } else {
            sendError(msg, code, extraMsg);
        }
    }
}
