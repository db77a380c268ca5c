/*
 * Receives download commands from the JS bridge and passes work to the DownLoaderManger singleton.
 * The single-file and multi-file calls check the network and parameters, then resolve the target
 * directory, which must stay inside HydraConstants.SDCARD_PATH. They queue one FileDownloader per
 * URL, and all of them share mDownloadTaskCallback. That callback sends progress and completion
 * back on whichever JsMessage started a download most recently, with running updates throttled to
 * one per second. Other calls pause, resume or cancel tasks by URL, or open DownTaskActivity.
 * Changing the page cancels every task, deletes the files and tears the manager down.
 */
package com.iflytek.plugin.download;

import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.plugin.download.config.Config;
import com.iflytek.plugin.download.config.SysCode;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.storage.DbHelper;
import com.iflytek.plugin.download.ui.DownTaskActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPlugin extends HydraPlugin {


    /**
     * Tag used for every UnicLog line written by this plugin.
     */
    private static final String PLUGIN_NAME = DownloadPlugin.class.getSimpleName();
    private static final String PARAM_URL = "url";
    private static final String PARAM_MAX_CHANNEL = "maxChannel";
    private static final String PARAM_OVERRIDE_FILE = "overrideFile";
    private static final String PARAM_URLS = "urls";
    private static final String PARAM_DOWNLOAD_DIR = "downloadDir";
    private static final String PARAM_TASK_ID = "taskId";
    private static final String PARAM_IS_DELETE_FILE = "isDeleteFile";
    /**
     * Smallest gap, in milliseconds, between two status-1 progress callbacks sent to JS.
     */
    private static final long MIN_CALLBACK_INTERVAL = 1000L;

    /** 上次通知回调时间 */
    private long mLastSendTime = System.currentTimeMillis();

    /**
     * The range check in executeTask depends on these three values being contiguous from OP_START
     * to OP_CANCEL.
     */
    private static final int OP_START = 0;
    private static final int OP_PAUSE = 1;
    private static final int OP_CANCEL = 2;

    /**
     * Overwritten by download and downloadFiles, so starting a new download sends the progress of
     * older tasks to the new caller too.
     */
    private JsMessage mJsMessage;

    static {
        // Registers the plugin's error codes with their message strings, so that calls such as
        // sendError(jsMessage, 70027) can report text for them.
        ErrorMessage.add(70027, com.iflytek.hydra.framework.R.string.download_dir_unavailable);
        ErrorMessage.add(70028, com.iflytek.hydra.framework.R.string.duplicate_download_task);
        ErrorMessage.add(70029, com.iflytek.hydra.framework.R.string.download_fail);
        ErrorMessage.add(70031, com.iflytek.hydra.framework.R.string.download_listen_for_nothing);
        ErrorMessage.add(70030, com.iflytek.hydra.framework.R.string.download_has_stopped);
    }


    public DownloadPlugin(HydraEngine engine) {
        super(engine);
        // The download database is set up with the application context, so it does not hold a
        // reference to the page.
        DbHelper.init(mContext.getApplicationContext());
    }

    @Override
    public void onPageChanged(String newPage) {
        super.onPageChanged(newPage);
        // Leaving a page also cancels downloads that page started, with their files deleted.
        stopTask();
    }

    /**
     * 获取下载路径
     */
    private String getDownloadDir(String dir) {
        // Returns the default directory when dir is empty. Otherwise it returns the absolute path
        // of dir under SDCARD_PATH, or null when the result would lie outside it. For example,
        // "../x" is rejected.
        String downloadDir;

        if (TextUtils.isEmpty(dir)) {
            downloadDir = SysCode.DEFAULT_DOWNLOAD_DIR;
        } else {
            File file = new File(HydraConstants.SDCARD_PATH, dir);
            if (!isInsideBaseDir(new File(HydraConstants.SDCARD_PATH, ""), file)) {
                return null;
            }
            downloadDir = file.getAbsolutePath();
        }
        return downloadDir;
    }

    /**
     * 判断目录是否位于基础目录之内
     */
    private boolean isInsideBaseDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as base "/a/sd" from matching "/a/sdx".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Equality lets the base directory itself count as inside it.
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (java.io.IOException e) {
            // A path that cannot be made canonical counts as outside, so callers report error
            // 70027.
            return false;
        }
    }

    /**
     * 单个下载
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void download(JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        JSONObject params = jsMessage.parameters;

        // A network type of 0 is taken to mean there is no connection, and the call ends before
        // any parameters are read.
        int netType = NetworkUtils.getNetworkModel(mContext);
        if (netType == 0) {
            sendError(jsMessage, JsResult.HAS_NO_NETWORK);
            return;
        }

        // isNull catches both a missing key and a JSON null, and the empty check below also
        // rejects "".
        if (params.isNull(PARAM_URL)) { //参数错误
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URL);
            return;
        }

        String url = params.getString(PARAM_URL);
        if (TextUtils.isEmpty(url)) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URL);
            return;
        }

        boolean isOverrideFile = false;//有同名文件时是否覆盖原有文件，默认为否
        String downloadPath = null;//下载路径

        if (!params.isNull(PARAM_OVERRIDE_FILE)) {
            isOverrideFile = params.getBoolean(PARAM_OVERRIDE_FILE);
        }

        // If the key is absent, null goes to getDownloadDir, which then picks the default
        // directory.
        if (!params.isNull(PARAM_DOWNLOAD_DIR)) {
            downloadPath = params.getString(PARAM_DOWNLOAD_DIR);
        }
        //获取下载路径
        downloadPath = getDownloadDir(downloadPath);
        if (downloadPath == null) {
            sendError(jsMessage, 70027);
            return;
        }

        //检查下载任务是否存在
        if (DownLoaderManger.getInstance().isExist(url)) {
            sendError(jsMessage, 70028);
            return;
        }
        //添加下载任务
        DownLoaderManger.getInstance().addTask(new FileDownloader(new FileInfo(url, downloadPath), mDownloadTaskCallback), isOverrideFile);

    }

    /**
     * 多文件下载
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void downloadFiles(JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        JSONObject args = jsMessage.parameters;

        int netType = NetworkUtils.getNetworkModel(mContext);
        if (netType == 0) {
            sendError(jsMessage, JsResult.HAS_NO_NETWORK);
            return;
        }
        UnicLog.i(PLUGIN_NAME, "args=" + args.toString());
        if (args.isNull(PARAM_URLS)) { //参数错误
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URLS);
            return;
        }

        //设置最大通道数量
        if (!args.isNull(PARAM_MAX_CHANNEL)) {

            // Only 1 to 10 is accepted. Config is global, so a valid value stays in force for
            // later tasks even if this call fails further on.
            int num = args.getInt(PARAM_MAX_CHANNEL);
            if (num > 0 && num <= 10) {
                Config.setMaxChannel(args.getInt(PARAM_MAX_CHANNEL));
            } else {
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_MAX_CHANNEL);
                return;
            }
        }

        boolean isOverrideFile = false;//有同名文件时是否覆盖原有文件，默认为否
        String downloadPath = null;//下载路径

        if (!args.isNull(PARAM_OVERRIDE_FILE)) {
            isOverrideFile = args.getBoolean(PARAM_OVERRIDE_FILE);
        }

        if (!args.isNull(PARAM_DOWNLOAD_DIR)) {
            downloadPath = args.getString(PARAM_DOWNLOAD_DIR);
        }
        //获取下载路径
        downloadPath = getDownloadDir(downloadPath);
        if (downloadPath == null) {
            sendError(jsMessage, 70027);
            return;
        }

        List<String> urllist = new ArrayList<>();
        if (!args.isNull(PARAM_URLS)) {//参数中含有url
            // urls holds JSON array text, so "[\"u1\",\"u2\"]" queues two tasks, and text that is
            // not an array throws JSONException to the caller.
            String params = args.getString(PARAM_URLS);
            if (TextUtils.isEmpty(params)) {
                sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URLS);
                return;
            }
            urllist = parseParams(params);
        }

        // Each URL is added without the isExist check that download makes.
        for (String url : urllist) {
            //添加下载任务
            DownLoaderManger.getInstance().addTask(new FileDownloader(new FileInfo(url, downloadPath), mDownloadTaskCallback), isOverrideFile);
        }
    }

    /**
     * 执行下载任务
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void executeTask(JsMessage jsMessage) throws JSONException {
        JSONObject args = jsMessage.parameters;
        UnicLog.i(PLUGIN_NAME, "args=" + args.toString());
        if (args.isNull(PARAM_URL)) { //参数错误
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URL);
            return;
        }

        if (args.isNull(PARAM_TASK_ID)) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_TASK_ID);
            return;
        }
        // getInt throws JSONException for a value that is not numeric, and numbers outside 0 to 2
        // are rejected just below.
        final int taskId = args.getInt(PARAM_TASK_ID);
        if (taskId < OP_START || taskId > OP_CANCEL) {
            sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_TASK_ID);
            return;
        }

        String url = args.getString(PARAM_URL);
        if (TextUtils.isEmpty(url)) { //参数错误
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URL);
            return;
        }

        // 0 resumes, 1 pauses and 2 cancels; this cancel uses the overload without a delete-file
        // flag.
        switch (taskId) {
            case OP_START:
                DownLoaderManger.getInstance().resumeDownloadTask(url);
                break;
            case OP_PAUSE:
                DownLoaderManger.getInstance().pauseDownloadTask(url);
                break;
            case OP_CANCEL:
                DownLoaderManger.getInstance().cancelDownloadTask(url);
                break;
            default:
        }
        // Success is reported as soon as the request reaches the manager, not when the operation
        // completes.
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 删除下载任务
     *
     * @param jsMessage
     * @throws JSONException
     */
    public void cancel(JsMessage jsMessage) throws JSONException {
        JSONObject args = jsMessage.parameters;
        UnicLog.i(PLUGIN_NAME, "args=" + args.toString());

        boolean isDeleteFile = false;

        if (!args.isNull(PARAM_IS_DELETE_FILE)) {
            isDeleteFile = args.getBoolean(PARAM_IS_DELETE_FILE);
        }

        // A missing url means cancel every task, while a url that is present but empty is a value
        // error.
        if (args.isNull(PARAM_URL)) { //无参数表示取消所有任务
            DownLoaderManger.getInstance().cancelAllTask(isDeleteFile);
        } else {
            String url = args.getString(PARAM_URL);
            if (TextUtils.isEmpty(url)) {//有参数但是没值，错误码
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_URL);
                return;
            } else {
                DownLoaderManger.getInstance().cancelDownloadTask(url, isDeleteFile);
            }
        }
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * 下载任务回调
     */
    private DownloadTaskCallback mDownloadTaskCallback = new DownloadTaskCallback() {
        @Override
        public void callback(DownloadResponse entity) {
            // Example: status 1 is sent at t=0 and dropped at t=400. A status of 2 at t=600 is
            // sent and resets the clock, so status 1 is dropped at t=1500 and sent at t=1600.
            long curTime = System.currentTimeMillis();
            long timeInterval = curTime - mLastSendTime;
            int status = entity.getStatus();
            // 状态为1时按最小间隔节流，其余状态立即回调
            if (timeInterval >= MIN_CALLBACK_INTERVAL || status != 1) {
                UnicLog.i(PLUGIN_NAME, JsonUtil.toJson(entity));
                // A finished task gets a plain OK result, while unfinished ones are marked
                // STATUS_RUNNING.
                if (entity.finished) {
                    sendResult(mJsMessage, JsResult.OK, JsonUtil.toJson(entity));
                } else {
                    sendResult(mJsMessage, new JsResult(JsResult.OK, JsonUtil.toJson(entity), JsResult.STATUS_RUNNING));
                }
                mLastSendTime = curTime;
            }
        }
    };

    //解析json数组字符串
    private ArrayList<String> parseParams(String urls) throws JSONException {
        // Each element is turned into text by getString, and anything that is not an array throws
        // JSONException.
        JSONArray jsonArray = new JSONArray(urls);
        ArrayList<String> urllist = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            urllist.add(jsonArray.getString(i));
        }
        return urllist;
    }

    //跳转到下载Activity页面
    public void downloadTask(JsMessage jsMessage) throws JSONException {
        // Runs the same checks as downloadFiles but hands the URLs to DownTaskActivity instead of
        // queuing them. It also leaves mJsMessage unchanged.
        JSONObject args = jsMessage.parameters;

        int netType = NetworkUtils.getNetworkModel(mContext);
        if (netType == 0) {
            sendError(jsMessage, JsResult.HAS_NO_NETWORK);
            return;
        }
        UnicLog.i(PLUGIN_NAME, "args=" + args.toString());
        if (args.isNull(PARAM_URLS)) { //参数错误
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URLS);
            return;
        }

        //设置最大通道数量
        if (!args.isNull(PARAM_MAX_CHANNEL)) {

            int num = args.getInt(PARAM_MAX_CHANNEL);
            if (num > 0 && num <= 10) {
                Config.setMaxChannel(args.getInt(PARAM_MAX_CHANNEL));
            } else {
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_MAX_CHANNEL);
                return;
            }
        }

        boolean isOverrideFile = false;//有同名文件时是否覆盖原有文件，默认为否
        String downloadPath = null;//下载路径

        if (!args.isNull(PARAM_OVERRIDE_FILE)) {
            isOverrideFile = args.getBoolean(PARAM_OVERRIDE_FILE);
        }

        if (!args.isNull(PARAM_DOWNLOAD_DIR)) {
            downloadPath = args.getString(PARAM_DOWNLOAD_DIR);
        }
        //获取下载路径
        downloadPath = getDownloadDir(downloadPath);
        if (downloadPath == null) {
            sendError(jsMessage, 70027);
            return;
        }

        ArrayList<String> urllist = null;
        if (!args.isNull(PARAM_URLS)) {
            String params = args.getString(PARAM_URLS);
            if (TextUtils.isEmpty(params)) {
                sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_URLS);
                return;
            }
            urllist = parseParams(params);
        }

        // urllist cannot be null here, because a missing urls key returned earlier.
        startTaskActivity(urllist, downloadPath, isOverrideFile);
        sendResult(jsMessage, JsResult.success());
    }

    private void startTaskActivity(ArrayList<String> urllist, String downloadDir, boolean isOverrideFile) {
        Intent intent = new Intent(mContext, DownTaskActivity.class);
        intent.putStringArrayListExtra("urllist", urllist);
        intent.putExtra("mDownloadDir", downloadDir);
        intent.putExtra("overrideFile", isOverrideFile);
        mContext.startActivity(intent);
    }


    private void stopTask() {
        // Tasks are cancelled, and their files deleted, before the manager is torn down.
        DownLoaderManger.getInstance().cancelAllTask(true);
        DownLoaderManger.getInstance().destory();
    }
}
