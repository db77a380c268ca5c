/*
 * Tests UploadPlugin against a local HTTP server. Before each test the server starts on a free
 * port, ServerAPI.SERVER_PROPERTY is pointed at it, and a small UTF-8 text file is written to the
 * app's files directory. After each test the server is stopped and the property is cleared, so no
 * later test reaches a dead address. The upload helper builds the request from a files map and
 * optional extra fields, then checks success and each error code in turn.
 */
package com.iflytek.hydra.framework.plugin.additional.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.iflytek.hydra.framework.Page;
import com.iflytek.mobilex.uniform.ServerAPI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadPluginTest {

    private HttpServer mServer;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress for
        // the property.
        mServer = StandInServer.start(0);
        System.setProperty(ServerAPI.SERVER_PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
        mFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answer.txt");
        // Non-ASCII content checks that the bytes reach the server unchanged.
        Files.write(mFile.toPath(), "第一题：B".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty(ServerAPI.SERVER_PROPERTY);
    }

    /**
     * files maps a form field to a list of paths; more is appended just before the closing brace,
     * so it must start with a comma.
     */
    private String upload(Page page, String files, String more) throws Exception {
        return page.call("UploadPlugin", "upload", "{\"method\":\"saveAnswer\",\"formData\":{\"examId\":\"7\"},"
                + "\"files\":" + files + more + "}");
    }

    @Test
    public void filesReachTheUploadServerAndItsReplyComesBack() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        String cb = upload(page, "{\"answers\":[\"file://" + mFile.getAbsolutePath() + "\"]}", "");
        JSONObject answer = page.await(cb);
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        JSONObject reply = new JSONObject(answer.getString("message"));
        assertEquals("1", reply.getString("status"));
        assertEquals("saveAnswer", reply.getString("method"));
        // The server's result is a JSON array string whose first entry names the field, the file
        // name and the stored path, whose content matches.
        JSONObject stored = new JSONArray(reply.getString("result")).getJSONObject(0);
        assertEquals("answers", stored.getString("field"));
        assertEquals("answer.txt", stored.getString("name"));
        assertEquals("第一题：B", new String(Files.readAllBytes(new File(stored.getString("path")).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileOverLimitRefusalNoServerAndNoNetworkAnswerTheirCodes() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        String missing = mFile.getAbsolutePath() + ".gone";
        JSONObject answer = page.await(upload(page, "{\"answers\":[\"" + missing + "\"]}", ""));
        assertEquals(50003, answer.getInt("code"));
        assertEquals("文件不存在：" + missing, answer.getString("message"));

        File big = new File(mFile.getParentFile(), "big.bin");
        Files.write(big.toPath(), new byte[2048]);
        // The 2048-byte file exceeds a limit of 1 whether it is counted in bytes or in kilobytes
        // (1024 bytes), so 70034 is expected either way.
        answer = page.await(upload(page, "{\"answers\":[\"" + big.getAbsolutePath() + "\"]}", ",\"fileSizeLimit\":1"));
        assertEquals(70034, answer.getInt("code"));
        assertEquals("文件大小超出限制：" + big.getAbsolutePath(), answer.getString("message"));

        // no file part: the server refuses with status "0"
        answer = page.await(upload(page, "{\"answers\":[]}", ""));
        assertEquals(99999, answer.getInt("code"));
        assertTrue(answer.getString("message"), answer.getString("message").contains("\"errorMessage\":\"no file\""));

        // With the server stopped, the request cannot connect and answers 40001.
        mServer.stop(0);
        answer = page.await(upload(page, "{\"answers\":[\"" + mFile.getAbsolutePath() + "\"]}", ""));
        assertEquals(40001, answer.getInt("code"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the upload is refused with 70002 before any request is made, so
        // the stopped server plays no part in this step.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer = page.await(upload(page, "{\"answers\":[\"" + mFile.getAbsolutePath() + "\"]}", ""));
        assertEquals(70002, answer.getInt("code"));
        assertEquals("没有网络，请检查网络连接", answer.getString("message"));
    }
}
