/*
 * Hosts the web app in a Hydra-managed WebView that fills the screen, layered with a splash view
 * and a no-network view, and checks for a newer APK at startup. onCreate builds the view stack and
 * the network observer first, then sends the update check. The WebViewClient hides the splash when
 * a page finishes and swaps to the no-network view on a main-frame error. The observer does the
 * same swap on disconnect and is removed in onDestroy. When the server reports a newer version,
 * the update dialog can start a download whose progress dialog, flag and install step are driven
 * by the download callbacks.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.applib.config.EnvironmentType;
import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.applib.service.AppReleaseListener;
import com.iflytek.applib.util.RequestUtil;
import com.iflytek.hydra.framework.Hydra;
import com.iflytek.hydra.framework.HydraContainer;
import com.iflytek.logger.UnicLog;
import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.bean.UpdateVersion;
import com.iflytek.qiming.intelligentexam.global.ExamApplication;
import com.iflytek.qiming.intelligentexam.plugin.CommonPlugin;
import com.iflytek.qiming.intelligentexam.plugin.PhonePlugin;
import com.iflytek.qiming.intelligentexam.receiver.NetChangeObserver;
import com.iflytek.qiming.intelligentexam.receiver.NetStateReceiver;
import com.iflytek.qiming.intelligentexam.utils.CommonUtils;
import com.iflytek.qiming.intelligentexam.utils.DownLoadUseCallBack;
import com.iflytek.qiming.intelligentexam.utils.NetUtils;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;
import com.iflytek.qiming.intelligentexam.utils.UpdataUtil;
import com.okhttplib.HttpInfo;

import org.xutils.common.Callback;

import java.io.File;
import java.util.UUID;

/**
 * Implements HydraContainer so that Hydra, which receives this activity in its constructor, can
 * reach it through getActivity.
 */
public class HydraActivity extends AppCompatActivity implements HydraContainer {
    static {
        // Runs once when the class loads, so logging is configured before any instance is created.
        UnicLog.Builder builder = new UnicLog.Builder();
        builder.setNativeEnableIfNotInit(true).
                setCrashLogEnable(true).
                setGlobalEnable(true);
        UnicLog.init(builder);
    }
    private Hydra mHydra;
    private View mSplashview;
    private View mNoNetView;
    private NetChangeObserver mNetChangeObserver;
    //下载框
    ProgressDialog progressDialog;
    /**
     * True until the first progress callback of a download shows the progress dialog. Success and
     * error set it back to true, so the next download shows the dialog again.
     */
    private boolean isStartDownLoad=true;
    /**
     * Created once and reused across update checks. showUpdateDialog checks isAdded so the same
     * fragment is not shown twice.
     */
    private UpdateDialog mUpdateDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Setup order: the WebView stack and the network observer exist before the asynchronous
        // update check is sent.
        initWebview();
        checkVersion();
    }

    /**
     * 初始化WebView
     */
    private void initWebview() {
        // An empty or missing "url" extra falls back to a default address whose query carries a
        // fresh random UUID. The UUID is generated in both cases but used only in the fallback.
        String url = this.getIntent().getStringExtra("url");
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        if (TextUtils.isEmpty(url)) {
            url = "http://app.example/app/?para=" + uuidString;
            mHydra = new Hydra(this, url);
        } else
            mHydra = new Hydra(this, url);
        // Plugins are registered under a name with the class's canonical name, so Hydra can look
        // up the class by that string.
        mHydra.registerPlugin("CommonPlugin", CommonPlugin.class.getCanonicalName());
        mHydra.registerPlugin("PhonePlugin", PhonePlugin.class.getCanonicalName());
        // The third-party cookie and mixed-content settings exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mHydra.getView(), true);
            mHydra.getView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mHydra.getView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mHydra.getView().getSettings().setDomStorageEnabled(true);
        mHydra.getView().getSettings().setDatabaseEnabled(true);
        // Database and app cache data go into the private app directories "db" and "cache". The
        // app cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes.
        String dbPath = getApplicationContext().getDir("db", Context.MODE_PRIVATE).getPath();
        mHydra.getView().getSettings().setDatabasePath(dbPath);
        mHydra.getView().getSettings().setAppCacheEnabled(true);
        String cachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mHydra.getView().getSettings().setAppCachePath(cachePath);
        mHydra.getView().getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        mHydra.getView().getSettings().setBuiltInZoomControls(false); // 手势缩放
        mHydra.getView().getSettings().setJavaScriptEnabled(true);//支持js
        mHydra.getView().removeJavascriptInterface("searchBoxJavaBridge");
        mHydra.getView().removeJavascriptInterface("accessibility Traversal");
        mHydra.getView().removeJavascriptInterface("accessibility");
        mHydra.getView().getSettings().setDefaultTextEncodingName("UTF-8");
        final FrameLayout webContainer = new FrameLayout(this);
        // The keyboard starts hidden, and the window resizes when it opens so the page can keep
        // its inputs in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(webContainer);

        webContainer.addView(mHydra.getView(),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        //初始化splash页面
        mSplashview = getLayoutInflater().inflate(R.layout.splash_view, webContainer, false);
        //初始化无网页面
        mNoNetView = getLayoutInflater().inflate(R.layout.status_no_network_view, webContainer, false);
        mNoNetView.setVisibility(View.GONE);
        View retryview = mNoNetView.findViewById(R.id.retry_view);
        // Retry reloads only when connected. Otherwise it shows the error toast and leaves the
        // no-network view up.
        retryview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ///点击重新加载
                if (NetUtils.isConnected(ExamApplication.getContext())) {
                    reloadData();
                } else {
                    ToastUtils.showErrorToast();
                }
            }
        });
        // FrameLayout stacks children in add order. The WebView sits at the bottom, the splash
        // covers it, and the no-network view, added last, is on top.
        webContainer.addView(mSplashview);
        webContainer.addView(mNoNetView);
        mHydra.getView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any finished page hides the splash, including a page loaded after reloadData.
                if (mSplashview != null) {
                    mSplashview.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch views. Errors for images, scripts or other
                // subresources leave the page shown.
                if (request.isForMainFrame() && mSplashview != null && mNoNetView != null) {
                    mSplashview.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.VISIBLE);
                }
            }
        });
        // When offline at launch, the WebView and splash are hidden and the no-network view is
        // shown at once. The page stays hidden until a retry calls reloadData.
        if (!NetUtils.isConnected(this)) {
            ToastUtils.showErrorToast();
            if (mHydra != null && mHydra.getView() != null && mNoNetView != null) {
                mHydra.getView().setVisibility(View.GONE);
                mSplashview.setVisibility(View.GONE);
                mNoNetView.setVisibility(View.VISIBLE);
            }
        }
        // onNetConnected only defers to the base class, so regaining the network does not reload
        // the page; the user must tap retry.
        mNetChangeObserver = new NetChangeObserver() {
            @Override
            public void onNetConnected(NetUtils.NetType type) {
                super.onNetConnected(type);
            }

            @Override
            public void onNetDisConnect() {
                super.onNetDisConnect();
                ToastUtils.showErrorToast();
                if (mHydra != null && mHydra.getView() != null && mNoNetView != null) {
                    mHydra.getView().setVisibility(View.GONE);
                    mSplashview.setVisibility(View.GONE);
                    mNoNetView.setVisibility(View.VISIBLE);
                }
            }
        };
        // The anonymous observer holds a reference to this activity, so it is removed again in
        // onDestroy.
        NetStateReceiver.registerObserver(mNetChangeObserver);
    }

    /**
     * Makes the WebView visible again and clears its history, form data and cache, including disk
     * files. It then reloads the current page and shows the splash until onPageFinished hides it.
     */
    private void reloadData() {
        if (mHydra != null && mHydra.getView() != null) {
            mHydra.getView().setVisibility(View.VISIBLE);
            mHydra.getView().clearHistory();
            mHydra.getView().clearFormData();
            mHydra.getView().clearCache(true);
            mHydra.getView().reload();
            if(mSplashview!=null&&mNoNetView!=null){
                mSplashview.setVisibility(View.VISIBLE);
                mNoNetView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Sends the installed version name and the Android release as a JSON string to the release
     * service. A response with code 200 is mapped into an UpdateVersion and shown. Failures are
     * ignored, so the app keeps running on the current version.
     */
    public void checkVersion() {
        RequestUtil.Builder builder = null;
        AppReleaseService appReleaseService = AppReleaseService.getInstance();
        appReleaseService.init(ExamApplication.getContext(), builder);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", CommonUtils.getAPKVersionName(ExamApplication.getContext()));
        jsonObject.put("androidSystemVersion", android.os.Build.VERSION.RELEASE);
        appReleaseService.checkUpdate(EnvironmentType.RELEASE, "", jsonObject.toJSONString(), new AppReleaseListener() {
            @Override
            public void onSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject response = JSONObject.parseObject(data);
                    if (response.getInteger("code") == 200) {
                        UpdateVersion updateVersion = new UpdateVersion();
                        JSONObject jsonData = (JSONObject) response.get("data");
                        // An upPolicy of 20 stores forceUpdate 0, so closing the dialog keeps the
                        // app open. Any other value stores 1, and closing then finishes the
                        // activity.
                        if (jsonData.getInteger("upPolicy") == 20) {
                            updateVersion.setForceUpdate(0);
                        } else {
                            updateVersion.setForceUpdate(1);
                        }
                        updateVersion.setUpdatePromote(jsonData.getString("memo"));
                        updateVersion.setMasterNO(jsonData.getString("newVersion"));
                        updateVersion.setApkPath(jsonData.getString("downloadPath"));
                        showUpdateDialog(updateVersion);

                    }
                }
            }

            @Override
            public void onFail(HttpInfo info) {
                //微更新接口崩了，回调失败
            }
        });

    }
    private void showUpdateDialog(final UpdateVersion updateVersion) {
        // Shows only when the dialog is not already attached. The listener is replaced each time,
        // so agree and close act on the latest UpdateVersion.
        if (mUpdateDialog==null||!mUpdateDialog.isAdded()) {
            if(mUpdateDialog==null){
                mUpdateDialog = new UpdateDialog();
            }
            mUpdateDialog.setDismissListener(new UpdateDialog.OnDismissListener() {
                @Override
                public void onAgree() {
                    downLoadFile(updateVersion.getApkPath());
                    mUpdateDialog.dismiss();
                }

                @Override
                public void onClose() {
                    mUpdateDialog.dismiss();
                    if(updateVersion.getForceUpdate()==1){
                        HydraActivity.this.getActivity().finish();
                    }
                }
            });
            // The description and target version are set only when memo is non-empty. Otherwise
            // the dialog keeps earlier values or its defaults.
            if (!TextUtils.isEmpty(updateVersion.getUpdatePromote())) {
                mUpdateDialog.setUpdateDes("" + updateVersion.getUpdatePromote());
                mUpdateDialog.setTargetVersion(updateVersion.getMasterNO());
            }
            mUpdateDialog.show(getSupportFragmentManager(), "updatedialog");
        }
    }

    /**
     * The progress dialog is built lazily and set to null after success or error, so each later
     * download gets a fresh one. Outside taps do not close it, but cancelling it with back
     * finishes the activity.
     */
    private void downLoadFile(String apkPath) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("下载中,请稍后……");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    HydraActivity.this.getActivity().finish();
                }
            });

        }
        UpdataUtil.downLoadFile(apkPath, new DownLoadUseCallBack() {
            @Override
            public void onWaiting() {
                super.onWaiting();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                super.onCancelled(cex);
            }

            @Override
            public void onStarted() {
                super.onStarted();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // The first progress callback shows the dialog. Percent example: a total of 2000
                // and a current of 500 give 500 * 100 / 2000 = 25. A total of 0 or less shows 0
                // instead of dividing by zero.
                if (isStartDownLoad) {
                    isStartDownLoad = false;
                    progressDialog.show();
                    progressDialog.setProgress(total > 0 ? (int) ((current * 100) / total) : 0);
                } else {
                    progressDialog.setProgress(total > 0 ? (int) ((current * 100) / total) : 0);
                }
                super.onLoading(total, current, isDownloading);
            }

            @Override
            public void onSuccess(File result) {
                // Resets the flag and drops the dialog before handing the downloaded file to the
                // installer.
                isStartDownLoad=true;
                progressDialog.dismiss();
                progressDialog = null;
                //"apk文件目录" ，就开始安装
                UpdataUtil.installApk(result, HydraActivity.this.getActivity());
                super.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors do the same reset, so a later agree starts with a clean dialog and flag.
                isStartDownLoad=true;
                progressDialog.dismiss();
                progressDialog = null;
                ToastUtils.showShort("下载失败");
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Part of the HydraContainer contract. It also supplies the context for the progress dialog
     * and the activity for the finish and install calls here.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetStateReceiver.removeRegisterObserver(mNetChangeObserver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
