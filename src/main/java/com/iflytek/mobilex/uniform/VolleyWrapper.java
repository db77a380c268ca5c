/*
 * Runs multipart uploads with OkHttp and hands the results back on the main thread. upload adds
 * the text fields, wraps each file in a ProgressRequestBody whose byte counts become a fraction of
 * the total size, and then enqueues the call. Network failures map to TimeoutError,
 * NoConnectionError or a plain VolleyError, and non-2xx replies become a VolleyError.
 */
package com.iflytek.mobilex.uniform;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.hydra.framework.http.ProgressRequestBody;
import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 执行HTTP请求，结果在主线程回调
 */
public class VolleyWrapper {

    public interface IResponseListener {
        void onResponse(String resp);

        void onError(VolleyError volleyError);
    }

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so every listener call runs on the UI thread, whichever OkHttp
     * thread finished the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * multipart/form-data上传：fields为表单字段，files按表单名分组，进度按已发送字节计算
     */
    public void upload(String url, Map<String, String> fields, Map<String, List<File>> files,
                       final IResponseListener listener, final IProgressListener progressListener) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.addFormDataPart(field.getKey(), field.getValue());
        }
        long total = 0;
        for (List<File> list : files.values()) {
            for (File file : list) {
                total += file.length();
            }
        }
        // max(total, 1) prevents division by zero when there are no files or all are empty; for
        // example, files of 300 and 700 bytes give totalBytes 1000.
        final long totalBytes = Math.max(total, 1);
        long completed = 0;
        try {
            for (Map.Entry<String, List<File>> entry : files.entrySet()) {
                for (File file : entry.getValue()) {
                    // Each body gets the byte count of the files added before it, e.g. 0 for a
                    // first 300-byte file and 300 for a second file. The listener divides whatever
                    // count it receives by totalBytes. Each file's stream is opened here, before
                    // the request exists.
                    body.addFormDataPart(entry.getKey(), file.getName(), new ProgressRequestBody(
                            new FileInputStream(file), OCTET_STREAM, completed,
                            new ProgressRequestBody.ProgressListener() {
                                @Override
                                public void transferred(long bytes) {
                                    if (progressListener != null) {
                                        progressListener.onProgress((double) bytes / totalBytes);
                                    }
                                }
                            }));
                    completed += file.length();
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file ends the upload before any request is sent, and the
            // error still reaches the listener on the main thread.
            deliverError(listener, new VolleyError(e));
            return;
        }
        mClient.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // SocketTimeoutException becomes TimeoutError, and refused connections or failed
                // host lookups become NoConnectionError. Any other IOException, including a
                // cancelled call, becomes a plain VolleyError.
                if (e instanceof SocketTimeoutException) {
                    deliverError(listener, new TimeoutError(e));
                } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
                    deliverError(listener, new NoConnectionError(e));
                } else {
                    deliverError(listener, new VolleyError(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body on the OkHttp thread and closes it, so only a
                // String crosses to the main thread.
                final String resp = response.body().string();
                if (!response.isSuccessful()) {
                    // For example, a 500 reply with body oops produces the message HTTP 500: oops.
                    deliverError(listener, new VolleyError("HTTP " + response.code() + ": " + resp));
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A listener is required, since both the success path and the error path
                        // call it unconditionally.
                        listener.onResponse(resp);
                    }
                });
            }
        });
    }

    private void deliverError(final IResponseListener listener, final VolleyError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
