/*
 * Shows an app-update prompt configured through chained setters, and acts on its buttons. On
 * "update now" it installs an earlier download whose recorded MD5 matches the expected one, or
 * else starts DownloadIntentService with the URL, directory, version and MD5. Policy value 20
 * means an optional update. Any other value makes the dialogs non-cancelable, and cancel exits the
 * process. showDownloadDialog downloads through AppReleaseService with a horizontal progress
 * dialog and checks the file's MD5 before installing. All setters must run before show(), which
 * reads versionContent, newVersion and upPolicy.
 */
package com.iflytek.applib.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.applib.R;
import com.iflytek.applib.config.EnvironmentPath;
import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.applib.service.DownloadIntentService;
import com.iflytek.applib.util.AppBaseUtils;
import com.iflytek.applib.util.FileUtils;
import com.iflytek.applib.util.SharedPreferencesHelper;
import com.okhttplib.HttpInfo;
import com.okhttplib.callback.ProgressCallback;
import com.okhttplib.util.EncryptUtil;

import java.io.File;

/**
 * 更新UI提醒
 */

public class UpdateDialog {

    private String versionContent;//更新文案
    /**
     * An empty value turns off reuse of a saved APK in show(), because the match there requires a
     * non-empty MD5.
     */
    private String apkMd5 = "";
    /**
     * Only 20 counts as optional; every other value is handled as a forced update.
     */
    private int upPolicy = 20; //默认可选更新
    private String downloadFileDir = EnvironmentPath.downloadFileDir;
    private CommonProgressDialog mDialog;
    private Context context;
    private TextView dialog_content;
    private TextView dialog_newversion;
    private String mUrl;
    private String newVersion;
    private String apkName;
    private CustomDialog dialog;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    public UpdateDialog(Context context, String versionContent, String apkMd5, int upPolicy, String url) {
        this.context = context;
        this.versionContent = versionContent;
        this.apkMd5 = apkMd5;
        this.upPolicy = upPolicy;
        this.mUrl = url;
    }

    public UpdateDialog addVersionContent(String content) {
        this.versionContent = content;
        return this;
    }

    public UpdateDialog addVersion(String version) {
        this.newVersion = version;
        return this;
    }

    public UpdateDialog addApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public UpdateDialog addApkMD5(String apkMD5) {
        this.apkMd5 = apkMD5;
        return this;
    }

    /**
     * 设置更新策略
     *
     * @param upPolicy
     */
    public UpdateDialog addUpPolicy(int upPolicy) {
        this.upPolicy = upPolicy;
        return this;
    }


    public UpdateDialog addDownloadUrl(String url) {
        this.mUrl = url;
        return this;
    }

    public UpdateDialog addDownFileDir(String downloadDir) {
        this.downloadFileDir = downloadDir;
        return this;
    }


    public void show() {
        //=====================初始化view控件================================
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_btn_update_now) {
                    // The "" default makes the cast safe and yields "" when no MD5 was recorded,
                    // which never equals a non-empty apkMd5.
                    String savedApkMd5 = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference("apk_md5_key", "");
                    // For example, an expected "abc" and a recorded "abc" lead to an install
                    // attempt of the saved path. Otherwise a fresh download starts with the delete
                    // flag false.
                    if (!apkMd5.isEmpty() && savedApkMd5.equals(apkMd5)) {
                        //下载的apk正好是最新的，则去安装
                        String savedApkPath = (String) SharedPreferencesHelper.getInstance(context).getSharedPreference("apk_path", "");
                        boolean apkExists = FileUtils.isFileExist(savedApkPath);
                        if (apkExists) {
                            File file = new File(savedApkPath);
                            AppBaseUtils.installAPK(file, context, AppBaseUtils.getPackageName(context));
                        } else {
                            //下载的apk不存在，重新下载
                            downloadByService(true);
                        }
                    } else {
                        //下载
                        downloadByService(false);
                    }
                    // The prompt closes on every update-now branch, including after a download is
                    // only started.
                    dialog.dismiss();
                } else if (v.getId() == R.id.dialog_btn_cancel) {
                    //取消按钮
                    if (upPolicy != 20) {
                        // Under a forced policy, declining ends the whole process rather than just
                        // closing the prompt.
                        System.exit(0);
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        };

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        // The policy is passed to the builder as well, so outside-touch behaviour follows the same
        // rule as setCancelable below.
        dialog = builder.style(R.style.Dialog)//
                .cancelTouchout(upPolicy)//
                .widthdp(290).heightdp(325)//
                .view(R.layout.dialog_update)//
                .addViewOnclick(R.id.dialog_btn_update_now, listener)
                .addViewOnclick(R.id.dialog_btn_cancel, listener)//
                .build();
        dialog.show();
        //初始化完毕
        dialog_content = (TextView) dialog.findViewById(R.id.dialog_update_content);
        dialog_newversion = (TextView) dialog.findViewById(R.id.tv_new_verdion);

        if (upPolicy != 20) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
        }

        // Both ASCII and full-width semicolons become line breaks, so "Fix A;Fix B" shows as two
        // lines. A null versionContent throws NullPointerException here.
        if (versionContent.contains(";")) {
            versionContent = versionContent.replaceAll(";", "\r\n");
        }
        if (versionContent.contains("；")) {
            versionContent = versionContent.replaceAll("；", "\r\n");
        }
        dialog_content.setText(versionContent);    //设置更新内容
        // A null version shows nothing, and "2.1" shows as "(2.1)".
        String version = newVersion == null ? "" : "(" + newVersion + ")";
        dialog_newversion.setText(version);     //设置新版本号
    }

    /**
     * UI进度
     */
    private void showDownloadDialog(String text, final int upPolicy) {
        mDialog = new CommonProgressDialog(context);
        mDialog.setMessage(text);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平进度条
        mDialog.setCancelable(false);
        // Only an optional update lets the user cancel. Cancelling also cancels the network
        // request, so the download stops with the dialog.
        if (upPolicy == 20) {
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppReleaseService.getInstance().cancelRequest();
                    mDialog.dismiss();
                }
            });//添加取消事件
        }
        mDialog.show();

        //下载
        AppReleaseService.getInstance().downloadApk(mUrl, downloadFileDir, new ProgressCallback() {
            @Override
            public void onProgressMain(final int percent, final long bytesWritten, final long contentLength, boolean done) {
                mDialog.setProgress(percent);
                // Completion is detected by bytesWritten equal to contentLength, not by the done
                // flag.
                if (bytesWritten == contentLength) {
                    //下载完成
                    mDialog.dismiss();
                    // The local name is the URL's last path segment: ".../app-1.2.apk" gives
                    // downloadFileDir/app-1.2.apk.
                    String filePath = new File(downloadFileDir, mUrl.substring(mUrl.lastIndexOf("/") + 1)).getPath();
                    File file = new File(filePath);
                    String curMD5 = EncryptUtil.getFileMd5(file);
                    // A mismatched or unreadable file is not installed; only a toast reports it.
                    if (apkMd5.equals(curMD5)) {
                        //安装
                        AppBaseUtils.installAPK(file, context, AppBaseUtils.getPackageName(context));
                    } else {
                        Toast.makeText(context, "apk文件不完整", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onResponseMain(String filePath, HttpInfo info) {
                // Only a failure is handled here, by closing the progress dialog and showing the
                // library's error detail.
                if (info.getRetCode() != HttpInfo.SUCCESS) {
                    mDialog.dismiss();
                    Toast.makeText(context, info.getRetDetail(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void downloadByService(boolean isDelete) {
        // Any URL containing ".apk" anywhere passes this check. A null or other URL only shows the
        // "update failed" toast.
        if (this.mUrl != null && this.mUrl.contains(".apk")) {
            Intent intent = new Intent(context, DownloadIntentService.class);
            intent.putExtra("service.intent.version_name", this.newVersion);
            intent.putExtra("service.intent.download_url", this.mUrl);
            intent.putExtra("service.intent.download_dir", this.downloadFileDir);
            intent.putExtra("service.intent.apkmd5", this.apkMd5);
            // The service receives whether the earlier file should be deleted; show() passes true
            // when the recorded APK is missing.
            intent.putExtra("service.intent.isdelete", isDelete);
            context.startService(intent);
        } else {
            Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
        }
    }

}
