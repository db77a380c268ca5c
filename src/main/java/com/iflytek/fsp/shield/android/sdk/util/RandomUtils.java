/*
 * Produces random 16-digit numbers from one shared SecureRandom.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import java.security.SecureRandom;

/**
 * 随机数
 */
public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 16位十进制随机数；其十进制文本（16字节）即一次请求的 AES 密钥
     */
    public static long generateKeyRadom() {
        // >>> 1 clears the sign bit, so the modulo yields 0 to 8999999999999999 and the sum
        // 1000000000000000 to 9999999999999999, always 16 digits with no overflow.
        return 1000000000000000L + (RANDOM.nextLong() >>> 1) % 9000000000000000L;
    }
}
