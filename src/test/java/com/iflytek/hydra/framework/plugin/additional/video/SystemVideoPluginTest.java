/*
 * Checks the video plugin as a page calls it. A play call lays a VideoPlayView over the web view.
 * The test then drives the shadowed VideoView to its prepared state and expects a progress answer
 * on the same callback. Clicking close answers once more and ends the callback. A second test
 * covers an empty url and an absent url.
 */
package com.iflytek.hydra.framework.plugin.additional.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.iflytek.croods.video.VideoPlayView;
import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

@RunWith(RobolectricTestRunner.class)
public class SystemVideoPluginTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void playLaysThePlayerOverTheWebViewAndClosingAnswersSuccess() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        // send returns the callback id that every later answer to this play call arrives on.
        String cb = page.send("VideoPlugin", "play", "{\"url\":\"http://127.0.0.1/lesson.mp4\",\"title\":\"第一讲\"}");
        ViewGroup root = (ViewGroup) page.hydra().getView().getParent();
        // The player is taken as the web view's parent's last child, because play adds it on top
        // of the views already there.
        VideoPlayView player = (VideoPlayView) root.getChildAt(root.getChildCount() - 1);
        // the media is prepared before the player's progress timer first runs
        ShadowVideoView video = shadowOf((VideoView) player.getChildAt(0));
        // The duration is set before onPrepared fires, so the prepared handler reads a non-zero
        // length.
        video.setDuration(60000);
        video.getOnPreparedListener().onPrepared(null);
        // The first answer comes only after preparation, with code 10000 and an empty JSON
        // message.
        JSONObject running = page.await(cb);
        assertEquals(running.toString(), 10000, running.getInt("code"));
        assertEquals("{}", running.getString("message"));
        assertEquals("http://127.0.0.1/lesson.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("第一讲", ((TextView) player.findViewById(R.id.croods_vodka_name)).getText().toString());

        // pausing the container stops the player's progress timers
        page.controller.pause().resume();
        player.findViewById(R.id.croods_vodka_close).performClick();
        // Closing yields a further answer on the same callback id, which stays open until then.
        JSONObject closed = page.await(cb, 2);
        assertEquals(10000, closed.getInt("code"));
        assertEquals("{}", closed.getString("message"));
        // The close removes the player from its parent as well as answering.
        assertNull(player.getParent());
        // After the close answer the callback id is released, so nothing more can be sent on it.
        assertTrue(page.destroyed(cb));
    }

    @Test
    public void emptyUrlAnswers20004AndAbsentUrlFailsTheCall() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        // An empty url is refused by the plugin itself with 20004, while an absent key takes the
        // exception path below.
        JSONObject answer = page.await(page.call("VideoPlugin", "play", "{\"url\":\"\"}"));
        assertEquals(20004, answer.getInt("code"));
        assertEquals("缺少参数：url", answer.getString("message"));
        // getString throws for an absent url and the bridge answers the exception
        answer = page.await(page.call("VideoPlugin", "play", "{\"title\":\"第一讲\"}"));
        assertEquals(99999, answer.getInt("code"));
    }
}
