/*
 * Hybrid encryption helpers: rsaEncode wraps a short secret with the gateway's RSA public key, and
 * aesEncode encrypts a payload under that secret with a fresh random IV. Both return single-line
 * Base64, and errors propagate as checked exceptions for the caller to wrap.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求加密：RSA 加密随机密钥，AES 加密数据
 */
public class CryptoUtils {

    /**
     * 用网关公钥（Base64 的 X.509 编码）以 RSA/ECB/PKCS1Padding 加密 data 的 UTF-8 字节，返回 Base64
     */
    public static String rsaEncode(String publicKey, String data) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // PKCS#1 v1.5 padding is randomized, so equal input encrypts differently each time; input
        // is limited to the key size in bytes minus 11, e.g. 245 bytes for a 2048-bit key.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps the result on one line with no trailing newline.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * 以 key 的 UTF-8 字节（16/24/32 字节）为密钥，AES/CBC/PKCS5Padding 加密 data；
     * 返回 Base64(16字节随机IV + 密文)
     */
    public static String aesEncode(String key, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        // A new IV per call, so equal payloads under the same key give different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key length picks the variant: a 16-digit decimal string from RandomUtils is 16
        // bytes, giving AES-128; a length other than 16, 24 or 32 bytes makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        // The layout is IV then ciphertext: a 20-byte payload pads to 32 bytes, making 48 bytes in
        // all and 64 Base64 characters.
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
