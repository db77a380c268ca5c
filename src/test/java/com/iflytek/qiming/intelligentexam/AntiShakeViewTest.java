/*
 * Robolectric tests that drive a plain View through AntiShakeView and count how often its listener
 * runs. RxJava's computation scheduler is swapped for a TestScheduler, so the test can step the
 * two-second window by hand instead of sleeping. A second test uses a view whose context is the
 * application, not an activity. The scheduler hook is reset after each test.
 */
package com.iflytek.qiming.intelligentexam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.iflytek.qiming.intelligentexam.widget.AntiShakeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** AntiShakeView lets the first click through and drops repeats within two seconds. */
@RunWith(RobolectricTestRunner.class)
public class AntiShakeViewTest {

    @After
    public void tearDown() {
        // The computation handler is a static RxJava setting. Resetting it keeps the TestScheduler
        // from reaching code that runs after this test.
        RxJavaPlugins.reset();
    }

    @Test
    public void repeatsWithinTwoSecondsAreDropped() {
        final TestScheduler clock = new TestScheduler();
        // This is installed before AntiShakeView is built, so any computation-scheduler lookup it
        // makes through RxJavaPlugins returns clock.
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return clock;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        activity.setContentView(button);
        // This is a one-element array because the anonymous listener can only capture an
        // effectively final local, yet it must still change the count.
        final int[] clicks = {0};
        new AntiShakeView(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // Idling the main looper lets pending fragment transactions commit. The test then expects
        // the activity to hold exactly one fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        // The clicks land at 0 ms, 0 ms and 1900 ms on the test clock, all inside the window
        // opened by the first, so only that first one is counted.
        button.performClick();
        button.performClick();
        clock.advanceTimeBy(1900, TimeUnit.MILLISECONDS);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);

        // This brings the clock to 2100 ms after the first click, past the 2000 ms window, so the
        // next click counts and the total becomes 2.
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void viewOutsideAnActivityTakesTheListenerSetAfterwards() {
        // The view has an Application context, so there is no activity here. The click is expected
        // to reach the listener at once, without idling the looper.
        View button = new View(RuntimeEnvironment.getApplication());
        final int[] clicks = {0};
        new AntiShakeView(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        button.performClick();
        assertEquals(1, clicks[0]);
    }
}
