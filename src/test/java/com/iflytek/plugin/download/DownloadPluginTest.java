/*
 * Calls the download plugin's methods through a Page, against files that FileServer serves from a
 * temporary folder. The test then checks the callback answers and the files written to disk. Each
 * answer's message is a JSON download state, and state() polls a callback's answers for one that
 * passes a predicate. FileServer.limitRate and FileServer.chunked are static settings that shape
 * each transfer. tearDown resets them, cancels every task and destroys the DownLoaderManger
 * singleton, so each test starts with no tasks. serveFiles, folder and RATE are also used by
 * DownTaskActivityTest.
 */
package com.iflytek.plugin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.Page;
import com.iflytek.plugin.download.config.SysCode;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

import standin.FileServer;
import standin.StandInServer;

/**
 * The download plugin as a page calls it, against files served by the stand-in file server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {

    /** Rate of the slow downloads: big.bin then takes six seconds. */
    static final int RATE = 32 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started on any free port, and its port builds base.
     */
    private HttpServer server;
    private Page page;
    /**
     * URL prefix that file names are appended to, ending in FileServer.PATH.
     */
    private String base;
    /**
     * Content of big.bin, compared after resumed downloads.
     */
    private byte[] big;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        big = serveFiles(tmp.newFolder("served"));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + FileServer.PATH;
        page = Page.open("file:///android_asset/index.html");
    }

    @After
    public void tearDown() {
        FileServer.limitRate = 0;
        FileServer.chunked = false;
        DownLoaderManger.getInstance().cancelAllTask(false);
        DownLoaderManger.getInstance().destory();
        server.stop(0);
        FileServer.LOG.clear();
    }

    /** Serves big.bin and big2.bin (six seconds at RATE), a.bin and b.bin; returns big.bin's bytes. */
    static byte[] serveFiles(File root) throws Exception {
        FileServer.root = root;
        // 6 × 32768 = 196608 bytes, and the fixed seed gives the same content on every run.
        byte[] big = new byte[6 * RATE];
        new Random(6).nextBytes(big);
        Files.write(new File(root, "big.bin").toPath(), big);
        // big2.bin holds the same bytes as big.bin, giving a second slow download of the same
        // length.
        Files.write(new File(root, "big2.bin").toPath(), big);
        Files.write(new File(root, "a.bin").toPath(), "file a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "b.bin").toPath(), "file b".getBytes(StandardCharsets.UTF_8));
        return big;
    }

    /** An empty download folder under the storage root (the default folder for null). */
    static File folder(String name) throws Exception {
        // null selects the plugin's default download folder, and any other name is resolved under
        // the storage root, as a downloadDir argument would be.
        File dir = name == null ? new File(SysCode.DEFAULT_DOWNLOAD_DIR) : new File(HydraConstants.SDCARD_PATH, name);
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // guards against.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            Files.delete(old[i].toPath());
        }
        // Created after clearing, so tests can write clashing files into it before downloading.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void downloadReportsProgressAndFinishesInTheFolder() throws Exception {
        File dir = folder("dl");
        FileServer.limitRate = RATE;
        String cb = page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "big.bin\",\"downloadDir\":\"dl\"}");

        // Waits until bytes are flowing, so the percentage is strictly between 0 and 100.
        JSONObject progress = state(cb, s -> s.optInt("downloadStatus") == 1 && s.optDouble("hasDownSize") > 0);
        assertTrue(progress.toString(), progress.getDouble("process") > 0 && progress.getDouble("process") < 100);
        assertTrue(progress.getDouble("speed") > 0);
        assertEquals(big.length, progress.getInt("size"));
        // Lifting the throttle lets the rest arrive, so the test does not wait the full six
        // seconds.
        FileServer.limitRate = 0;
        JSONObject done = state(cb, s -> s.optBoolean("finished"));
        assertEquals(2, done.getInt("downloadStatus"));
        assertEquals(100, done.getInt("process"));
        assertEquals("big.bin", done.getString("fileName"));
        assertTrue(page.destroyed(cb));
        // The last answer sent before the callback was released is the finished state.
        JSONObject last = page.answers(cb).get(page.answers(cb).size() - 1);
        assertTrue(new JSONObject(last.getString("message")).getBoolean("finished"));
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "big.bin").toPath()));
    }

    @Test
    public void nameClashGetsNumberedNameUnlessOverrideFile() throws Exception {
        File plain = folder(null);
        // A file with the same name is already present, so the download must not replace it.
        Files.write(new File(plain, "a.bin").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "a.bin\"}"), s -> s.optBoolean("finished"));
        assertEquals("old", read(new File(plain, "a.bin")));
        // Without overrideFile the new file gets "(1)" before its extension.
        assertEquals("file a", read(new File(plain, "a(1).bin")));

        File dir = folder("over");
        Files.write(new File(dir, "b.bin").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        state(page.call("DownloadPlugin", "download",
                "{\"url\":\"" + base + "b.bin\",\"downloadDir\":\"over\",\"overrideFile\":true}"), s -> s.optBoolean("finished"));
        assertEquals("file b", read(new File(dir, "b.bin")));
        // With overrideFile the old file is replaced and no numbered copy appears.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void downloadAnswersItsErrors() throws Exception {
        folder(null);
        // No url at all is answered 20004.
        assertError(20004, page.call("DownloadPlugin", "download", "{}"));
        // A downloadDir that climbs out of the storage root with ".." is answered 70027.
        assertError(70027, page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "a.bin\",\"downloadDir\":\"../outside\"}"));
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "a.bin\"}"), s -> s.optBoolean("finished"));
        // The finished a.bin task is still registered, so the same URL again is answered 70028.
        assertError(70028, page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "a.bin\"}"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the call is answered 70002 before any transfer starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertError(70002, page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "b.bin\"}"));
    }

    @Test
    public void downloadFilesReportsEachFile() throws Exception {
        File dir = folder("many");
        String urls = "[\"" + base + "a.bin\",\"" + base + "b.bin\"]";
        // maxChannel 11 is refused with 20003, while 2 below is accepted.
        assertError(20003, page.call("DownloadPlugin", "downloadFiles", "{\"urls\":" + urls + ",\"maxChannel\":11}"));
        String cb = page.call("DownloadPlugin", "downloadFiles", "{\"urls\":" + urls + ",\"maxChannel\":2,\"downloadDir\":\"many\"}");
        // Both files report on the one callback, and state scans every answer, so they may finish
        // in either order.
        state(cb, s -> s.optBoolean("finished") && s.optString("url").endsWith("a.bin"));
        state(cb, s -> s.optBoolean("finished") && s.optString("url").endsWith("b.bin"));
        assertEquals("file a", read(new File(dir, "a.bin")));
        assertEquals("file b", read(new File(dir, "b.bin")));
    }

    @Test
    public void executeTaskPausesResumesFromTheBytesWrittenAndCancels() throws Exception {
        // Asking executeTask about a URL with no task, and with taskId 3, is answered 20003.
        assertError(20003, page.call("DownloadPlugin", "executeTask", "{\"url\":\"" + base + "big.bin\",\"taskId\":3}"));
        File dir = folder("exec");
        FileServer.limitRate = RATE;
        String url = base + "big.bin";
        String cb = page.call("DownloadPlugin", "download", "{\"url\":\"" + url + "\",\"downloadDir\":\"exec\"}");
        state(cb, s -> s.optInt("downloadStatus") == 1 && s.optDouble("hasDownSize") > 0);

        // taskId 1 pauses the running task.
        ok(page.call("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":1}"));
        // the download thread reports the pause with speed 0 once it has stopped writing
        JSONObject paused = state(cb, s -> s.optInt("downloadStatus") == 5 && s.optDouble("speed") == 0);
        long written = paused.getLong("hasDownSize");
        assertTrue(written > 0 && written < big.length);
        // The partial file holds exactly the bytes reported, which is what lets the resume start
        // at that offset.
        assertEquals(written, new File(dir, "big.bintempFile").length());

        FileServer.limitRate = 0;
        // taskId 0 resumes the paused task.
        ok(page.call("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":0}"));
        state(cb, s -> s.optBoolean("finished"));
        // The log entry proves the resume asked for a range starting at the paused byte count and
        // got a 206.
        assertTrue(FileServer.LOG.toString(), FileServer.LOG.contains("GET /files/big.bin bytes=" + written + "-" + big.length + " 206"));
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "big.bin").toPath()));

        FileServer.limitRate = RATE;

        String url2 = base + "big2.bin";
        String cb2 = page.call("DownloadPlugin", "download", "{\"url\":\"" + url2 + "\",\"downloadDir\":\"exec\"}");
        state(cb2, s -> s.optInt("downloadStatus") == 1 && s.optDouble("hasDownSize") > 0);
        // taskId 2 cancels, which is reported as status 4.
        ok(page.call("DownloadPlugin", "executeTask", "{\"url\":\"" + url2 + "\",\"taskId\":2}"));
        state(cb2, s -> s.optInt("downloadStatus") == 4);
        // at full speed the rest would arrive at once, were the task still running
        FileServer.limitRate = 0;
        Thread.sleep(500);
        // Neither the partial file nor a finished file may exist after cancel.
        assertFalse(new File(dir, "big2.bintempFile").exists());
        assertFalse(new File(dir, "big2.bin").exists());
    }

    @Test
    public void downloadWithoutContentLengthGetsTheWholeFile() throws Exception {
        File dir = folder("chunked");
        FileServer.chunked = true;
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + base + "a.bin\",\"downloadDir\":\"chunked\"}"), s -> s.optBoolean("finished"));
        assertEquals("file a", read(new File(dir, "a.bin")));
    }

    @Test
    public void stalledDownloadIsReportedPausedAndResumes() throws Exception {
        File dir = folder("stall");
        FileServer.limitRate = 128; // the first 8 KB, then a minute of silence
        String url = base + "big.bin";
        String cb = page.call("DownloadPlugin", "download", "{\"url\":\"" + url + "\",\"downloadDir\":\"stall\"}");
        // the read times out after 30 s
        state(cb, s -> s.optInt("downloadStatus") == 5, 45000);
        FileServer.limitRate = 0;
        // A stalled task is resumed the same way as one paused by the page.
        ok(page.call("DownloadPlugin", "executeTask", "{\"url\":\"" + url + "\",\"taskId\":0}"));
        state(cb, s -> s.optBoolean("finished"));
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "big.bin").toPath()));
    }

    @Test
    public void cancelOneTaskWithItsFileOrAllKeepingFiles() throws Exception {
        File dir = folder("cancel");
        String a = base + "a.bin";
        String b = base + "b.bin";
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + a + "\",\"downloadDir\":\"cancel\"}"), s -> s.optBoolean("finished"));
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + b + "\",\"downloadDir\":\"cancel\"}"), s -> s.optBoolean("finished"));

        // isDeleteFile removes the finished file of that task only, and b.bin is untouched.
        ok(page.call("DownloadPlugin", "cancel", "{\"url\":\"" + a + "\",\"isDeleteFile\":true}"));
        assertFalse(new File(dir, "a.bin").exists());
        assertTrue(new File(dir, "b.bin").exists());
        // A cancel with no url cancels every task but keeps their files.
        ok(page.call("DownloadPlugin", "cancel", "{}"));
        assertTrue(new File(dir, "b.bin").exists());
        // the task is gone, so the same URL is no duplicate any more
        state(page.call("DownloadPlugin", "download", "{\"url\":\"" + b + "\",\"downloadDir\":\"cancel\"}"), s -> s.optBoolean("finished"));
        // b.bin was kept, so the new download takes the numbered name.
        assertEquals("file b", read(new File(dir, "b(1).bin")));
        // An empty url is refused with 20003, unlike the absent url just above.
        assertError(20003, page.call("DownloadPlugin", "cancel", "{\"url\":\"\"}"));
    }

    @Test
    public void leavingThePageCancelsEveryTask() throws Exception {
        File dir = folder("leave");
        FileServer.limitRate = RATE;
        String url = base + "big.bin";
        String cb = page.call("DownloadPlugin", "download", "{\"url\":\"" + url + "\",\"downloadDir\":\"leave\"}");
        state(cb, s -> s.optInt("downloadStatus") == 1 && s.optDouble("hasDownSize") > 0);

        WebView view = page.hydra().getView();
        // Starting to load another page in the web view cancels every task, just as taskId 2
        // would.
        shadowOf(view).getWebViewClient().onPageStarted(view, "file:///android_asset/next.html", null);
        state(cb, s -> s.optInt("downloadStatus") == 4);
        assertFalse(DownLoaderManger.getInstance().isExist(url));
        // Cancelling on navigation also removes the partial file.
        assertFalse(new File(dir, "big.bintempFile").exists());
    }

    private JSONObject state(String cb, Predicate<JSONObject> test) throws Exception {
        // 15 s is enough for every unthrottled or throttled transfer here.
        return state(cb, test, 15000);
    }

    /** Waits up to ms for a download state that the page's callback received and that passes the test. */
    private JSONObject state(String cb, Predicate<JSONObject> test, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Every answer seen so far is scanned on each pass, so a matching state that arrived
            // earlier is still found.
            for (JSONObject answer : page.answers(cb)) {
                // Every answer on a download callback must be a success, and errors only come
                // through assertError.
                assertEquals(answer.toString(), 10000, answer.getInt("code"));
                JSONObject state = new JSONObject(answer.getString("message"));
                // Empty states, such as the "{}" message, are skipped so the predicate never sees
                // them.
                if (state.length() > 0 && test.test(state)) {
                    return state;
                }
            }
            assertTrue("no such state in " + page.answers(cb), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void ok(String cb) throws Exception {
        // Waits for the call's first answer and expects success.
        assertEquals(10000, page.await(cb).getInt("code"));
    }

    private void assertError(int code, String cb) throws Exception {
        JSONObject answer = page.await(cb);
        assertEquals(answer.toString(), code, answer.getInt("code"));
        // An error answer also releases the callback id.
        assertTrue(page.destroyed(cb));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
