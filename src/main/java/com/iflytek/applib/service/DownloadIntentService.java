/*
 * IntentService that downloads an APK described by intent extras, shows its progress in a
 * notification, verifies the file's MD5 and then starts installation. onHandleIntent copies the
 * extras into fields and may delete an existing file of the same name. It then calls initNotify,
 * which builds the notification builder that updateProgress reuses, and only after that
 * startDownload. startDownload uses the synchronous download call on the service's worker thread.
 * On a matching hash, the callback stores the APK path and hash in shared preferences before
 * installing; onDestroy removes the progress notification.
 */
package com.iflytek.applib.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.applib.R;
import com.iflytek.applib.util.AppBaseUtils;
import com.iflytek.applib.util.FileUtils;
import com.iflytek.applib.util.SharedPreferencesHelper;
import com.okhttplib.HttpInfo;
import com.okhttplib.OkHttpUtil;
import com.okhttplib.callback.ProgressCallback;
import com.okhttplib.util.EncryptUtil;

import java.io.File;
import java.util.UUID;

/**
 *
 * 功能描述： iflytek.apd.app.release 下载apk服务
 *
 */

public class DownloadIntentService extends IntentService {
    /**
     * Static and random once per process, so every download in that process posts under the same
     * ID, and a new download replaces the earlier notification.
     */
    private static final int NOTIFICATION_ID = UUID.randomUUID().hashCode();
    public static final String INTENT_VERSION_NAME = "service.intent.version_name";
    public static final String INTENT_DOWNLOAD_URL = "service.intent.download_url";
    public static final String INTENT_DOWNLOAD_APK_MD5 = "service.intent.apkmd5";
    public static final String INTENT_IS_DELETE = "service.intent.isdelete";
    public static final String INTENT_APK_NAME = "service.intent.apk_name";
    public static final String INTENT_DOWNLOAD_Dir = "service.intent.download_dir";
    private String mVersionName;
    private String mDownloadUrl;
    private String fileName;
    private String downloadFileDir;
    private boolean isDelete;
    private String apkMd5;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Last percent reported by the progress callback; it is used to skip repeated notifications
     * for the same value.
     */
    private int oldProgress = 0;
    private Context mContext;

    public DownloadIntentService() {
        super("DownloadService");
    }

    public DownloadIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the notification manager is only set once a download was started
        if (mNotifyManager != null) {
            mNotifyManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mContext = getApplicationContext();
        if (intent != null) {
            mVersionName = intent.getStringExtra(INTENT_VERSION_NAME);
            mDownloadUrl = intent.getStringExtra(INTENT_DOWNLOAD_URL);
            apkMd5 = intent.getStringExtra(INTENT_DOWNLOAD_APK_MD5);
            // When the extra is absent, the flag defaults to true, so an existing file is removed
            // unless the caller passes false.
            isDelete = intent.getBooleanExtra(INTENT_IS_DELETE, true);
            fileName = FileUtils.getFileName(mDownloadUrl);
            downloadFileDir = intent.getStringExtra(INTENT_DOWNLOAD_Dir);
            // Both version name and URL are required; otherwise the intent is dropped with no
            // notification and no download.
            if (!TextUtils.isEmpty(mVersionName) && !TextUtils.isEmpty(mDownloadUrl)) {
                if (isDelete) {
                    // Removes any earlier file at the target path before downloading to it.
                    File file = new File(downloadFileDir, fileName);
                    if (FileUtils.isFileExist(file.getAbsolutePath())) {
                        FileUtils.deleteFile(file.getAbsolutePath());
                    }
                }
                // initNotify must come first, because the progress callback uses mNotifyManager
                // and mBuilder.
                initNotify();
                startDownload();
            }
        }
    }

    private void initNotify() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(fileName + "(" + mVersionName + ")")
                .setTicker(fileName + "正在下载")
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        Drawable appIcon = getAppIcon(this);
        Bitmap bitmap = null;
        if (appIcon != null) {
            bitmap = drawableToBitmap(appIcon);
        }
        // The bundled update icon and the app icon as large icon are used only when the app icon
        // could be converted; otherwise the app's own icon becomes the small icon.
        if (bitmap != null) {
            mBuilder.setSmallIcon(R.mipmap.app_update_icon);
            mBuilder.setLargeIcon(bitmap);
        } else {
            mBuilder.setSmallIcon(getApplicationInfo().icon);
        }
    }

    private void startDownload() {
        HttpInfo info = HttpInfo.Builder()
                .addDownloadFile(mDownloadUrl, downloadFileDir, fileName, new ProgressCallback() {
                    @Override
                    public void onProgressAsync(int percent, long bytesWritten, long contentLength, boolean done) {
                        // Notifies only on a changed percent, so several callbacks at 42 produce a
                        // single update.
                        if (percent != oldProgress) {
                            updateProgress(percent);
                        }
                        oldProgress = percent;
                    }

                    @Override
                    public void onResponseMain(String filePath, HttpInfo info) {
                        if (info.getRetCode() == HttpInfo.SUCCESS) {
                            String apkPath = new File(downloadFileDir, fileName).getPath();
                            File apkFile = new File(apkPath);
                            String apkFileMD5 = EncryptUtil.getFileMd5(apkFile);
                            // Installs only when the trimmed expected hash equals the computed
                            // file MD5; the path and hash are saved under apk_path and apk_md5_key
                            // before installing.
                            if (apkMd5.trim().equals(apkFileMD5)) {
                                SharedPreferencesHelper.getInstance(mContext).put("apk_path", apkPath);
                                SharedPreferencesHelper.getInstance(mContext).put("apk_md5_key", apkMd5);
                                AppBaseUtils.installAPK(apkFile, mContext, AppBaseUtils.getPackageName(mContext));
                            } else {
                                // On a hash mismatch, the user sees a toast and no install starts.
                                Toast.makeText(mContext, "apk文件不完整", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }).build();
        // A client with a 15-second read timeout, bound to this service, runs the download before
        // onHandleIntent returns.
        OkHttpUtil.Builder().setReadTimeout(15).build(this).doDownloadFileSync(info);
    }

    private void updateProgress(int progress) {
        // "%%" yields a literal percent sign, so progress 42 shows "正在下载:42%" and fills a
        // determinate bar out of 100.
        mBuilder.setContentText(String.format("正在下载:%1$d%%", progress))
                .setProgress(100, progress, false);

        // The content intent wraps an empty Intent; FLAG_IMMUTABLE states mutability explicitly,
        // which Android 12 and later require.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingintent);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public Bitmap drawableToBitmap(Drawable drawable) { // drawable 转换成 bitmap
        // ARGB_8888 keeps transparency for non-opaque drawables; opaque ones use the smaller
        // RGB_565, both at the drawable's intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap); // 建立对应 bitmap 的画布
        // Bounds cover the whole bitmap so the drawing fills it.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas); // 把 drawable 内容画到画布中
        return bitmap;
    }

    public Drawable getAppIcon(Context context) {
        Drawable apkIcon;
        try {
            // Looks up this app's own icon; a failed lookup returns null, which sends initNotify
            // to its fallback icon.
            apkIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            apkIcon = null;
        }
        return apkIcon;
    }
}
