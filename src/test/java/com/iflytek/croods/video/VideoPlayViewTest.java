/*
 * Exercises VideoPlayView under Robolectric, with each test building a fresh activity and view so
 * no state is shared between them. The tests check that its layout ids, drawable and formatted
 * string resolve, and that play starts two timer threads which clicking close ends. They also
 * check that entering and leaving full screen gives back the size the view was laid out with, and
 * that an https address is passed unchanged to the inner VideoView.
 */
package com.iflytek.croods.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayViewTest {

    @Test
    public void inflatesWithItsPinnedResources() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayView view = new VideoPlayView(activity, null);
        view.setTitle("lesson");
        assertEquals("lesson", ((TextView) view.findViewById(R.id.croods_vodka_name)).getText().toString());
        assertNotNull(view.findViewById(R.id.croods_vodka_timeline));
        assertNotNull(activity.getDrawable(R.drawable.ic_pause_circle));
        // The string is a format with one argument, so passing "50%" yields the text the view
        // would show.
        assertEquals("音量：50%", activity.getString(R.string.volume_percent, "50%"));
    }

    @Test
    public void closingWhilePlayingEndsTheProgressAndBufferTimers() throws Exception {
        VideoPlayView view = new VideoPlayView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // Threads that already exist before play are set aside, so only timers started by play are
        // counted; java.util.Timer names its threads Timer-<n>.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        view.play();
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(2, timers.size());
        view.findViewById(R.id.croods_vodka_close).performClick();
        for (Thread timer : timers) {
            // Each timer gets up to 5 seconds after close to end before the test requires it to be
            // dead.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void leavingFullScreenGivesBackThePortraitSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayView view = new VideoPlayView(activity, null);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // A fixed height of 300 under full width is the portrait size that clicking expand twice
        // must restore.
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        view.findViewById(R.id.croods_vodka_expand).performClick();
        view.findViewById(R.id.croods_vodka_expand).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(300, view.getLayoutParams().height);
    }

    @Test
    public void httpsVideoIsPlayed() {
        VideoPlayView view = new VideoPlayView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        view.setVideoUri(Uri.parse("https://127.0.0.1/lesson.mp4"));
        // The VideoView is the view's first child, and its shadow records the path it was asked to
        // play.
        assertEquals("https://127.0.0.1/lesson.mp4", shadowOf((VideoView) view.getChildAt(0)).getVideoPath());
    }
}
