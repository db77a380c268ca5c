/*
 * Shield SDK app that turns request descriptions into ApiRequest objects and sends them
 * asynchronously. The constructor copies the configuration into the inherited BaseApp fields and
 * throws if a required one is empty. The RequestParam form fills in defaults, while the legacy
 * form is always an HTTPS POST with form parameters. For HTTPS, each call builds a new
 * OkHttpClient whose trust store holds only the certificate asset gateway.cer. That client is
 * installed on the shared apiClient before asyncInvoke.
 */
package com.iflytek.plugin.gateway;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiClient;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.BaseApp;
import com.iflytek.hydra.framework.HydraLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class HydraGatewayApp extends BaseApp {

    /**
     * Group used whenever the caller gives no group id.
     */
    private static final String DEFAULT_GROUP_ID = "hydra_default_group_id";

    private Context mContext;

    HydraGatewayApp(Context context, IGateWayConfig config) {
        // Runs first, so an incomplete configuration throws before the context and apiClient are
        // set.
        initAndCheckConfig(config);
        mContext = context;
        apiClient = new ApiClient();
    }

    public <T> void request(RequestParam param, ApiCallback<T> callback, Object tag) throws JSONException {
        String path = param.getPath();
        if (TextUtils.isEmpty(path)) {
            throw GatewayException.createMissParamException();
        }
        String group = TextUtils.isEmpty(param.getGroupId()) ? DEFAULT_GROUP_ID : param.getGroupId();
        // A lower-case scheme such as "https" becomes "HTTPS" and so still gets the pinned client
        // below.
        String scheme = TextUtils.isEmpty(param.getScheme()) ? "HTTPS" : param.getScheme().toUpperCase();
        // valueOf throws IllegalArgumentException for an unknown name such as "FETCH"; the plugin
        // reports that as ERROR_UNDEF.
        Method method = TextUtils.isEmpty(param.getMethod()) ?
                Method.POST : Method.valueOf(param.getMethod().toUpperCase());
        ApiRequest apiRequest = new ApiRequest(scheme, method, path, param.isEncrypt() ? 1 : 0, group);
        List<RequestParam.ParamDetail> params = param.getParameter();
        if (params != null && !params.isEmpty()) {
            for (RequestParam.ParamDetail detail : params) {
                // Defaults to FORM; the same valueOf rule applies to unknown position names.
                ParamPosition position = TextUtils.isEmpty(detail.getPosition()) ?
                        ParamPosition.FORM : ParamPosition.valueOf(detail.getPosition().toUpperCase());
                apiRequest.addParam(detail.getName(), detail.getValue(), position, detail.isRequired());
            }
        }
        // HTTP calls leave in place whatever client an earlier call set on apiClient.
        if ("HTTPS".equals(scheme)) {
            apiClient.setOkHttpClient(getSafeClient());
        }
        asyncInvoke(apiRequest, callback, tag);
    }

    public <T> void request(String path, JSONObject params, ApiCallback<T> callback, Object tag) throws JSONException {
        if (TextUtils.isEmpty(path)) {
            throw GatewayException.createMissParamException();
        }
        ApiRequest apiRequest = new ApiRequest("HTTPS", Method.POST, path, 0, DEFAULT_GROUP_ID);
        if (params != null) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // getString coerces numbers and nested values to their string form; every entry
                // goes out as an optional form field.
                String value = params.getString(key);
                apiRequest.addParam(key, value, ParamPosition.FORM, false);
            }
        }
        apiClient.setOkHttpClient(getSafeClient());
        asyncInvoke(apiRequest, callback, tag);
    }

    private void initAndCheckConfig(IGateWayConfig config) {
        // Ports are copied but not checked, so zero passes the check below.
        appId = config.getAppId();
        appSecret = config.getAppSecret();
        host = config.getHost();
        httpPort = config.getHttpPort();
        httpsPort = config.getHttpsPort();
        stage = config.getStage();
        publicKey = config.getPublicKey();
        boolean incompleteConfig = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret) ||
                TextUtils.isEmpty(host) || TextUtils.isEmpty(stage) || TextUtils.isEmpty(publicKey);
        if (incompleteConfig) {
            throw GatewayException.createIncompleteConfigException();
        }
    }

    private OkHttpClient getSafeClient() {
        // Called before the try, so a missing or unreadable asset keeps its own error code instead
        // of becoming SSL_INIT_FAIL.
        InputStream inputStream = readCertification();
        try {
            //初始化证书
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            //获取证书类型，生成密钥仓库
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //对密钥仓库进行操作
            keyStore.load(null);
            // load(null) creates an empty store, and the one certificate is added under the alias
            // "0".
            keyStore.setCertificateEntry("0", certificateFactory.generateCertificate(inputStream));
            //初始化SSLContext
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            //将信任管理器对象放入上下文中
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            return new OkHttpClient().newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .hostnameVerifier(new HostnameVerifier() {
                        // Delegates to OkHttp's standard verifier, so the host name must match the
                        // names in the server certificate.
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            //主机名须与证书上的名称相符
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    })
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            // Any failure while parsing the certificate or setting up TLS is reported as
            // SSL_INIT_FAIL.
            throw GatewayException.createSSLInitException();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    HydraLog.e(e);
                }
            }
        }
    }

    /**
     * Copies the asset into an okio Buffer so that the returned stream does not depend on the
     * asset stream, which is closed here.
     */
    private InputStream readCertification() {
        InputStream is;
        try {
            is = mContext.getAssets().open("gateway.cer");
        } catch (IOException e) {
            throw GatewayException.createNoCertificationException();
        }
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            InputStream certification = new Buffer().write(buffer).inputStream();
            is.close();
            return certification;
        } catch (IOException e) {
            throw GatewayException.createCertificationReadException();
        }
    }

}
