/*
 * Tests StoragePlugin's add, get, getAll, remove and removeAll actions through a Page. The message
 * helper calls an action, requires code 10000 and parses the answer's message as a JSON object.
 * Each step checks what the earlier steps left stored.
 */
package com.iflytek.hydra.framework.plugin.additional.prefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

    @Test
    public void addGetGetAllRemoveRemoveAll() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        // The three stored keys are used below: get returns two of them, and getAll returns all
        // three.
        String add = page.call("StoragePlugin", "add", "{\"name\":\"Tom\",\"age\":12,\"vip\":true}");
        assertEquals(10000, page.await(add).getInt("code"));
        assertTrue(page.destroyed(add));

        // The key is a comma-separated list; get answers only those keys, here name and age
        // without vip.
        assertEquals("{\"name\":\"Tom\",\"age\":12}", message(page, "get", "{\"key\":\"name,age\"}").toString());
        assertEquals(3, message(page, "getAll", "{}").length());

        // Removing "age,vip" leaves only name, and removeAll then leaves an empty object.
        assertEquals(10000, page.await(page.call("StoragePlugin", "remove", "{\"key\":\"age,vip\"}")).getInt("code"));
        assertEquals("{\"name\":\"Tom\"}", message(page, "getAll", "{}").toString());

        assertEquals(10000, page.await(page.call("StoragePlugin", "removeAll", "{}")).getInt("code"));
        assertEquals("{}", message(page, "getAll", "{}").toString());
    }

    @Test
    public void getAndRemoveWithoutKeyAnswer20004() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        // Both actions require a key: without one they answer 20004 with the same message.
        for (String action : new String[]{"get", "remove"}) {
            JSONObject answer = page.await(page.call("StoragePlugin", action, "{}"));
            assertEquals(20004, answer.getInt("code"));
            assertEquals("缺少参数：key", answer.getString("message"));
        }
    }

    private static JSONObject message(Page page, String action, String params) throws Exception {
        JSONObject answer = page.await(page.call("StoragePlugin", action, params));
        assertEquals(10000, answer.getInt("code"));
        return new JSONObject(answer.getString("message"));
    }
}
