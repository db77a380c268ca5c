/*
 * Compares dot-separated numeric version strings and classifies a version against the fixed 2.0.0
 * and 2.1.0 marks.
 */
package com.iflytek.hydra.framework;

public class HydraVersion {

    public static final String VER_2_0_0 = "2.0.0";
    public static final String VER_2_1_0 = "2.1.0";

    /**
     * 是否小于指定版本
     *
     * @param version 版本号
     * @return 是否
     */
    public static boolean isCross(String version) {
        // compareVersion returns only -1, 0 or 1, so this means strictly below 2.0.0.
        return compareVersion(version, VER_2_0_0) == -1;
    }

    /**
     * 是否大于等于指定版本
     *
     * @param version 版本号
     * @return 是否
     */
    public static boolean isHydra(String version) {
        return compareVersion(version, VER_2_0_0) >= 0;
    }

    public static boolean isBeforeVersionControl(String version) {
        return compareVersion(version, VER_2_1_0) < 0;
    }

    /**
     * Segments are compared as integers from the left, and the first difference decides. If one
     * string runs out, any nonzero leftover segment in the other decides. For example, "2.1" vs
     * "2.1.0" gives 0, "2.0.1" vs "2.0" gives 1, and "1.9.9" vs "2.0.0" gives -1. A non-numeric
     * segment throws NumberFormatException.
     */
    public static int compareVersion(String ver1, String ver2) {
        if (ver1.equals(ver2)) {
            return 0;
        }

        String[] ver1Array = ver1.split("\\.");
        String[] ver2Array = ver2.split("\\.");
        int idx = 0;
        int minLength = Math.min(ver1Array.length, ver2Array.length);// 取最小长度值
        int diff = 0;
        while (idx < minLength
                && (diff = Integer.parseInt(ver1Array[idx]) - Integer.parseInt(ver2Array[idx])) == 0) {// 逐段比较
            idx++;
        }

        // diff is still 0 here only when every common segment matched.
        if (diff == 0) {
            for (int i = idx; i < ver1Array.length; i++) {
                if (Integer.parseInt(ver1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = idx; i < ver2Array.length; i++) {
                if (Integer.parseInt(ver2Array[i]) > 0) {
                    return -1;
                }
            }

            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }
}
