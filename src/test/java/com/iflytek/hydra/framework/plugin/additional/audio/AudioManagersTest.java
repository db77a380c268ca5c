/*
 * Calls the PlayerManager and RecordManager singletons directly. Each answer is turned by the
 * callback into one string and queued. The group shows which request answered: 0 start play, 1
 * listen to play, 2 stop play, 3 start record, 4 listen to record, 5 stop record. A status of 1
 * marks a repeated answer on a call that stays open; 0 marks the last. Each manager is walked
 * through refusals in the wrong state, a normal run, and ends that reach a listener from another
 * thread.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.PlayerManager;
import com.iflytek.hydra.framework.plugin.additional.audio.handler.RecordManager;
import com.iflytek.hydra.framework.plugin.additional.audio.listener.PlayListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives PlayerManager and RecordManager as AudioPlugin does, with Robolectric's media player and
 * recorder as the device. Each answer is "group code msg status".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioManagersTest {

    /**
     * A blocking queue, because answers can come from the listeners' own threads. Callers take
     * them in arrival order.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final AudioCallback callback = (group, code, msg, status) ->
            answers.add(group + " " + code + " " + msg + " " + status);

    /**
     * Waits up to five seconds for the next answer and fails if none comes, so a missing answer
     * shows as a failure rather than a hang.
     */
    private String next() throws InterruptedException {
        String answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @Test
    public void playerStartsListensStopsAndRefusesWrongStates() throws Exception {
        PlayerManager player = PlayerManager.getInstance();
        player.listenPlaying(callback);
        // With nothing playing, listen, stop, and a start on a missing file are each refused with
        // their own code and a null message.
        assertEquals("1 70013 null 0", next());
        player.stopPlay(callback);
        assertEquals("2 70015 null 0", next());
        player.startPlay(callback, "/no/such/voice.aac");
        assertEquals("0 70009 null 0", next());

        File voice = File.createTempFile("voice", ".aac");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[64]);
        }
        String path = voice.getAbsolutePath();
        // ShadowMediaPlayer plays only sources it has info for. This one lasts 3000 ms, which is
        // the duration the start then reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.startPlay(callback, path);
        assertEquals("0 10000 {\"duration\":3000} 0", next());
        player.startPlay(callback, path);
        // A second start while playing is refused with 70011, and a second listen while one is
        // open is refused with 70012.
        assertEquals("0 70011 null 0", next());
        player.listenPlaying(callback);
        assertTrue(next().matches("1 10000 \\{\"currentPosition\":\\d+\\} 1"));
        player.listenPlaying(callback);
        assertEquals("1 70012 null 0", next());
        player.stopPlay(callback);
        // Stop gives the open listen call its final answer first, then answers its own call.
        assertEquals("1 10000 {} 0", next());
        assertEquals("2 10000 {} 0", next());

        // played to the end while listened: the listen call gets its final answer
        player.startPlay(callback, path);
        next();
        player.listenPlaying(callback);
        // Four seconds of main-looper time pass the 3000 ms length, so playback completes. The
        // loop skips position answers until the final one, and the manager is back at state 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String last;
        do {
            last = next();
        } while (last.endsWith(" 1"));
        assertTrue(last, last.matches("1 10000 \\{\"currentPosition\":\\d+\\} 0"));
        assertEquals(0, player.getState());
    }

    @Test
    public void aPlayerErrorWhileListenedEndsTheListenWithTheError() throws Exception {
        File voice = File.createTempFile("voice", ".aac");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), info);
        PlayerManager player = PlayerManager.getInstance();
        player.startPlay(callback, voice.getAbsolutePath());
        next();
        player.listenPlaying(callback);
        next();
        // the listener's polls wait while the player fails, so they find the error already told
        Field field = PlayListener.class.getDeclaredField("sLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(null);
        shadowOf(worker).pause();
        // Two seconds passes the error scheduled at 1000 ms while the worker's looper is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(worker).unPause();
        String last;
        do {
            last = next();
        } while (last.endsWith(" 1"));
        // The listen call ends with code 99999 and message "play error", and the manager returns
        // to state 0.
        assertEquals("1 99999 play error 0", last);
        assertEquals(0, player.getState());
    }

    @Test
    public void recorderStartsListensStopsAndReportsTheFile() throws Exception {
        RecordManager recorder = RecordManager.getInstance();
        recorder.listenRecording(callback);
        // With no recording, listen and stop are refused with 70005 and 70008.
        assertEquals("4 70005 null 0", next());
        recorder.stopRecord(callback);
        assertEquals("5 70008 null 0", next());

        // a file in the way of the voice directory: the start fails with an IO error
        File dir = new File(SysCode.DEFAULT_VOICE_DIR);
        dir.delete(); // the empty voice directory an earlier recording may have left
        dir.getParentFile().mkdirs();
        // createNewFile succeeds only if nothing is at the path, so the delete above must run
        // first. After the refused start the file is removed so the next start can make the
        // directory.
        assertTrue(dir.createNewFile());
        recorder.startRecord(callback);
        assertEquals("3 30001 null 0", next());
        assertTrue(dir.delete());

        recorder.startRecord(callback);
        assertEquals("3 10000 {} 0", next());
        recorder.startRecord(callback);
        // A second start while recording is refused with 70003, and a second listen with 70006.
        assertEquals("3 70003 null 0", next());
        recorder.listenRecording(callback);
        assertTrue(next().matches("4 10000 \\{\"volume\":\\d+,\"voiceLen\":\\d+\\} 1"));
        recorder.listenRecording(callback);
        assertEquals("4 70006 null 0", next());
        recorder.stopRecord(callback);
        // the listen call's final answer comes from the listener's thread
        String[] ends = {next(), next()};
        // The two final answers come from different threads in no fixed order. Each string begins
        // with its group, so sorting puts the group-4 answer first.
        Arrays.sort(ends);
        assertEquals("4 10000 {} 0", ends[0]);
        assertTrue(ends[1].startsWith("5 10000 "));
        // Cuts "5 10000 " (8 characters) from the front and " 0" from the end, leaving the JSON
        // message that holds the recording's path.
        String filePath = new JSONObject(ends[1].substring(8, ends[1].length() - 2))
                .getString("filePath");
        assertTrue(filePath.startsWith(dir.getAbsolutePath()) && new File(filePath).isFile());
        assertEquals(0, recorder.getState());
    }

    @Test
    public void everyAudioCodeHasAMessageAndBindingTwiceDoesNotThrow() {
        // The second bind must not throw, even though ErrorMessage refuses a code mapped twice.
        SysCode.bindErrorMessage();
        SysCode.bindErrorMessage();
        int[] sent = {70003, 70004, 70005, 70006, 70007, 70008, 70009, 70010, 70011, 70012,
                70013, 70014, 70015, 70032, 20004, 30001, 60001, 99999};
        // Each listed code must resolve to non-empty text when given an argument.
        for (int code : sent) {
            String msg = JsResult.error(RuntimeEnvironment.getApplication(), code, "x").msg;
            assertFalse(String.valueOf(code), msg.isEmpty());
        }
    }
}
