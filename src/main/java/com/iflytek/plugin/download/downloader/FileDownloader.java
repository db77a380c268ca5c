/*
 * Downloads one file over HTTP with resume support, meant to run on a worker thread. run reports
 * the start, then prepareConnection probes the length with a separate GET, creates the directory
 * and opens a connection. download then requests a Range from the recorded finished offset and, on
 * a 206 reply, streams into a temp file beside the final path, renaming it when the stream ends.
 * cancel sets status 4 and setDownloadStatus can set 5 for pause; the read loop checks both on
 * every chunk. Progress, errors and completion each update FileInfo, persist it through DbHelper
 * and report through the inherited callback.
 */
package com.iflytek.plugin.download.downloader;

import android.text.TextUtils;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.StreamUtils;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通过单个HTTP连接断点续传下载文件，并回调下载进度
 *
 */
public class FileDownloader extends BaseFileDownloader {

    // 下载打印Log的TAG
    private static final String TAG = FileDownloader.class
            .getSimpleName();

    // 超时时间定为30s
    private static final int TIMEOUT_DELAY = 30 * 1000; // ms
    /**
     * 服务器返回的真正文件名
     */
    private String realFilePath;
    private static final String TEMP_FILE_SUFFIX = "tempFile";
    /**
     * Reference point for throttling progress reports and measuring speed, moved forward after
     * each report.
     */
    private long mLastSendTime = 0;
    /**
     * Set to the resume offset in download, so the first speed figure ignores bytes fetched by an
     * earlier run.
     */
    private long mLastPosition;

    /**
     * 更新下载进度的间隔时间
     */
    private static final long MIN_CALLBACK_INTERVAL = 1000l;
    /**
     * 临时文件名
     */
    private String tempFileName;

    public FileDownloader(FileInfo info,
                          DownloadTaskCallback downloadTaskcallback) {
        super(info, downloadTaskcallback);
        // 最后一次发送消息的时刻
        mLastSendTime = System.currentTimeMillis();
    }

    /**
     * fetchLength runs first so that info and entity hold the total size before the Range header is
     * built. Returns null, after reporting an error, if the directory cannot be created or the
     * connection cannot be opened.
     */
    protected HttpURLConnection prepareConnection() {
        fetchLength();
        HttpURLConnection connection = null;
        File file = new File(mDownloadDir);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (!result) {
                callbackError();
                // 文件不可写异常
                UnicLog.e(TAG, "文件不可写异常");
                return null;
            }
        }
        try {
            connection = createConnection(mDownloadUrl);
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            callbackError();
        }
        return connection;
    }

    /**
     * 获取下载的文件长度
     */
    private void fetchLength() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(info.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3 * 1000);
            int len = -1;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                len = conn.getContentLength();
            }
            // A non-200 reply, a missing length (-1) or 0 leaves info and entity with whatever
            // length they already held.
            if (len <= 0) {
                return;
            }
            info.setLength(len);
            entity.setSize(len);
        } catch (Exception e) {
            e.printStackTrace();
            UnicLog.e(TAG, e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    UnicLog.e(TAG, e.getMessage(), e);
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void run() {
        // Resets the status and reports it before any network work starts.
        super.downloadStatus = 0;
        callback(this.downloadStatus, this.downloadsize, this.progress,
                this.speed);
        HttpURLConnection connection = prepareConnection();
        if (connection == null) {
            UnicLog.e(TAG, "connection连接为空");
            callbackError();
            return;
        }

        // 已暂停则不再下载
        if (downloadStatus == 5) {
            return;
        }
        download(connection);

    }

    private void download(HttpURLConnection connection) {
        RandomAccessFile tempAccessFile = null;
        InputStream ips = null;
        File file = null;
        // Persists status 1 before the request so the stored record shows the task as running.
        downloadStatus = 1;
        info.setStatus(1);
        helper.updateData(info);
        callback(this.downloadStatus, this.downloadsize, this.progress,
                this.speed);
        long downloadPosition = 0;
        String tempFilePath = null;
        try {
            // 已经下载的长度
            downloadPosition = info.getFinished();
            mLastPosition = downloadPosition;
            // Resumes from the bytes already recorded: finished 4096 and length 10000 send
            // "bytes=4096-10000", an unknown length (0) sends "bytes=4096-". Only a 206 reply is
            // accepted, so a server that ignores Range ends in error.
            connection.setRequestProperty("Range", "bytes=" + downloadPosition
                    + "-" + (info.getLength() > 0 ? info.getLength() : ""));
            // getResponseCode sends the request, so connection failures are thrown from here.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // Resolving the name may pick a numbered name or delete an existing file. The temp
                // file is the final path with TEMP_FILE_SUFFIX appended.
                realFilePath = getDownloadFilePath(mDownloadDir, connection);
                // 临时文件的路径
                tempFilePath = realFilePath + TEMP_FILE_SUFFIX;
                tempFileName = info.getFileName() + TEMP_FILE_SUFFIX;
                tempAccessFile = new RandomAccessFile(tempFilePath, "rwd");
                // Seeks to the resume offset so new bytes follow the ones already in the temp
                // file. Mode "rwd" writes content synchronously to storage.
                tempAccessFile.seek(downloadPosition);
                ips = connection.getInputStream();
                int len = -1;
                byte[] buffer = new byte[1024 * 128];
                long downloadSize = info.getFinished();
                // 状态4为取消
                while (downloadStatus != 4
                        && (len = ips.read(buffer)) != -1) {
                    tempAccessFile.write(buffer, 0, len);
                    downloadSize += len;
                    // 已下载大小
                    info.setFinished(downloadSize);
                    callbackListener(downloadSize, info.getLength());

                    // 状态5为暂停
                    if (downloadStatus == 5) {
                        helper.updateData(info);
                        downloadStatus = 5;
                        speed = 0f;
                        this.downloadsize = downloadSize;
                        callback(this.downloadStatus, this.downloadsize,
                                this.progress, this.speed);
                        return;
                    }

                }// end while

                // Renames only when the stream ended normally with the task still in status 1.
                if (downloadStatus == 1) {
                    file = new File(tempFilePath);
                    File realFile = new File(realFilePath);
                    // 将临时文件重命名为正式文件
                    if (file.exists() && file.renameTo(realFile)) {
                        callbackFinished(info.getLength());
                    } else {
                        UnicLog.e(TAG, "临时文件命名失败");
                        callbackError();
                    }
                }
            } else {
                callbackError();
            }

        } catch (InterruptedIOException ex) {
            UnicLog.w(TAG, ex.getMessage(), ex);
            if (downloadStatus == 5) {
                helper.updateData(info);
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else if (downloadStatus == 4) {
                if (helper.isExist(info)) {
                    helper.deleteData(info.getUrl());
                }
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else if (downloadStatus == 1) {
                downloadStatus = 5;
                info.setStatus(5);
                helper.updateData(info);
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else {
                callbackError();
            }

        } catch (IllegalStateException ex) {
            UnicLog.e(TAG, ex.getMessage(), ex);
            if (downloadStatus == 5) {
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else if (downloadStatus == 4) {
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else {
                callbackError();
            }
        } catch (ConnectException ex) {
            UnicLog.e(TAG, ex.getMessage(), ex);
            callbackError();
        } catch (SocketException ex) {
            UnicLog.e(TAG, ex.getMessage(), ex);
            if (downloadStatus == 1) {
                downloadStatus = 5;
                info.setStatus(5);
                helper.updateData(info);
                callback(this.downloadStatus, this.downloadsize, this.progress,
                        this.speed);
            } else {
                callbackError();
            }
        } catch (Exception ex) {
            UnicLog.e(TAG, ex.getMessage(), ex);
            callbackError();
        } finally {
            // Runs on every path, including the early return on pause.
            StreamUtils.close(tempAccessFile);
            StreamUtils.close(ips);
        }
    }

    private HttpURLConnection createConnection(String url) throws IOException {
        URL downUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) downUrl.openConnection();
        // Both connect and read waits are 30 seconds.
        conn.setConnectTimeout(TIMEOUT_DELAY);
        conn.setReadTimeout(TIMEOUT_DELAY);
        return conn;
    }

    /**
     * 获取服务器返回的真实下载文件名
     */
    protected String getDownloadFilePath(String dir, URLConnection conn) {
        String fileName = null;
        URL url = conn.getURL();
        UnicLog.i(TAG, "absUrl= " + url);
        String value = conn.getHeaderField("Content-Disposition");
        // Example: 'attachment; filename="a b.txt"; size=3' splits to '"a b.txt"; size=3', drops
        // everything from the first ';', then the quotes, giving 'a b.txt'.
        if ((value != null) && (value.contains("filename="))) {
            String[] strArray = value.split("filename=");
            if (strArray.length > 1) {
                fileName = strArray[1].replaceAll(";.*", "").replace("\"", "");
            }
        } else if (url == null) {
            fileName = null;
        } else {
            // getFile keeps the query string, so "/files/app.apk?v=2" becomes "app.apk?v=2" after
            // the last slash is cut.
            fileName = url.getFile();
        }

        if (fileName != null) {
            int index = fileName.lastIndexOf("/");
            if (index != -1) {
                fileName = fileName.substring(index + 1, fileName.length());
            }
        }
        try {
            // Decodes percent and plus escapes, e.g. "my%20file+1.txt" becomes "my file 1.txt". A
            // null name throws here, is logged, stays null and falls through to the timestamp
            // name.
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {
            UnicLog.e(TAG, e.getMessage(), e.getCause());
        }
        if (fileName != null) {
            // 解码后再次去掉路径部分，防止文件写到下载目录之外
            fileName = new File(fileName).getName();
        }
        if (TextUtils.isEmpty(fileName)) {
            // Fallback name is 14 digits, year through second, with no extension.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            fileName = df.format(new Date());
        }

        File downloadFile = new File(dir, fileName);
        // Only the final name is checked; an existing file is deleted when overrideFile is set,
        // otherwise a numbered name is chosen.
        if (FileUtils.isFileExist(downloadFile.getAbsolutePath())) {
            if (overrideFile) {
                FileUtils.deleteFile(downloadFile.getAbsolutePath());
            } else {
                fileName = generateUniqueFileName(dir, fileName);
            }
        }

        // Writes the chosen name back so info, the listener's entity and the temp file name built
        // from it all agree.
        info.setFileName(fileName);
        entity.setFileName(fileName);
        // 构建下载文件的绝对路径
        downloadFile = new File(dir, fileName);
        return downloadFile.getAbsolutePath();
    }

    /**
     * 返回请求失败状态
     */
    private void callbackError() {
        // 删除临时文件
        if (tempFileName != null) {
            // tempFileName is set only after a 206 reply, so errors before that have no temp file
            // to delete.
            File tempFile = new File(mDownloadDir, tempFileName);
            if (FileUtils.isFileExist(tempFile.getAbsolutePath())) {
                FileUtils.deleteFile(tempFile.getAbsolutePath());
            }
        }

        // Persists the error status before reporting it.
        info.setStatus(3);
        helper.updateData(info);
        downloadStatus = 3;
        callback(this.downloadStatus, this.downloadsize, this.progress, this.speed);
    }

    /**
     * 返回请求完成状态给回调
     */
    private void callbackFinished(long length) {
        // Forces progress to 100 and size to the full length, whatever the last throttled report
        // showed.
        entity.finished = true;
        downloadStatus = 2;
        info.setStatus(2);
        helper.updateData(info);
        progress = 100f;
        downloadsize = length;
        callback(this.downloadStatus, this.downloadsize, this.progress, this.speed);
    }

    /**
     * 返回下载进度情况
     */
    private void callbackListener(long downloadSize, long length) {

        if (downloadStatus == 2) {
            return;
        }
        if (downloadStatus == 4) {
            return;
        }

        long time = System.currentTimeMillis();
        long interval = time - mLastSendTime;
        // Example: 2500 of 10000 bytes gives 25.0. With an unknown length (0) the ratio is
        // infinite, so the check below returns and no progress is reported.
        float progress = downloadSize * 100.0f / length;

        // Reports at most once per MIN_CALLBACK_INTERVAL; skipped chunks are still counted in the
        // next report.
        if (interval < MIN_CALLBACK_INTERVAL) {
            return;
        }

        // 100 percent is left to callbackFinished, which runs after the rename.
        if (progress >= 100.0f) {
            return;
        }

        // Keeps a pending pause (5) from being overwritten before the loop sees it.
        if (downloadStatus != 5) {
            downloadStatus = 1;
        }

        // Speed in KB/s since the last report: 262144 bytes over 2000 ms gives 256 / 2 = 128.
        this.speed = (downloadSize - this.mLastPosition) / 1024.0f
                / (interval / 1000.0f);
        this.downloadsize = downloadSize;
        this.progress = progress;
        callback(this.downloadStatus, this.downloadsize, this.progress,
                this.speed);

        // update mLastPosition and mLastSendTime
        mLastPosition = downloadSize;
        mLastSendTime = time;
    }

    /**
     * 根据文件名命名规则，为文件命名
     *
     * @param downloadDir 下载目录
     * @param fileName    服务器返回的真实文件名
     * @return 文件名
     */
    private String generateUniqueFileName(String downloadDir,
                                          String fileName) {
        // Counts up from 1 and returns the first name with no existing file, adding the dot and
        // extension only when there is one. For example, with report(1).pdf taken, report.pdf
        // becomes report(2).pdf.
        String fileNameNoEx = FileUtils.getFileNameWithoutExtension(fileName);
        String ext = FileUtils.getFileExtension(fileName);
        int count = 1; // first duplicate
        String strFileName;
        File downloadFile = null;
        do {
            strFileName = fileNameNoEx + "(" + count + ")" + (TextUtils.isEmpty(ext) ? "" : "." + ext);
            downloadFile = new File(downloadDir, strFileName);
            count++;
        } while (FileUtils.isFileExist(downloadFile
                .getAbsolutePath()));

        return strFileName;
    }

    /**
     * 取消下载任务
     *
     * @param isDeletefile 是否删除文件
     */
    @Override
    public void cancel(boolean isDeletefile) {
        // Only a finished task with deletion requested removes the final file. Any other case sets
        // status 4, which stops the read loop and skips the rename.
        if (downloadStatus == 2 && isDeletefile) {
            FileUtils.deleteFile(realFilePath);
        } else {
            downloadStatus = 4;
            File file = null;
            // The temp file can be deleted only once a 206 reply has named it; before that nothing
            // is on disk.
            if (tempFileName != null) {
                file = new File(mDownloadDir, tempFileName);
                if (isDeletefile && file.exists()) {
                    FileUtils.deleteFile(file.getAbsolutePath());
                }
            }
        }
    }
}
