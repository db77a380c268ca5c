/*
 * Wraps a VideoView in a RelativeLayout with an inflated control panel on top, and drives
 * playback, seeking, full screen, locking and touch gestures for volume, brightness and position.
 * http and https sources play through one static caching proxy whose progress fills the SeekBar's
 * secondary track, while file URIs go straight to the VideoView. play() starts two timers whose
 * ticks run on the UI thread: one moves the SeekBar, the other shows the loading spinner when the
 * position stalls; pause() cancels and discards them so the next play() builds new ones. The host
 * Activity must forward onPause, onResume and onDestroy, which swap between the system's and the
 * player's volume and brightness and save the position in shared preferences. The context must be
 * an Activity, since several methods cast it to one.
 */
package com.iflytek.croods.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.iflytek.croods.utils.ScreenUtils;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayView extends RelativeLayout {
    /**
     * Shared by every instance and built lazily by getProxy with the context of the first caller.
     */
    private static HttpProxyCacheServer proxy = null;
    /**
     * SeekBar range: both the progress and the cache's secondary progress are percentages from 0
     * to 100, and seekTo maps them onto the duration.
     */
    private final int PROGRESS_MAX_DURATION = 100; // 进度条最大值（百分比）
    private final int GESTURE_PROGRESS = 0; // 手势：调节进度
    private final int GESTURE_VOLUME = 1; // 音量
    private final int GESTURE_BRIGHTNESS = 2; // 亮度
    private AudioManager mAudioManager;
    private GestureDetector mGestureDetector;
    private SeekBar mSeekBar;
    private VideoView mVideoView;

    // 用户调节后的窗口亮度，未调节时不覆盖系统亮度
    private float mCurrBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    // 保存的窗口亮度
    private float lastBrightness;

    // 设备最大音量
    private int mAudioMax;

    // 保存的系统音量
    private int lastVolume;
    // 当前音量
    private float mVol;

    private TextView mConfigView = null;

    private ImageView mLockerView = null;
    // 屏幕上方的导航和信息
    private View mHeadLayout;

    private boolean mTopShown = false;
    // 下方的控制条
    private View mBottomLayout;

    private boolean mIsLocked;
    private boolean mIsShowPanel = true;
    private View mExpandControl;
    private TextView mCloseView;

    /**
     * Gesture fixed for the current touch, or -1 for none; it stays set from the first decisive
     * scroll until ACTION_UP or the end of a thumb drag resets it.
     */
    private int mGestureType = -1;
    private boolean mIsFullScreen = false;
    // 全屏前的宽高，退出全屏时还原
    private int[] mNormalSize;
    /**
     * SeekBar value captured when a horizontal gesture starts; drag offsets are added to it rather
     * than to the live value.
     */
    private int mCurrentProgress = 0;
    // 缓冲
    private int mOldProgress;
    private ImageView startView;
    // 当前位置
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    // 进度定时器
    private Timer mTimerProgress;
    private TimerTask mTaskProgress;
    // 缓冲定时器
    private Timer mTimerBuffer;
    private TimerTask mTaskBuffer;
    private final Handler mHandler = new Handler();
    // 缓冲加载的圆
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    // 错误
    private MediaPlayer.OnErrorListener mErrorListener = null;
    // 关闭
    private OnVideoCloseListener mVideoCloseListener = null;
    // 缓存监听
    private CacheListener mCacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            // Called by the caching proxy for the URL registered in setVideoUrl.
            changeCacheProgress(percentsAvailable);
        }
    };

    /**
     * The VideoView is added before the panel so the panel lies above it, and initPanel needs
     * mVideoView to exist already.
     */
    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (null == mAudioManager) {
            throw new NullPointerException("could not get audio manager service!");
        }

        // Volume gestures scale against this maximum and clamp mVol to 0..mAudioMax; mVol starts
        // at the current music volume.
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Captures the values that closeVideo and onPause put back; this cast needs the context to
        // be an Activity.
        saveSystemVolumeAndBrightness();

        initVideoView();
        initPanel(attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        super.setOnKeyListener(l);
        // Forwarded so the same listener also receives key events dispatched to the inner
        // VideoView.
        mVideoView.setOnKeyListener(l);
    }

    public void setOnVideoCloseListener(OnVideoCloseListener listener) {
        mVideoCloseListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
        // The wrapper reads mErrorListener when the error arrives, and returning false lets the
        // VideoView carry on with its own error handling.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mErrorListener != null) {
                    mErrorListener.onError(mp, what, extra);
                }
                return false;
            }
        });
    }

    private void initVideoView() {
        mVideoView = new VideoView(getContext());
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is only known once the media is prepared, so the total time label
                // is filled here.
                setDuration();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shows the play icon at the end; the timers started by play() keep running until
                // pause() or closeVideo().
                switchPlayControl(true);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mVideoView, params);
    }

    private void initPanel(AttributeSet attrs) {
        final ViewGroup panelView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.layout_video_control, this, false);
        // Inflated without attaching so the layout's own params are used, then added after the
        // VideoView so it is drawn on top.
        addView(panelView);
        if (attrs != null) {
            // Read with a null namespace, so in XML the attribute is written without a prefix.
            mTopShown = attrs.getAttributeBooleanValue(null, "headShow", mTopShown);
        }

        mHeadLayout = panelView.findViewById(R.id.croods_vodka_top);
        mConfigView = (TextView) panelView.findViewById(R.id.croods_vodka_cfg);// 配置
        mExpandControl = panelView.findViewById(R.id.croods_vodka_expand);
        // Looked up on this view rather than on panelView; it still resolves because the panel was
        // added just above.
        mLockerView = (ImageView) findViewById(R.id.croods_vodka_locker);
        startView = (ImageView) panelView.findViewById(R.id.croods_vodka_ctrl);
        mBottomLayout = panelView.findViewById(R.id.croods_vodka_bottom);
        mTotalTimeView = (TextView) panelView.findViewById(R.id.croods_vodka_end);
        mCurrentTimeView = (TextView) panelView.findViewById(R.id.croods_vodka_start);
        mSeekBar = (SeekBar) panelView.findViewById(R.id.croods_vodka_timeline);
        mProgressBar = (ProgressBar) panelView.findViewById(R.id.croods_vodka_loading);
        mTitleView = (TextView) panelView.findViewById(R.id.croods_vodka_name);
        mCloseView = (TextView) panelView.findViewById(R.id.croods_vodka_close);

        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the VideoView's live state rather than on the icon shown.
                if (!mVideoView.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });
        mLockerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock();
            }
        });
        mExpandControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFullScreen) {
                    expandScreen();
                } else {
                    resetScreen();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging the thumb only moves the bar; the video seeks once, on release.
                seekTo(seekBar.getProgress());
                mGestureType = -1;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The progress timer leaves the SeekBar alone while its thumb is dragged.
                mGestureType = GESTURE_PROGRESS;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        mSeekBar.setMax(PROGRESS_MAX_DURATION);
        // Clicks that reach the panel itself show or hide the head and bottom bars.
        panelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        panelView.findViewById(R.id.croods_vodka_mask).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While locked the event is not consumed, so no gesture is handled and the touch
                // passes on.
                if (!mIsLocked) {
                    mGestureDetector.onTouchEvent(event);
                    // 手指放开的时候
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Gesture detection consumes the touch, so the click is reported here by
                        // hand.
                        v.performClick();
                        if (mGestureType == GESTURE_PROGRESS) {
                            // A horizontal swipe only moved the SeekBar while the finger was down;
                            // the video seeks once, on release.
                            seekTo(mSeekBar.getProgress());
                        }
                        mGestureType = -1;
                        mConfigView.setVisibility(GONE);
                    }
                    return true;
                }
                return false;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The gesture type is decided once per touch, on the first scroll that is clearly
                // horizontal or vertical; later scrolls keep it even if the direction changes.
                if (mGestureType == -1) {
                    {
                        // Horizontal needs more than twice the vertical motion: distanceX 30 with
                        // distanceY 10 picks progress, while 15 with 10 picks nothing and the next
                        // scroll tries again.
                        if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
                            mGestureType = GESTURE_PROGRESS;
                            // 得到当前滚轴的位置
                            mCurrentProgress = mSeekBar.getProgress();
                        } else if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
                            // Vertical swipes on the left half change brightness, those on the
                            // right half change volume.
                            if (e1.getX() < getMeasuredWidth() / 2) {
                                mGestureType = GESTURE_BRIGHTNESS;
                            } else {
                                mGestureType = GESTURE_VOLUME;
                            }
                        } else {
                            mGestureType = -1;
                            return false;
                        }
                    }
                }
                switch (mGestureType) {
                    case GESTURE_PROGRESS:
                        // Uses the total offset from the down point, not the per-event distance,
                        // because changeProgress adds it to the value saved at gesture start.
                        adjustProgress(e1.getX() - e2.getX());
                        break;
                    case GESTURE_VOLUME:
                        // distanceY is the previous y minus the current y, so moving the finger up
                        // gives a positive value and raises the level.
                        adjustVolume(distanceY);
                        break;
                    case GESTURE_BRIGHTNESS:
                        adjustBrightness(distanceY);
                }
                return true;
            }
        });
    }

    // 调节音量
    private void adjustVolume(float distanceY) {
        // Converts the scroll step to a fraction of the view height, so a swipe over the whole
        // height sums to about 1.0.
        float percent = distanceY / getMeasuredHeight();
        changeVolume(percent);
    }

    // 调节亮度
    private void adjustBrightness(float distanceY) {
        float percent = distanceY / getMeasuredHeight();
        changeBrightness(percent);
    }

    // 调节进度
    private void adjustProgress(float distanceX) {
        // 40 pixels per percent, and a swipe to the right is positive: e1.x 100 and e2.x 300 give
        // -(-200)/40 = 5, moving the bar 5% forward.
        changeProgress((int) (-distanceX / 40f));
    }

    private void changeProgress(int deltaPercent /* 1% */) {
        // Offsets from -1 to 1 are ignored, so the bar stays put until the finger has moved at
        // least 80 pixels from where it went down.
        if (Math.abs(deltaPercent) > 1)
        {
            // Relative to mCurrentProgress, so repeated scroll events do not pile up.
            int seekTo = mCurrentProgress + deltaPercent;
            mSeekBar.setProgress(seekTo);
        }
    }

    // 调节亮度
    private void changeBrightness(float delta) {
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        // Clamped to 0.01..1. While the window still follows the system (-1), the first step gives
        // about -1 and clamps to 0.01, so the first brightness swipe starts from the darkest
        // level.
        mCurrBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1.0f);
        lp.screenBrightness = mCurrBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lp);
        // Shows the level with two decimals, e.g. 0.5 becomes 50.00%.
        DecimalFormat df = new DecimalFormat("#.00");
        mConfigView.setVisibility(VISIBLE);
        mConfigView.setText(getResources().getString(R.string.bright_percent, df.format(mCurrBrightness * 100) + "%"));

    }

    // 调节音量
    private void changeVolume(float delta) {
        // A full-height swipe adds 500/mAudioMax steps, about 33 when the maximum is 15, so the
        // clamp below is reached well before the end of the swipe.
        float steps = delta * 500 / mAudioMax;
        // mVol is a float so small steps add up; only its whole part is sent to AudioManager.
        mVol += steps;
        mVol = Math.min(Math.max(mVol, 0), mAudioMax);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        int actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // mVol is compared with the integer level the stream reports, and when they differ the
        // same value is written again.
        if (mVol != actualVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        }
        mConfigView.setVisibility(VISIBLE);
        // Percent of the maximum, e.g. mVol 7.5 of 15 shows 50%.
        mConfigView.setText(getResources().getString(R.string.volume_percent, (int) (mVol * 100 / mAudioMax) + "%"));
    }

    private void seekTo(int progress) {
        // Maps a percentage to milliseconds: duration 120000 with progress 25 gives 30000.
        int position = mVideoView.getDuration() * progress / PROGRESS_MAX_DURATION;
        mVideoView.seekTo(position);
    }

    // 全屏处理，视频尺寸充满全屏
    public void expandScreen() {
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), true);
        mIsFullScreen = true;
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Saves the current params, which may be MATCH_PARENT or WRAP_CONTENT constants, for
        // resetScreen to put back.
        mNormalSize = new int[]{params.width, params.height};
        int[] size = VideoUtil.getScreenSize(getContext());
        params.width = size[0];
        params.height = size[1];
        setLayoutParams(params);
        invalidate();
    }

    // 切换锁定状态
    private void toggleLock() {
        if (mIsLocked) {
            unlockControl();
        } else {
            lockControl();
        }
    }

    // 切换播放面板
    private void togglePanel() {
        if (mIsShowPanel) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    // 显示播放面板
    private void showPanel() {
        mIsShowPanel = true;
        // While locked the bars stay hidden and only the lock button follows the toggle, so it
        // remains reachable for unlocking.
        if (!mIsLocked) {
            mBottomLayout.setVisibility(VISIBLE);
            mHeadLayout.setVisibility(VISIBLE);
        }
        mLockerView.setVisibility(VISIBLE);
    }

    // 隐藏播放面板
    private void hidePanel() {
        mIsShowPanel = false;
        if (!mIsLocked) {
            mBottomLayout.setVisibility(INVISIBLE);
            mHeadLayout.setVisibility(INVISIBLE);
        }
        mLockerView.setVisibility(INVISIBLE);
    }

    // 开始播放
    public void play() {
        mVideoView.start();
        switchPlayControl(false);
        // The timers exist only between play() and pause(), so calling play() again while playing
        // does not add a second pair.
        if (mTimerProgress == null) {
            mTimerProgress = new Timer();
            mTaskProgress = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 手势拖动进度时不刷新
                            if (mVideoView.isPlaying() && mGestureType != GESTURE_PROGRESS) {
                                // Percent of the duration, e.g. 45000 of 180000 ms sets the bar to
                                // 25.
                                mSeekBar.setProgress(mVideoView.getCurrentPosition() * PROGRESS_MAX_DURATION / mVideoView.getDuration());
                                mCurrentTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getCurrentPosition()));
                            }
                        }
                    });
                }
            };
            // 开启定时器
            mTimerProgress.schedule(mTaskProgress, 0, 100);
            mTimerBuffer = new Timer();
            mTaskBuffer = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int position = mVideoView.getCurrentPosition();
                            // A position unchanged since the last tick, 500 ms earlier, while the
                            // player reports playing, counts as buffering and shows the spinner.
                            if (mOldProgress == position && mVideoView.isPlaying()) {
                                mProgressBar.setVisibility(VISIBLE);
                            } else {
                                mProgressBar.setVisibility(GONE);
                            }
                            mOldProgress = position;
                        }
                    });
                }
            };
            mTimerBuffer.schedule(mTaskBuffer, 0, 500);
        }
    }

    // 暂停
    private void pause() {
        mVideoView.pause();
        switchPlayControl(true);
        // A cancelled Timer cannot schedule again, so the fields are cleared and play() creates
        // new ones.
        if (mTimerProgress != null) {
            mTimerProgress.cancel();
            mTimerProgress = null;
            mTaskProgress.cancel();
        }
        if (mTimerBuffer != null) {
            mTimerBuffer.cancel();
            mTimerBuffer = null;
            mTaskBuffer.cancel();
        }
    }

    // 播放跟暂停按钮切换
    private void switchPlayControl(boolean isPlay) {
        // true shows the play icon for a paused or finished video, and false shows the pause icon
        // while playing.
        startView.setEnabled(true);
        if (isPlay) {
            startView.setImageResource(R.drawable.ic_play_circle);
        } else {
            startView.setImageResource(R.drawable.ic_pause_circle);
        }
    }

    // 关闭
    public void closeVideo() {
        // Playback and its timers stop before the view is detached. System volume and brightness
        // are restored before the close listener runs.
        pause();
        // Releases the player after pause() has cancelled the timers.
        mVideoView.stopPlayback();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        restoreSystemVolumeAndBrightness();
        if (mVideoCloseListener != null) {
            mVideoCloseListener.onVideoClose();
        }
    }

    public void setTitle(String title) {
        // Null or empty titles keep the label's current text.
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        }
    }

    // 退出全屏
    public void resetScreen() {
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), false);
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // mNormalSize is set only by expandScreen, so the size is restored only after an expand;
        // the orientation and bars are reset either way.
        if (mIsFullScreen) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = mNormalSize[0];
            params.height = mNormalSize[1];
            setLayoutParams(params);
        }
        invalidate();
        mIsFullScreen = false;
    }

    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    private void setDuration() {
        mTotalTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getDuration()));
    }

    public void setVideoUri(Uri uri) {
        String[] strs = uri.toString().split("\\.");
        String suffix = strs[strs.length - 1];
        // Without an error listener an unsupported suffix is not rejected and falls through to the
        // scheme check below.
        if (!suffix.equals("3gp") && !suffix.equals("mp4") && mErrorListener != null) {
            mErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        } else {
            String scheme = uri.getScheme();
            // Only "http" and "https" go through the caching proxy and only "file" is played
            // directly. Any other scheme leaves the VideoView unchanged.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                setVideoUrl(uri.toString());
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                mVideoView.setVideoURI(uri);
            }
        }

    }

    // 通过缓存代理播放在线视频
    public void setVideoUrl(String url) {
        HttpProxyCacheServer proxy = getProxy(getContext());
        // Registered per URL, so cache progress for this URL reaches the SeekBar's secondary
        // track.
        proxy.registerCacheListener(mCacheListener, url);
        String proxyUrl = proxy.getProxyUrl(url);
        // The VideoView reads from the local proxy URL, and the proxy fetches and caches the
        // remote file.
        mVideoView.setVideoPath(proxyUrl);
    }

    // 更新缓存进度
    private void changeCacheProgress(int percentsAvailable) {
        // The proxy reports 0..100, which matches the SeekBar max.
        mSeekBar.setSecondaryProgress(percentsAvailable);
    }

    public void onDestroy() {
        // Unregisters from the shared proxy first, since the proxy outlives this view.
        getProxy(getContext()).unregisterCacheListener(mCacheListener);
        closeVideo();
    }

    /**
     * Gives the system values back while the Activity is not in front, then stops playback and
     * saves the position for onResume.
     */
    public void onPause() {
        restoreSystemVolumeAndBrightness();
        saveMyVolumeAndBrightness();
        pause();
        saveProgress();
    }

    private void saveProgress() {
        SharedPreferences preferences = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE);
        // One key serves every video and instance, so the last saved position applies to whatever
        // is resumed next.
        preferences.edit().putInt("progress", mVideoView.getCurrentPosition()).apply();
    }

    /**
     * Re-reads the system values first, since they may have changed while paused, then applies the
     * player's own; playback does not restart, only the play icon is shown.
     */
    public void onResume() {
        saveSystemVolumeAndBrightness();
        restoreMyVolumeAndBrightness();
        restoreProgress();
        switchPlayControl(true);
    }

    // 恢复播放位置，回退2秒
    private void restoreProgress() {
        SharedPreferences preferences = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE);
        int curProgress = preferences.getInt("progress", 0);
        // Steps back 2 s: a saved 10000 ms resumes at 8000, and positions of 2000 or less leave
        // the player where it is.
        if (curProgress > 2000) {
            mVideoView.seekTo(curProgress - 2000);
        }
    }

    // 锁定控制面板
    private void lockControl() {
        // Hides both bars but keeps the lock button; the mask touch listener stops handling
        // gestures while this flag is set.
        mIsLocked = true;
        mHeadLayout.setVisibility(INVISIBLE);
        mBottomLayout.setVisibility(INVISIBLE);
        mLockerView.setImageResource(R.drawable.ic_locked_circle);
    }

    private void unlockControl() {
        mIsLocked = false;
        mHeadLayout.setVisibility(VISIBLE);
        mBottomLayout.setVisibility(VISIBLE);
        mLockerView.setImageResource(R.drawable.ic_lock_circle);
    }

    // 获取共享的缓存代理
    private HttpProxyCacheServer getProxy(Context context) {
        // The proxy is created on first use and reused by every later call and instance.
        return (proxy == null) ? (proxy = newProxy(context)) : proxy;
    }

    private HttpProxyCacheServer newProxy(Context context) {
        return new HttpProxyCacheServer(context);
    }

    // 保存系统音量和亮度
    private void saveSystemVolumeAndBrightness() {
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        // This is the window override, which is -1 while the window follows the system.
        lastBrightness = lp.screenBrightness;
        lastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // 还原系统音量和亮度
    private void restoreSystemVolumeAndBrightness() {
        // Puts back the values from the last saveSystemVolumeAndBrightness.
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        lp.screenBrightness = lastBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lp);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
    }

    private void saveMyVolumeAndBrightness() {
    }

    // 还原播放器调节的音量和亮度
    private void restoreMyVolumeAndBrightness() {
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        // mCurrBrightness stays -1 until a brightness gesture, so the window then follows the
        // system again.
        lp.screenBrightness = mCurrBrightness;
        ((Activity) getContext()).getWindow().setAttributes(lp);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
    }

    /**
     * Invoked from closeVideo, which onDestroy also calls, so the host hears about both the close
     * button and teardown.
     */
    public interface OnVideoCloseListener {
        void onVideoClose();
    }
}
