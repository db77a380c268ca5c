/*
 * Uploads local files to Alibaba Cloud OSS. The page supplies the endpoint, bucket and STS token
 * server through setConfig on the shared instance. Each uploadFile call builds an OSS client from
 * those values, starts an asynchronous put, and reports the outcome through UploacResultCallback.
 * setConfig has to run before the first upload, because uploadFile reads the fields as they are at
 * call time.
 */
package com.iflytek.qiming.intelligentexam.utils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.iflytek.qiming.intelligentexam.global.ExamApplication;

/**
 * 阿里云OSS文件上传：STS临时凭证取自令牌服务，文件传到 endpoint 的 bucket 中。
 * 三者由页面经 CommonPlugin.saveAppConfigInfo 给出。
 */
public class AliFileServiceUtil {
    private static AliFileServiceUtil sInstance;
    private String mEndPoint;
    private String mBucketName;
    private String mTokenServer;

    /**
     * Created lazily on the first call; synchronized so two threads cannot create two instances.
     */
    public static synchronized AliFileServiceUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AliFileServiceUtil();
        }
        return sInstance;
    }

    public void setConfig(String endPoint, String bucketName, String tokenServer) {
        mEndPoint = endPoint;
        mBucketName = bucketName;
        mTokenServer = tokenServer;
    }

    /**
     * Uploads the local file under the object key. The callback runs on the upload's thread with
     * the object's address, or with the reason of the failure.
     */
    public void uploadFile(String objectKey, String localFile, final UploacResultCallback callback) {
        // A new client is built for each upload, so a later setConfig takes effect on the next
        // upload; the credentials provider fetches temporary STS credentials from the token
        // server.
        final OSSClient oss = new OSSClient(ExamApplication.getContext(), mEndPoint,
                new OSSAuthCredentialsProvider(mTokenServer));
        oss.asyncPutObject(new PutObjectRequest(mBucketName, objectKey, localFile),
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // The address is built from the bucket and key as a public object URL,
                        // without a signature.
                        callback.uploadSuccess(result, oss.presignPublicObjectURL(request.getBucketName(), request.getObjectKey()));
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // A local or network failure comes as the client exception; otherwise the
                        // server's error comes as the service exception.
                        callback.uploadError(clientException != null ? clientException : serviceException);
                    }
                });
    }

    public interface UploacResultCallback {
        void uploadSuccess(PutObjectResult data, String url);

        void uploadError(Throwable throwable);
    }
}
