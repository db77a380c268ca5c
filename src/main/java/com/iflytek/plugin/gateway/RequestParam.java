/*
 * Plain holder that a JSON mapper fills by field name. It has only getters, and each entry of
 * parameter is a ParamDetail.
 */
package com.iflytek.plugin.gateway;

import java.util.List;

/**
 * 新格式的网关请求参数，由页面传入的 JSON 解析而来：
 * {"path":"/user/[id]","scheme":"HTTPS","method":"POST","groupId":"g","encrypt":false,
 *  "parameter":[{"name":"id","value":"7","position":"PATH","required":true}]}
 */
public class RequestParam {

    private String path;
    private String scheme;
    private String method;
    private String groupId;
    /**
     * Stays false when the JSON has no encrypt key.
     */
    private boolean encrypt;
    /**
     * Null when the JSON has no parameter array, because the field has no default.
     */
    private List<ParamDetail> parameter;

    public String getPath() {
        return path;
    }

    public String getScheme() {
        return scheme;
    }

    public String getMethod() {
        return method;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public List<ParamDetail> getParameter() {
        return parameter;
    }

    /**
     * 一个参数；position 取 ParamPosition 的名字（不分大小写），为空时是表单参数
     */
    public static class ParamDetail {

        private String name;
        private String value;
        private String position;
        /**
         * Likewise false when the key is missing.
         */
        private boolean required;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getPosition() {
            return position;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
