// Stand-in for the Aliyun OSS SDK's credentials provider: a small working replacement that GETs STS
// temporary credentials (AccessKeyId, AccessKeySecret, SecurityToken) from the app's token server.
package com.alibaba.sdk.android.oss.common.auth;

import com.alibaba.sdk.android.oss.ClientException;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OSSAuthCredentialsProvider {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private final String mAuthServerUrl;

    public OSSAuthCredentialsProvider(String authServerUrl) {
        mAuthServerUrl = authServerUrl;
    }

    /** Fresh credentials as {AccessKeyId, AccessKeySecret, SecurityToken}. */
    public String[] getCredentials() throws ClientException {
        try (Response response = HTTP.newCall(new Request.Builder().url(mAuthServerUrl).build()).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("StatusCode") != 200) {
                throw new ClientException("token server refused: " + json.optString("ErrorMessage"), null);
            }
            return new String[]{json.getString("AccessKeyId"), json.getString("AccessKeySecret"), json.getString("SecurityToken")};
        } catch (ClientException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("token server " + mAuthServerUrl + ": " + e.getMessage(), e);
        }
    }
}
