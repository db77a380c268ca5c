// Small working stand-in for com.okhttplib's OkHttpUtil (no registry serves okhttplib): the members the tree calls, over okhttp3.
package com.okhttplib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.okhttplib.callback.Callback;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs HttpInfo requests and downloads; answers come on the main thread. Calls carry the
 * request tag given to getDefault(tag)/build(tag), which cancelRequest(tag) cancels.
 */
public class OkHttpUtil {

    /** Every client derives from this one and shares its dispatcher, so cancelRequest reaches all calls. */
    private static final OkHttpClient BASE = new OkHttpClient();
    private static Builder defaults = new Builder();

    private final Builder config;
    private final Object requestTag;
    private final OkHttpClient client;

    private OkHttpUtil(Builder config, Object requestTag) {
        this.config = config;
        this.requestTag = requestTag;
        OkHttpClient.Builder b = BASE.newBuilder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.readTimeout, TimeUnit.SECONDS)
                .writeTimeout(config.writeTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(config.retryOnConnectionFailure);
        // Any non-zero cacheType gives the same plain HTTP cache in this stub, unlike okhttplib,
        // whose cache types (force network, force cache, network then cache, cache then network)
        // each choose a different strategy.
        if (config.cacheType != 0 && config.cachedDir != null) {
            if (config.cache == null) {
                config.cache = new Cache(config.cachedDir, config.maxCacheSize);
            }
            b.cache(config.cache);
        }
        if (config.showHttpLog) {
            final String tag = config.httpLogTAG;
            b.addInterceptor(chain -> {
                Response r = chain.proceed(chain.request());
                Log.d(tag, chain.request().method() + " " + chain.request().url() + " -> " + r.code());
                return r;
            });
        }
        if (config.httpsCertificate != null) {
            trustOnly(b, config.httpsCertificate);
        }
        client = b.build();
    }

    /** Settings for the default instance; build() makes them the default. */
    public static Builder init(Context context) {
        Builder b = new Builder();
        b.cachedDir = new File(context.getCacheDir(), "okhttp");
        return b;
    }

    /** Settings starting from the default ones, for one instance. */
    public static Builder Builder() {
        return defaults.copy();
    }

    public static OkHttpUtil getDefault() {
        return new OkHttpUtil(defaults, null);
    }

    /**
     * Calls made with this tag are cancelled only by an explicit cancelRequest in this stub,
     * unlike okhttplib, which also cancels an Activity's or Fragment's requests when it is
     * destroyed.
     */
    public static OkHttpUtil getDefault(Object requestTag) {
        return new OkHttpUtil(defaults, requestTag);
    }

    /** Sends the request; callback gets onSuccess for a 2xx answer, else onFailure. */
    public void doAsync(final HttpInfo info, final Callback callback) {
        client.newCall(request(info)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(info, HttpInfo.FAILURE, String.valueOf(e.getMessage()), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    String text = new String(body.bytes(), config.responseEncoding);
                    answer(info, response.isSuccessful() ? HttpInfo.SUCCESS : HttpInfo.FAILURE,
                            response.isSuccessful() ? text : "HTTP " + response.code() + " " + text, callback);
                }
            }
        });
    }

    /** Downloads the info's file on the calling thread. */
    public void doDownloadFileSync(HttpInfo info) {
        try {
            save(info, client.newCall(downloadRequest(info)).execute());
        } catch (IOException e) {
            ended(info, null, HttpInfo.FAILURE, String.valueOf(e.getMessage()));
        }
    }

    /** Downloads the info's file on a worker thread. */
    public void doDownloadFileAsync(final HttpInfo info) {
        client.newCall(downloadRequest(info)).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ended(info, null, HttpInfo.FAILURE, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                save(info, response);
            }
        });
    }

    /** Cancels the queued and running calls carrying this request tag. */
    public void cancelRequest(Object requestTag) {
        List<Call> calls = new ArrayList<>(BASE.dispatcher().queuedCalls());
        calls.addAll(BASE.dispatcher().runningCalls());
        for (Call call : calls) {
            if (requestTag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        if (config.showLifecycleLog) {
            Log.d(config.httpLogTAG, "cancelled the requests of " + requestTag);
        }
    }

    private Request request(HttpInfo info) {
        Request.Builder rb = new Request.Builder().tag(requestTag);
        if (info.requestType == HttpInfo.POST) {
            FormBody.Builder form = new FormBody.Builder(Charset.forName(config.requestEncoding));
            for (Map.Entry<String, String> p : info.params.entrySet()) {
                form.add(p.getKey(), p.getValue());
            }
            return rb.url(info.url).post(form.build()).build();
        }
        HttpUrl.Builder url = HttpUrl.get(info.url).newBuilder();
        for (Map.Entry<String, String> p : info.params.entrySet()) {
            url.addQueryParameter(p.getKey(), p.getValue());
        }
        return rb.url(url.build()).build();
    }

    private Request downloadRequest(HttpInfo info) {
        return new Request.Builder().tag(requestTag).url(info.downloadUrl).build();
    }

    /** Writes the answer's body to saveDir/saveName, reporting progress; the last report comes once the file is closed. */
    private void save(HttpInfo info, Response response) {
        File file = new File(info.saveDir != null ? info.saveDir : config.downloadFileDir, info.saveName);
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            long total = body.contentLength();
            long written = 0;
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // Each download writes the whole file from its first byte, over any earlier part,
            // unlike okhttplib, which can resume a download from where it stopped.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    written += n;
                    if (written != total) {
                        progress(info.progressCallback, written, total, false);
                    }
                }
            }
            progress(info.progressCallback, written, written, true);
            ended(info, file.getPath(), HttpInfo.SUCCESS, file.getPath());
        } catch (IOException e) {
            file.delete();
            ended(info, file.getPath(), HttpInfo.FAILURE, String.valueOf(e.getMessage()));
        }
    }

    private static void progress(final ProgressCallback cb, final long written, final long total, final boolean done) {
        final int percent = total > 0 ? (int) (written * 100 / total) : 0;
        cb.onProgressAsync(percent, written, total, done);
        onMain(() -> cb.onProgressMain(percent, written, total, done));
    }

    private static void ended(final HttpInfo info, final String filePath, int code, String detail) {
        info.setResult(code, detail);
        onMain(() -> info.progressCallback.onResponseMain(filePath, info));
    }

    private static void answer(final HttpInfo info, int code, String detail, final Callback callback) {
        info.setResult(code, detail);
        onMain(() -> {
            try {
                if (info.getRetCode() == HttpInfo.SUCCESS) {
                    callback.onSuccess(info);
                } else {
                    callback.onFailure(info);
                }
            } catch (IOException e) {
                Log.w("OkHttpUtil", "callback failed", e);
            }
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Trusts only the X.509 certificate in the given file for https. */
    private static void trustOnly(OkHttpClient.Builder b, String certificateFile) {
        try (InputStream in = new FileInputStream(certificateFile)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{tm}, null);
            b.sslSocketFactory(ssl.getSocketFactory(), tm);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot trust " + certificateFile, e);
        }
    }

    /** Client settings; timeouts in seconds. cacheType 0 means no cache, else an HTTP cache in cachedDir. */
    public static class Builder implements Cloneable {
        private int connectTimeout = 30;
        private int readTimeout = 30;
        private int writeTimeout = 30;
        private int maxCacheSize = 10 * 1024 * 1024;
        private int cacheType;
        private String httpLogTAG = "OkHttpUtil";
        private boolean showHttpLog;
        private boolean showLifecycleLog;
        private boolean retryOnConnectionFailure = true;
        private File cachedDir;
        private String downloadFileDir;
        private String responseEncoding = "UTF-8";
        private String requestEncoding = "UTF-8";
        private String httpsCertificate;
        private Cache cache;

        public Builder setConnectTimeout(int seconds) {
            connectTimeout = seconds;
            return this;
        }

        public Builder setReadTimeout(int seconds) {
            readTimeout = seconds;
            return this;
        }

        public Builder setWriteTimeout(int seconds) {
            writeTimeout = seconds;
            return this;
        }

        public Builder setMaxCacheSize(int bytes) {
            maxCacheSize = bytes;
            return this;
        }

        public Builder setCacheType(int cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        public Builder setHttpLogTAG(String tag) {
            httpLogTAG = tag;
            return this;
        }

        public Builder setShowHttpLog(boolean show) {
            showHttpLog = show;
            return this;
        }

        public Builder setShowLifecycleLog(boolean show) {
            showLifecycleLog = show;
            return this;
        }

        public Builder setRetryOnConnectionFailure(boolean retry) {
            retryOnConnectionFailure = retry;
            return this;
        }

        public Builder setCachedDir(File dir) {
            cachedDir = dir;
            return this;
        }

        /** Where a download goes when its HttpInfo names no directory. */
        public Builder setDownloadFileDir(String dir) {
            downloadFileDir = dir;
            return this;
        }

        public Builder setResponseEncoding(String encoding) {
            responseEncoding = encoding;
            return this;
        }

        public Builder setRequestEncoding(String encoding) {
            requestEncoding = encoding;
            return this;
        }

        /** Path of an X.509 certificate file: https then trusts only it. */
        public Builder setHttpsCertificate(String certificateFile) {
            httpsCertificate = certificateFile;
            return this;
        }

        /** Makes these the default settings and returns the default instance. */
        public OkHttpUtil build() {
            defaults = this;
            return new OkHttpUtil(this, null);
        }

        /** An instance whose calls carry requestTag. */
        public OkHttpUtil build(Object requestTag) {
            return new OkHttpUtil(this, requestTag);
        }

        private Builder copy() {
            try {
                return (Builder) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
