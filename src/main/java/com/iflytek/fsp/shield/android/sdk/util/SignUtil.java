/*
 * Builds the gateway's HMAC-SHA256 signature over newline-joined request fields, plus a WebSocket
 * variant without key and body digest. It also gives the Base64 MD5 digest of a body. Failures
 * inside the try blocks are rethrown as SdkClientException.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import android.util.Base64;

import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网关签名
 */
public class SignUtil {

    /**
     * Base64(HmacSHA256(secret, 待签名串))。待签名串是 pathWithQuery、randomKey、nonce、timestamp、
     * appId、contentMd5 以 "\n" 相连，null 记作空串。
     */
    public static String sign(String secret, String pathWithQuery, String randomKey, String nonce,
                              String timestamp, String appId, String contentMd5) {
        // pathWithQuery must not be null; the NullPointerException from the StringBuilder is
        // thrown before the try block, so it is not wrapped.
        StringBuilder sb = new StringBuilder(pathWithQuery);
        for (String part : new String[]{randomKey, nonce, timestamp, appId, contentMd5}) {
            // For "/a?x=1", a null key, nonce "n", timestamp "1", appId "app" and a null digest,
            // the text is "/a?x=1\n\nn\n1\napp\n"; empty parts still add a separator, so field
            // positions never shift.
            sb.append('\n').append(part == null ? "" : part);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(sb.toString().getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Also covers a null secret, whose NullPointerException lands here too.
            throw new SdkClientException("签名失败", e);
        }
    }

    /**
     * WebSocket 消息的签名：同 sign，没有 randomKey 和 contentMd5
     */
    public static String signWs(String secret, String path, String nonce, String timestamp, String appId) {
        // Both omitted parts become empty lines, e.g. "/ws\n\nn\n1\napp\n".
        return sign(secret, path, null, nonce, timestamp, appId, null);
    }

    public static String md5ThenBase64(byte[] data) {
        try {
            // MD5 yields 16 bytes, so the result is always 24 Base64 characters; a null array
            // fails inside digest and is wrapped like the other errors.
            return Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SdkClientException(e);
        }
    }
}
