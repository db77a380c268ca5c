package com.iflytek.croods.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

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
        assertEquals("音量：50%", activity.getString(R.string.volume_percent, "50%"));
    }
}
