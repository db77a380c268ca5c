/*
 * Routes messages between the page's JavaScript and native plugins. handleJsMessage strips the
 * prefix, parses a JsMessage and hands it to execNative, which looks up a plugin through
 * PluginManager, marks it running and calls the plugin method named by the action through
 * reflection. Plugins answer through execJs, whose status decides whether the JS callback is
 * invoked, kept, or destroyed. Kept callbacks live in mKeepingCallbacks under "type_value" keys,
 * and sendKeyEvent and sendEvent fire them later. Every script, whether a callback call or a
 * destroy call, goes through excecuteJs.
 */
package com.iflytek.hydra.framework;

import android.os.Build;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信道
 * <p/>
 * 负责js与native之间的通信
 */
public class JsBridge {

    private static final String MESSAGE_PREFIX = "iflytek:";
    private static final String DESTROY_METHOD = "hydra.callbackDestroy";
    /**
     * Wraps every generated call in try/catch, so a missing or throwing JS function cannot break
     * the page, e.g. callbackId "cb_3" gives "try{cb_3({...});}catch(error){}".
     */
    private static final String JS_STATEMENT = "try{%s(%s);}catch(error){}";

    private PluginManager mPluginManager;
    private HydraEngine mEngine;

    /**
     * 缓存持有的的callback
     * <p>
     * key: eventType和eventValue的组合。
     * 因为一个eventType可能对应多个eventValue，所以需要区别。<br/>
     * value: 注册时的JsMessage
     */
    private ConcurrentHashMap<String, JsMessage> mKeepingCallbacks =
            new ConcurrentHashMap<String, JsMessage>();

    JsBridge(HydraEngine engine) {
        mEngine = engine;
        mPluginManager = mEngine.getPluginManager();
    }

    /**
     * 处理js返回的字符串消息
     *
     * @param message 类似: iflytek:%s
     */
    boolean handleJsMessage(String message) {
        boolean ret = false;
        // Messages without the prefix are left alone and reported with false so the caller can
        // treat them another way; with the prefix, "iflytek:{...}" yields the JSON after the first
        // 8 characters.
        if (message.startsWith(MESSAGE_PREFIX)) {
            String jsonStr = message.substring(MESSAGE_PREFIX.length());
            JsMessage jsMessage = JsMessage.parseFromMessage(jsonStr, mEngine.getJsVersion());
            execNative(jsMessage);
            ret = true;
        }
        return ret;
    }

    /**
     * 执行Java代码
     */
    private void execNative(JsMessage jsMessage) {
        if (jsMessage == null) {
            HydraLog.e("js Message is null");
            return;
        }

        // 拿到plugin
        HydraPlugin plugin = mPluginManager.getPlugin(jsMessage.service);
        if (plugin == null) {
            HydraLog.e("Cannot find plugin:" + jsMessage.service);
            execJsCallback(jsMessage.callbackId, JsResult.error(
                    mEngine.getWebViewContainer().getActivity(),
                    JsResult.PLUGIN_NOT_FOUND,
                    jsMessage.service));
            // After the error reply, the JS callback is destroyed because no further result will
            // come for this message.
            destroyCallback(jsMessage);
            return;
        }

        // 调用plugin中的方法
        mPluginManager.saveRunningPlugin(plugin, jsMessage);
        try {
            invokePlugin(plugin, jsMessage);
        } catch (NoSuchMethodException e) {
            HydraLog.e("Can not find method with plugin: " + jsMessage.service + " action: "
                    + jsMessage.action + ", error: " + e);
            mPluginManager.removeRunningPlugin(plugin, jsMessage);
            execJsCallback(jsMessage.callbackId, JsResult.error(
                    mEngine.getWebViewContainer().getActivity(),
                    JsResult.METHOD_NOT_FOUND,
                    jsMessage.action + e.getMessage()));
            destroyCallback(jsMessage);
        } catch (Exception ex) {
            HydraLog.e("Plugin " + jsMessage.service + " execute " + jsMessage.action + " failed.", ex);
            mPluginManager.removeRunningPlugin(plugin, jsMessage);
            execJsCallback(jsMessage.callbackId, JsResult.error(
                    mEngine.getWebViewContainer().getActivity(),
                    JsResult.ERROR_UNDEF,
                    jsMessage.action + ex.getMessage()));
            destroyCallback(jsMessage);
        }
    }

    /**
     * 反射调用plugin中以action命名、参数为JsMessage的方法。
     */
    private void invokePlugin(HydraPlugin plugin, JsMessage jsMessage) throws
            InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method = null;

        String methodName = jsMessage.action;
        try {
            // Only a public method named exactly as the action and taking a single JsMessage
            // matches; overloads with other parameters are not considered.
            method = plugin.getClass().getMethod(methodName, JsMessage.class);
        } catch (NoSuchMethodException e) {
            HydraLog.d("Try method (JsMessage jsMsg) fail with plugin: " + plugin + ", jsMsg: " + jsMessage);
        }

        if (method != null) {
            HydraLog.d("Match method (JsMessage jsMsg) with plugin: " + plugin + ", jsMsg: " + jsMessage);
        } else {
            throw new NoSuchMethodException("No such method: " + methodName
                    + " (JsMessage jsMsg), found in plugin: " + plugin + ", with jsMsg: " + jsMessage);
        }

        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        try {
            method.invoke(plugin, jsMessage);
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * 执行JS方法。<br/>
     * 1. 如果plugin的execState为：running，则什么都不做 <br/>
     * 2. 如果为：finish，则把js的callback方法destroy掉 <br/>
     * 3. 如果为：register，则把callback保存起来；为unregister，则destroy对应的callback
     */
    void execJs(HydraPlugin plugin, JsMessage jsMsg, JsResult jsResult) {
        final String callbackId = jsMsg.callbackId;
        final int status = jsResult.status;

        // A register result sends nothing to JS now; its callback is saved and answered later when
        // a matching event arrives.
        if (status != JsResult.STATUS_REGISTER) {
            // jsCallback只是给js的返回值，plugin真正的执行状态是由status控制的
            execJsCallback(callbackId, jsResult);
        }

        if (status == JsResult.STATUS_RUNNING) {
            HydraLog.d("Plugin return running status, do nothing");
        } else if (status == JsResult.STATUS_FINISH) {
            HydraLog.d("Plugin return status finish, remove plugin and destroy callback");
            mPluginManager.removeRunningPlugin(plugin, jsMsg);
            destroyCallback(jsMsg);
        } else if (status == JsResult.STATUS_REGISTER || status == JsResult.STATUS_UNREGISTER) {
            // Register and unregister results leave the running list at once; the callback, not
            // the plugin, is what stays alive for events.
            mPluginManager.removeRunningPlugin(plugin, jsMsg);

            // 注册的时候，根据EventType持有callback的**同时**，还需要知道EventValue是哪些
            try {
                // The result msg must be JSON such as
                // {"EventType":"KeyEvent","EventValue":["82","4"]}, which is handled as the keys
                // "KeyEvent_82" and "KeyEvent_4"; if parsing fails, only a stack trace is printed
                // and no callback is saved or released.
                JSONObject jsonObject = new JSONObject(jsResult.msg);
                String eventType = jsonObject.optString("EventType");
                JSONArray eventValues = jsonObject.optJSONArray("EventValue");
                if (eventValues != null && eventValues.length() >= 1) {
                    for (int i = 0; i < eventValues.length(); i++) {
                        String eventValue = eventValues.getString(i);
                        String eventKey = generateEventKey(eventType, eventValue);
                        handleEventMsg(status, eventKey, jsMsg);
                    }
                } else {
                    // 没有EventValue，eventKey只有eventType
                    String eventKey = generateEventKey(eventType, "");
                    handleEventMsg(status, eventKey, jsMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps one callback per event key: register replaces and destroys any earlier, different
     * message under the key, and unregister destroys both its own callback and the registered one.
     */
    private void handleEventMsg(int status, String eventKey, JsMessage jsMsg) {
        if (status == JsResult.STATUS_REGISTER) {
            HydraLog.d("Plugin return status register, saving callback, eventTag: " + eventKey);
            // 可以判断之前是否有注册过同样的EventType和EventValue
            // 按照逻辑，一个EventType和EventValue只能有一个listener
            JsMessage oldMsg = mKeepingCallbacks.remove(eventKey);
            // The identity check avoids destroying the very callback being saved when the same
            // message is registered again.
            if (oldMsg != null && oldMsg != jsMsg) {
                destroyCallback(oldMsg);
                HydraLog.w("Register event with same type and value, destroy last one" +
                        ", eventTag: " + eventKey
                        + ", oldMsg: " + oldMsg.parameters
                        + ", newMsg: " + jsMsg.parameters);
            }

            mKeepingCallbacks.put(eventKey, jsMsg);
        } else {
            // unregister
            // destroy当前的unregister callback
            destroyCallback(jsMsg);
            // 然后找到对应的register callback，也destroy起来
            JsMessage oldMsg = mKeepingCallbacks.remove(eventKey);
            if (oldMsg == null) {
                HydraLog.w("Plugin return status unregister," +
                        " but the event not registered, eventTag: " + eventKey);
            } else {
                HydraLog.d("Plugin return status unregister," +
                        " destroy the registered callback and current callback");
                destroyCallback(oldMsg);
            }
        }
    }

    /**
     * app接收处理keyevent事件
     */
    boolean sendKeyEvent(InputEvent event) {
        boolean isSend = false;
        // Each entry is compared with the key built from the event's key code; keys in the map are
        // unique, so at most one callback fires for a press, and the result reports true only if
        // one did.
        if (mKeepingCallbacks != null && mKeepingCallbacks.size() >= 1) {
            Iterator it = mKeepingCallbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsMessage> entry = (Map.Entry<String, JsMessage>) it.next();
                if (event instanceof KeyEvent) {
                    String key = generateEventKey(
                            "KeyEvent", String.valueOf(((KeyEvent) event).getKeyCode()));
                    String lastKey = entry.getKey();
                    if (key.equals(lastKey)) {
                        isSend = true;
                        JsResult result = JsResult.success();
                        JSONObject obj = new JSONObject();
                        try {
                            // The payload tells JS which key was pressed, as the name
                            // HydraConstants gives the key code, e.g. {"action":"<name for 82>"}.
                            obj.put("action", HydraConstants.getKeyStr(((KeyEvent) event).getKeyCode()));
                            result.msg = obj.toString();
                        } catch (JSONException e) {
                            // Do nothing
                        }
                        JsMessage jsMsg = entry.getValue();
                        execJsCallback(jsMsg.callbackId, result);
                    }
                }
            }
        }
        return isSend;
    }

    /**
     * 触发eventMsg，执行对应的js回调
     */
    public boolean sendEvent(HydraEvent event) {
        boolean isSend = false;
        if (mKeepingCallbacks != null && mKeepingCallbacks.size() >= 1) {
            Iterator it = mKeepingCallbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JsMessage> entry = (Map.Entry<String, JsMessage>) it.next();
                String lastKey = entry.getKey();
                // The key is built from the event's type and code, e.g. type "KeyEvent" with code
                // "82" gives "KeyEvent_82", and only a callback registered under that exact key is
                // invoked.
                String key = generateEventKey(event.getType(), event.getEventCode());
                // key不一样，就代表是没有注册这个eventKey，需要跳过
                if (!(key.equals(lastKey))) continue;

                isSend = true;
                JsResult result = JsResult.success();
                JSONObject obj = new JSONObject();
                try {
                    // JS receives the event's name in "action", wrapped in a success result.
                    obj.put("action", event.getEventName());
                    result.msg = obj.toString();
                } catch (JSONException e) {
                    // Do nothing
                }
                JsMessage jsMsg = entry.getValue();
                execJsCallback(jsMsg.callbackId, result);
            }
        }
        return isSend;
    }

    /**
     * Generate the key of event.
     *
     * @param eventType type of the event, "KeyEvent" for key-event.
     * @param eventValue value of the event, e.g. the key code.
     * @return Event key. eg: "KeyEvent_82".
     */
    private static String generateEventKey(String eventType, String eventValue) {
        return eventType + "_" + eventValue;
    }

    /**
     * 执行具体的js方法
     */
    private void execJsCallback(String callbackId, JsResult jsResult) {
        // The result is serialized with toJSONStr and passed as the single argument to the
        // function named by callbackId.
        String js = "";
        js += String.format(JS_STATEMENT, callbackId, jsResult.toJSONStr());
        HydraLog.d("Execute js to invoke the callback with callbackID:" + callbackId + ", js: " + js);
        excecuteJs(js);
    }

    /**
     * 清理js的callback
     */
    private void destroyCallback(JsMessage jsMsg) {
        if (jsMsg == null) {
            return;
        }
        String js = "";
        // The callbackId is inserted as the argument to hydra.callbackDestroy, e.g.
        // "try{hydra.callbackDestroy(cb_3);}catch(error){}".
        js += String.format(JS_STATEMENT, DESTROY_METHOD, jsMsg.callbackId);
        HydraLog.d("Execute js to destroy the callback with js: " + js);
        excecuteJs(js);
    }

    private void excecuteJs(String js) {
        // KITKAT is API 19, the first level with WebView script evaluation; older versions run the
        // script as a "javascript:" URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mEngine.evaluateJs(js);
        } else {
            mEngine.loadUrl("javascript:" + js);
        }
    }
}
