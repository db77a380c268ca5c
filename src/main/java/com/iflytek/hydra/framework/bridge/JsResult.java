/*
 * Describes what a plugin sends back over the bridge: a numeric result code, a message string and
 * a status that tells the page whether the call is finished, still running, or registering or
 * unregistering an event callback. Codes are grouped by leading digit: 1xxxx general, 2xxxx
 * argument, 3xxxx storage, 4xxxx timeout, 5xxxx not found, 6xxxx permission and 7xxxx feature
 * errors, with 99999 for an unknown error. Factory methods build the common cases, error takes its
 * text from ErrorMessage, and toJSONStr produces the JSON handed to the page.
 */
package com.iflytek.hydra.framework.bridge;

import android.content.Context;

import com.iflytek.mobilex.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsResult {

    /**
     * 同步 或者 接口不需要回调
     */
    public static final int STATUS_FINISH = 0;

    /**
     * 异步 并且插件会继续响应事件
     */
    public static final int STATUS_RUNNING = 1;

    /**
     * 注册category事件回调
     */
    public static final int STATUS_REGISTER = 2;

    /**
     * 取消注册category事件回调
     */
    public static final int STATUS_UNREGISTER = 3;

    /**
     * 通用返回码
     */

    public static final int OK = 10000;
    public static final int CANCEL = 10007;
    public static final int TIMEOUT = 10012;
    public static final int GATEWAY_EXCEPTION = 10013;

    /**
     * 参数错误
     */
    public static final int ARGUMENT_FORMAT_ERROR = 20001;
    public static final int ARGUMENT_TYPE_DISMATCH = 20002;
    public static final int ARGUMENT_VALUE_ERROR = 20003;
    public static final int ARGUMENT_MISSING = 20004;

    /**
     * JSON串解析异常
     */
    public static final int JSON_FORMAT_ERROR = 20005;

    /**
     * IO异常
     */
    public static final int IO_ERROR = 30001;

    /**
     * 未找到SDCard
     */
    public static final int SDCARD_NOT_FOUND = 30002;

    /**
     * 数据库访问失败
     */
    public static final int DATABASE_ACCESS_ERROR = 30003;

    /**
     * 打开文件失败
     */
    public static final int OPEN_FILE_FAIL = 30004;

    /**
     * 创建目录失败
     */
    public static final int CREATE_DIR_FAIL = 30005;

    /**
     * 打开目录失败
     */
    public static final int OPEN_DIR_FAIL = 30006;

    /**
     * 共享数据访问失败
     */
    public static final int SHARE_PREFERENCE_ACCESS_ERROR = 30007;

    /**
     * 套接字超时
     */
    public static final int SOCKET_TIMEOUT = 40001;

    /**
     * 操作超时
     */
    public static final int OPERATE_TIMEOUT = 40002;

    /**
     * 插件不存在
     */
    public static final int PLUGIN_NOT_FOUND = 50001;

    /**
     * 文件不存在
     */
    public static final int FILE_NOT_FOUND = 50003;

    /**
     * 目录不存在
     */
    public static final int DIR_NOT_FOUND = 50004;

    /**
     * 方法不存在
     */
    public static final int METHOD_NOT_FOUND = 50002;

    /**
     * 无录音权限
     */
    public static final int NO_RECORD_PERMISSION = 60001;

    /**
     * 无位置权限
     */
    public static final int NO_LOCATION_PERMISSION = 60002;

    /**
     * 无相机权限
     */
    public static final int NO_CAMERA_PERMISSION = 60003;

    /**
     * 无读取SD卡权限
     */
    public static final int NO_SDCARD_PERMISSION = 60004;

    /**
     * 非法的操作
     */
    public static final int ILLEGAL_OPERATE = 60005;

    /**
     * 无通讯录权限
     */
    public static final int NO_CONTACTS_PERMISSION = 60007;

    /**
     * 无悬浮窗口权限
     */
    public static final int NO_WINDOW_PERMISSION = 60008;

    /**
     * 按键没有被绑定
     */
    public static final int KEY_NOT_BIND = 70001;

    /**
     * 未知的错误码
     */
    public static final int ERROR_UNDEF = 99999;

    /**
     * 文件大小超出限制
     */
    public static final int FILE_SIZE_OVER_LIMIT=70034;

    /**
     * 生成二维码错误
     */
    public static final int GENERATE_IMAGE_FAIL=70041;

    /**
     * 检测引擎错误
     */
    public static final int DETECT_ENGINE_ERROR=70021;

    /**
     * 无效的二维码
     */
    public static final int INVALID_QRCODE=70040;

    /**
     * 没有网络请检查网络连接
     */
    public static final int HAS_NO_NETWORK = 70002;


    public static final int DO_RELEASE = -2;
    /**
     * 异步时，插件会通过该status将插件成功的信息发送到Web页面
     */
    public int status = STATUS_FINISH;
    public int code;
    /**
     * For OK results this must be JSON text, since toJSONStr rejects anything else; for error
     * codes it holds the readable error text.
     */
    public String msg;
    public JsResult(int code, String msg, int status) {
        this.code = code;
        this.msg = msg;
        this.status = status;
    }

    /**
     * Leaves msg null and status at STATUS_FINISH.
     */
    public JsResult(int code) {
        this(code, null);
    }

    public JsResult(int code, String msg) {
        this(code, msg, STATUS_FINISH);
    }

    /**
     * 异步返回
     *
     * @return JsResult(OK, new JSONObject().toString(), STATUS_RUNNING)
     */
    public static JsResult running() {
        // An empty JSONObject serializes to "{}", which is JSON text as toJSONStr requires for OK
        // results.
        return running(new JSONObject().toString());
    }

    /**
     * 异步返回
     *
     * @param msg 返回信息
     * @return JsResult(OK, msg, STATUS_RUNNING)
     */
    public static JsResult running(String msg) {
        return new JsResult(OK, msg, STATUS_RUNNING);
    }

    /**
     * 成功返回
     *
     * @return new JsResult(OK, new JSONObject().toString())
     */
    public static JsResult success() {
        return new JsResult(OK, new JSONObject().toString());
    }

    /**
     * 错误返回
     *
     * @param errorCode errorCode
     * @param arguments 参数
     * @return JsResult(errorCode, String)
     */
    public static JsResult error(Context context, int errorCode, Object... arguments) {
        // Context.getString(int, Object...) formats the looked-up resource with the arguments, so
        // BasePlugin.copy passing "content" fills the resource's placeholder with the missing
        // parameter's name. An errorCode absent from ErrorMessage throws in the lookup, before any
        // formatting.
        return new JsResult(errorCode, context.getString(ErrorMessage.get(errorCode), arguments));
    }

    /**
     * 将JsResult转换成JSON串，给JS使用
     *
     * @return JSON串
     */
    public String toJSONStr() {
        // Only OK results are checked. An error code may carry plain text, but an OK message that
        // StringUtils.isJSON rejects throws here instead of being sent.
        if (code == OK && !StringUtils.isJSON(msg)) {
            throw new IllegalArgumentException("Ensure the message is a json string if code return OK(10000), message:" + msg);
        }
        JSONObject root = new JSONObject();
        try {
            root.put("code", code);
            // The message goes in as a string, not as nested JSON: success() yields
            // {"code":10000,"message":"{}"}, so the page must parse message a second time. With a
            // null msg, JSONObject.put removes the key, so the output carries only code.
            root.put("message", msg);
        } catch (JSONException e) {
            //Ignore
        }
        return root.toString();
    }

}
