/*
 * Exposes simple native calls to the Hydra web layer. Each public method takes a JsMessage and,
 * for most of them, replies with sendResult and a small JSON string. The first-entry flag lives in
 * SPUtil storage: isFirstEntry reads it with a default of true, and saveEntryRecord sets it to
 * false. saveAppConfigInfo passes upload settings to AliFileServiceUtil and sends no reply.
 */
package com.iflytek.qiming.intelligentexam.plugin;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.qiming.intelligentexam.global.ExamApplication;
import com.iflytek.qiming.intelligentexam.utils.AliFileServiceUtil;
import com.iflytek.qiming.intelligentexam.utils.SPUtil;

import org.json.JSONException;

public class CommonPlugin extends HydraPlugin {
    public CommonPlugin(HydraEngine engine) {
        super(engine);
    }

    public void getClientType(JsMessage jsMessage) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientType", "android");
        sendResult(jsMessage, JsResult.OK, jsonObject.toJSONString());
    }

    public void isFirstEntry(JsMessage jsMessage) {
        JSONObject jsonObject = new JSONObject();
        // Until saveEntryRecord has run once, the stored key is absent and the default true is
        // returned.
        jsonObject.put("isFirstEntry", SPUtil.getInstance(ExamApplication.getContext()).get("isFirstEntry", true));
        sendResult(jsMessage, JsResult.OK, jsonObject.toJSONString());
    }

    public void saveEntryRecord(JsMessage jsMessage) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", "成功");
        SPUtil.getInstance(ExamApplication.getContext()).update("isFirstEntry", false);
        sendResult(jsMessage, JsResult.OK, jsonObject.toJSONString());

    }

    public void exitApplication(JsMessage jsMessage) {
        // Finishes the hosting activity first, then kills the current process, so no result is
        // sent to the page.
        mEngine.getWebViewContainer().getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void getPublicKey(JsMessage jsMessage) {
        JSONObject jsonObject = new JSONObject();
        // Returns a fixed string built into the app under "data".
        jsonObject.put("data", "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIfwvE/OBhduAdTTcMFqP1BPQNDeo/jaVa7mRq64s8grSEknhFnARm76wO5Whlv4Wl+aSTnMOqoxwsC+JJPEaiECAwEAAQ==");
        sendResult(jsMessage, JsResult.OK, jsonObject.toJSONString());
    }

    public void saveAppConfigInfo(JsMessage jsMessage) {
        String endPoint = "";
        String bucketName = "";
        String tokenServer = "";
        // The keys are read in order; if one is missing the JSONException stops reading, so the
        // later values stay "" and setConfig still runs with them.
        try {
            endPoint = jsMessage.parameters.getString("endpoint");
            bucketName = jsMessage.parameters.getString("bucket");
            tokenServer = jsMessage.parameters.getString("tokenServer");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AliFileServiceUtil.getInstance().setConfig(endPoint, bucketName, tokenServer);
    }
}
