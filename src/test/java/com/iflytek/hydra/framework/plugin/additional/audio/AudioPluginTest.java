/*
 * Runs AudioPlugin through a page. startRecord asks for permission through the proxy activity, and
 * each test grants or denies it. The test then checks how the plugin answers recording, listening,
 * playing and refused calls. Storage permission is granted before the page opens.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The page records its voice through AudioPlugin, then plays the recording back; Robolectric's
 * recorder and media player are the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {

    private Page page;

    @Before
    public void openPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = Page.open("file:///android_asset/index.html");
    }

    /**
     * Returns the code of the n-th answer on the callback, so a first answer can be checked even
     * when more follow.
     */
    private int code(String cb, int n) throws Exception {
        return page.await(cb, n).getInt("code");
    }

    /** A listener's last answer comes from its own thread. */
    private void awaitDestroyed(String cb) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, since the destruction happens on
        // another thread with nothing to wait on.
        for (int i = 0; i < 250 && !page.destroyed(cb); i++) {
            Thread.sleep(20);
        }
        assertTrue(cb, page.destroyed(cb));
    }

    @Test
    public void recordsAfterTheGrantThenPlaysTheRecording() throws Exception {
        String record = page.call("AudioPlugin", "startRecord", "{}");
        // The grant lets the recording start, so the start's first answer is 10000.
        page.answerPermissions(page.proxy(), true);
        assertEquals(10000, code(record, 1));
        String listen = page.call("AudioPlugin", "recordListener", "{}");
        assertTrue(page.await(listen).getString("message").matches("\\{\"volume\":\\d+,\"voiceLen\":\\d+\\}"));
        // Playing during a recording is refused with 70010, even for a file that does not exist.
        assertEquals(70010, code(page.call("AudioPlugin", "startPlay", "{\"filePath\":\"x.aac\"}"), 1));
        String stop = page.call("AudioPlugin", "stopRecord", "{}");
        String path = new JSONObject(page.await(stop).getString("message")).getString("filePath");
        awaitDestroyed(listen);
        // The stop callback is already destroyed by the time its answer is read, with no waiting.
        assertTrue(page.destroyed(stop));

        // the shadow recorder writes nothing: the device's bytes go in
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[64]);
        }
        // The player shadow plays only registered sources. 3000 ms is the duration the start then
        // reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        String play = page.call("AudioPlugin", "startPlay", "{\"filePath\":\"" + path + "\"}");
        assertEquals("{\"duration\":3000}", page.await(play).getString("message"));
        String playListen = page.call("AudioPlugin", "playListener", "{}");
        assertTrue(page.await(playListen).getString("message").matches("\\{\"currentPosition\":\\d+\\}"));
        // Recording while playing is refused with 70032. Stopping play answers 10000 and frees
        // both the stop and the listen callbacks.
        assertEquals(70032, code(page.call("AudioPlugin", "startRecord", "{}"), 1));
        String stopPlay = page.call("AudioPlugin", "stopPlay", "{}");
        assertEquals(10000, code(stopPlay, 1));
        assertTrue(page.destroyed(playListen) && page.destroyed(stopPlay));
        assertTrue(new File(path).delete());
    }

    @Test
    public void deniedMicrophoneAndMissingPathAreRefused() throws Exception {
        String record = page.call("AudioPlugin", "startRecord", "{}");
        page.answerPermissions(page.proxy(), false);
        // A denied prompt answers 60001 and frees the call.
        assertEquals(60001, code(record, 1));
        assertTrue(page.destroyed(record));
        // A missing filePath and an empty one are both refused as a missing argument, 20004.
        assertEquals(20004, code(page.call("AudioPlugin", "startPlay", "{}"), 1));
        assertEquals(20004, code(page.call("AudioPlugin", "startPlay", "{\"filePath\":\"\"}"), 1));
    }
}
