/*
 * Embeds a native video player over the web view and plays a URL sent from JavaScript. The
 * constructor takes the web view's parent as the root and creates the player. It wires back-key,
 * error and close listeners, and adds the player at the top of the root only when the root is a
 * FrameLayout. play() stores the request and answers it as running. It then either starts playback
 * or first asks for a storage permission, and onRequestPermissionsResult later resumes playback or
 * sends an error. The stored request gets its final answer from the close listener or from a
 * permission denial, and container pause, resume, rotation and page changes are passed on to the
 * player.
 */
package com.iflytek.hydra.framework.plugin.additional.video;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.croods.video.VideoPlayView;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统播放器
 */
public class SystemVideoPlugin extends HydraPlugin {

    private static String TAG = SystemVideoPlugin.class.getSimpleName();
    private VideoPlayView mVideoView;
    private ViewGroup mRootView;
    /**
     * Set by initViewSize but not read anywhere here; only mViewHeight is used for layout.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Height-to-width ratio of the portrait player; for a screen 1080 px wide the height becomes
     * (int)(1080 * 0.5625) = 607.
     */
    private float mVideoRatio = 9 / 16.0f;
    /**
     * Kept so the permission callback can start the same video after the user grants access.
     */
    private String url;

    //权限请求码
    private int REQUEST_CODE_READ_EXTERNAL = 101;

    /**
     * Pending play request; a new play() call replaces it, and it is nulled once answered so it
     * gets no second reply.
     */
    private JsMessage mPlayVideoJsMessage;


    public SystemVideoPlugin(HydraEngine engine) {
        super(engine);
        init();
    }


    private void init() {
        // The web view must already be attached to a parent, or this cast and later calls on
        // mRootView fail.
        mRootView = ((ViewGroup) mEngine.getWebView().getParent());
        mVideoView = new VideoPlayView(mRootView.getContext(), null);
        //防止页面接收到返回事件
        mVideoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press acts once; in landscape the key resets
                // the screen, in portrait it closes the video, and any other requested orientation
                // returns false so the key passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mEngine.getWebViewContainer().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        mVideoView.resetScreen();
                        return true;
                    } else if (mEngine.getWebViewContainer().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mVideoView.closeVideo();
                        return true;
                    }
                }
                return false;
            }
        });

        // Consumes no keys on the root itself.
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Only an extra of MEDIA_ERROR_UNSUPPORTED gets the format message; every other
                // error code gets the missing-source message, and both close the player.
                if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    Toast.makeText(mEngine.getWebViewContainer().getActivity(), "视频格式不支持", Toast.LENGTH_SHORT).show();
                    mVideoView.closeVideo();
                } else {
                    Toast.makeText(mEngine.getWebViewContainer().getActivity(), "文件或者视频源不存在", Toast.LENGTH_SHORT).show();
                    mVideoView.closeVideo();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its completion listener.
                return true;
            }
        });

        mVideoView.setOnVideoCloseListener(new VideoPlayView.OnVideoCloseListener() {
            @Override
            public void onVideoClose() {
                // That request has already had running sent; it is answered once, then cleared.
                if (mPlayVideoJsMessage != null) {
                    sendResult(mPlayVideoJsMessage, JsResult.success());
                    mPlayVideoJsMessage = null;
                }
            }
        });

        attachVodkaIfNeed();
    }


    public void play(JsMessage jsMessage) throws JSONException {
        mPlayVideoJsMessage = jsMessage;
        JSONObject parameter = jsMessage.parameters;

        // Null parameters or an empty url reach the ARGUMENT_MISSING error that names url.
        if (parameter != null && !TextUtils.isEmpty(parameter.getString("url"))) {
            if (parameter.has("title")) {
                mVideoView.setTitle(parameter.getString("title"));
            }

            if (parameter.has("url")) {
                url = parameter.getString("url");
                // When the permission is not yet granted, playback is left to
                // onRequestPermissionsResult; running is sent in both cases.
                boolean isPermissionRequested = isPermissionRequested();
                if (!isPermissionRequested) {
                    mVideoView.setVideoUri(Uri.parse(url));
                    mVideoView.play();
                }
                sendResult(jsMessage, JsResult.running());
            } else {
                sendError(jsMessage, JsResult.ARGUMENT_MISSING);
            }
        } else {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, "url");
        }
    }

    private void attachVodkaIfNeed() {
        // With a non-FrameLayout root the player is never added to the view tree.
        if (!isRootWrapped()) {
            UnicLog.i(TAG, "Cannot create VideoView.");
            return;
        }
        // Passing 0, 0 selects the screen-width sizing branch.
        initViewSize(0, 0);


        // Full width, with the height from the 9:16 ratio, pinned to the top-left of the root.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;

        mRootView.addView(mVideoView, layoutParams);
        mVideoView.setBackgroundColor(Color.BLACK);
        // Keeps the player above the web view, which shares the same FrameLayout.
        mVideoView.bringToFront();

    }

    public boolean isRootWrapped() {
        return (mRootView instanceof FrameLayout);
    }

    /**
     * Uses the given size only when both values are positive; otherwise it derives the width from
     * the screen and the height from mVideoRatio.
     */
    private void initViewSize(int viewWidth, int viewHeight) {
        if (viewWidth > 0 && viewHeight > 0) {
            mViewWidth = viewWidth;
            mViewHeight = viewHeight;
        } else {
            int[] size = ScreenUtils.getScreenSize(mEngine.getWebViewContainer().getActivity());
            mViewWidth = size[0];
            mViewHeight = (int) (size[0] * mVideoRatio);
        }
    }

    /**
     * Returns true only when a request was just issued and the answer is still pending; below API
     * 23 permissions are granted at install, so it returns false.
     */
    private boolean isPermissionRequested() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean isGranted = mEngine.getWebViewContainer().getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                requestPermissions(REQUEST_CODE_READ_EXTERNAL, new String[]{permission});
                return true;
            }
            return false;
        }
        return false;

    }


    @Override
    public void onContainerPaused() {
        mVideoView.onPause();
    }

    @Override
    public void onContainerResumed() {
        mVideoView.onResume();
    }

    @Override
    public void onContainerConfigurationChanged(Configuration newConfig) {
        // Landscape fills the whole root, and portrait goes back to the height computed at setup.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mVideoView.setLayoutParams(lp);


        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mViewHeight);
            mVideoView.setLayoutParams(lp);
        }
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        mVideoView.onDestroy();
        mVideoView.closeVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_CODE_READ_EXTERNAL == requestCode) {
            // An empty grantResults, as on an interrupted request, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //同意权限申请
                if (!TextUtils.isEmpty(url)){
                    mVideoView.setVideoUri(Uri.parse(url));
                    mVideoView.play();
                }
            } else { //中途点击拒绝授权或者点击禁止询问，会走到这里
                if (mPlayVideoJsMessage!=null){
                    sendError(mPlayVideoJsMessage, JsResult.NO_SDCARD_PERMISSION);
                    mPlayVideoJsMessage = null;
                }
            }
        }
    }
}
