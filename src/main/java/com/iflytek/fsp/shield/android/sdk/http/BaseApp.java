package com.iflytek.fsp.shield.android.sdk.http;

import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;

/**
 * 网关应用的基类：子类填入网关配置与 apiClient，再用 asyncInvoke 发送请求
 */
public abstract class BaseApp {

    protected String host;          // 网关主机
    protected int httpPort;
    protected int httpsPort;
    protected String appId;         // 应用id
    protected String appSecret;     // 应用密钥，用于签名
    protected String stage;         // 发布环境
    protected String publicKey;     // 网关RSA公钥（Base64 的 X.509 编码），用于加密请求
    protected ApiClient apiClient;

    /**
     * 填入主机和端口（HTTPS 用 httpsPort，否则 httpPort），需要时加密，签名后异步发送。
     * 加密或签名失败时抛出 SdkClientException。
     */
    public <T> void asyncInvoke(ApiRequest request, ApiCallback<T> callback, Object tag) {
        request.setHost(host);
        request.setPort("HTTPS".equals(request.getScheme()) ? httpsPort : httpPort);
        // 先加密：签名要包含加密得到的 S-Auth-RandomKey 和密文的 MD5
        if (request.getCryptType() == ApiRequest.CRYPT_TYPE_ENCRYPT) {
            RequestUtil.cryptRequest(request, publicKey);
        }
        RequestUtil.buildSdkRequest(request, appId, appSecret, stage);
        apiClient.asyncInvoke(request, callback, tag);
    }
}
