// Stand-in for the Aliyun OSS Android SDK client: a small working replacement that puts a local file
// into a bucket with one HTTP PUT to <endpoint>/<bucket>/<key>, signed with STS credentials.
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSSClient {

    private static final String TYPE = "application/octet-stream";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final String mEndpoint;
    private final OSSAuthCredentialsProvider mProvider;

    /** An endpoint without a scheme is taken as http. */
    public OSSClient(Context context, String endpoint, OSSAuthCredentialsProvider provider) {
        mEndpoint = endpoint == null || endpoint.contains("://") ? endpoint : "http://" + endpoint;
        mProvider = provider;
    }

    /** Puts the file on a new thread; the callback runs on that thread. */
    public void asyncPutObject(final PutObjectRequest request,
                               final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // This stub starts a plain thread and returns nothing. The SDK's asyncPutObject returns an
        // OSSAsyncTask that can be waited on or cancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onSuccess(request, putObject(request));
                } catch (ClientException e) {
                    callback.onFailure(request, e, null);
                } catch (ServiceException e) {
                    callback.onFailure(request, null, e);
                }
            }
        }, "oss-put").start();
    }

    private PutObjectResult putObject(PutObjectRequest request) throws ClientException, ServiceException {
        File file = new File(request.getUploadFilePath());
        if (!file.isFile()) {
            throw new ClientException("file not found: " + file, null);
        }
        String[] credentials = mProvider.getCredentials();
        String toSign = "PUT\n" + TYPE + "\n" + credentials[2] + "\n/" + request.getBucketName() + "/" + request.getObjectKey();
        try {
            Request put = new Request.Builder()
                    .url(presignPublicObjectURL(request.getBucketName(), request.getObjectKey()))
                    .header("x-oss-security-token", credentials[2])
                    .header("Authorization", "OSS " + credentials[0] + ":" + sign(credentials[1], toSign))
                    .put(RequestBody.create(MediaType.parse(TYPE), file))
                    .build();
            try (Response response = HTTP.newCall(put).execute()) {
                if (!response.isSuccessful()) {
                    throw new ServiceException(response.code(), response.body().string());
                }
                return new PutObjectResult();
            }
        } catch (IOException | RuntimeException e) {
            throw new ClientException(e.getMessage(), e);
        }
    }

    /** The object's address (readable without a signature when the bucket is public). */
    public String presignPublicObjectURL(String bucketName, String objectKey) {
        // This stub builds a path-style address (endpoint/bucket/key). The SDK puts the bucket
        // into the host name for a plain endpoint.
        return mEndpoint + "/" + bucketName + "/" + Uri.encode(objectKey, "/");
    }

    /** Base64 of the HMAC-SHA1 of the text under the secret. */
    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
