/*
 * ApiRequest.addParam sorts values by these positions, with FORM taking its default branch.
 */
package com.iflytek.fsp.shield.android.sdk.enums;

/**
 * 参数在请求中的位置：路径占位符、Query、Header、表单或请求体
 */
public enum ParamPosition {
    PATH, QUERY, HEADER, FORM, BODY
}
