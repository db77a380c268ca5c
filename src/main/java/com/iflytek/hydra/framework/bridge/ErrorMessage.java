/*
 * Keeps one process-wide table from bridge result codes to Android string resource IDs, filled in
 * a static initializer with the JsResult error codes and extendable at run time. add registers
 * extra codes and refuses any code already present, so a built-in message can never be replaced.
 * get is the lookup that JsResult.error uses to build a localized message. The table is a static
 * SparseArray with no locking, so every caller reads and changes the same instance.
 */
package com.iflytek.hydra.framework.bridge;

import android.util.SparseArray;

import com.iflytek.hydra.framework.R;

public class ErrorMessage {

    /**
     * Keys are JsResult codes and values are R.string IDs; SparseArray keeps the int keys unboxed.
     */
    private static SparseArray<Integer> sErrorCodes;

    static {
        sErrorCodes = new SparseArray<Integer>();

        sErrorCodes.put(JsResult.CANCEL, R.string.croods_user_cancel);
        sErrorCodes.put(JsResult.TIMEOUT, R.string.croods_timeout);
        sErrorCodes.put(JsResult.ARGUMENT_FORMAT_ERROR, R.string.croods_argument_format_error);
        sErrorCodes.put(JsResult.ARGUMENT_TYPE_DISMATCH, R.string.croods_argument_type_dismatch);
        sErrorCodes.put(JsResult.ARGUMENT_VALUE_ERROR, R.string.croods_argument_value_error);
        sErrorCodes.put(JsResult.ARGUMENT_MISSING, R.string.croods_argument_missing);
        sErrorCodes.put(JsResult.JSON_FORMAT_ERROR, R.string.croods_json_format_error);

        sErrorCodes.put(JsResult.IO_ERROR, R.string.croods_stream_error);
        sErrorCodes.put(JsResult.SDCARD_NOT_FOUND, R.string.croods_sdcard_not_found);
        sErrorCodes.put(JsResult.DATABASE_ACCESS_ERROR, R.string.croods_database_access_error);
        sErrorCodes.put(JsResult.OPEN_FILE_FAIL, R.string.croods_open_file_fail);
        sErrorCodes.put(JsResult.CREATE_DIR_FAIL, R.string.croods_create_dir_fail);
        sErrorCodes.put(JsResult.OPEN_DIR_FAIL, R.string.croods_open_dir_fail);
        sErrorCodes.put(JsResult.SHARE_PREFERENCE_ACCESS_ERROR, R.string.croods_sp_access_error);

        sErrorCodes.put(JsResult.SOCKET_TIMEOUT, R.string.croods_socket_timeout);
        sErrorCodes.put(JsResult.OPERATE_TIMEOUT, R.string.croods_operate_timeout);

        sErrorCodes.put(JsResult.PLUGIN_NOT_FOUND, R.string.croods_plugin_not_found);
        sErrorCodes.put(JsResult.FILE_NOT_FOUND, R.string.croods_file_not_found);
        sErrorCodes.put(JsResult.DIR_NOT_FOUND, R.string.croods_dir_not_found);
        sErrorCodes.put(JsResult.METHOD_NOT_FOUND, R.string.croods_method_not_found);

        sErrorCodes.put(JsResult.NO_RECORD_PERMISSION, R.string.croods_no_record_permission);
        sErrorCodes.put(JsResult.NO_LOCATION_PERMISSION, R.string.croods_no_location_permission);
        sErrorCodes.put(JsResult.NO_CAMERA_PERMISSION, R.string.croods_no_camera_permission);
        sErrorCodes.put(JsResult.NO_SDCARD_PERMISSION, R.string.croods_no_sdcard_permission);
        sErrorCodes.put(JsResult.ILLEGAL_OPERATE, R.string.croods_illegal_operate);
        sErrorCodes.put(JsResult.NO_CONTACTS_PERMISSION, R.string.croods_no_contacts_permission);
        sErrorCodes.put(JsResult.NO_WINDOW_PERMISSION, R.string.croods_no_window_permission);

        sErrorCodes.put(JsResult.KEY_NOT_BIND, R.string.croods_key_not_bind);
        sErrorCodes.put(JsResult.HAS_NO_NETWORK, R.string.croods_has_no_network);
        sErrorCodes.put(JsResult.FILE_SIZE_OVER_LIMIT, R.string.croods_file_size_over_limit);

        // 未知错误码
        sErrorCodes.put(JsResult.ERROR_UNDEF, R.string.croods_error_undef);

    }

    /**
     * 添加自定义的Code
     * @param code 新Code，必须唯一
     * @param resID String资源ID
     */
    public static void add(int code, int resID) {
        // indexOfKey returns a negative number for an absent key, so any non-negative index means
        // the code is taken; for example add(JsResult.TIMEOUT, id) throws because TIMEOUT is
        // filled in above.
        if (sErrorCodes.indexOfKey(code) >= 0) {
            throw new IllegalArgumentException("Code " + code + " already exist.");
        }
        sErrorCodes.put(code, resID);
    }

    public static int get(int code) {
        // SparseArray.get returns null for an unregistered code, and unboxing that null to int
        // throws NullPointerException. Codes such as OK, GATEWAY_EXCEPTION or INVALID_QRCODE are
        // never put, so looking them up fails this way.
        return sErrorCodes.get(code);
    }

}
