/*
 * Starts whatever activity the package's launch intent names, as a phone's launcher would. It then
 * walks the decor view tree depth-first to gather the text of every shown TextView and prints that
 * list. Next it renders the decor view into an ARGB bitmap and writes it as a PNG. Last, it checks
 * that the texts read H5, QR and camera in tree order. Native graphics mode is on so that the
 * drawing produces real pixels.
 */
package com.iflytek.qiming.intelligentexam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, as the phone's launcher does it: the package's launch intent, its activity
 * started; prints the screen's visible texts and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void launcherShowsHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the launch intent's component, so the home activity is not
        // hard-coded. asSubclass throws ClassCastException if that class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling runs any work the activity posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        System.out.println(launch.getComponent().getShortClassName() + " shows " + texts);
        // createBitmap throws IllegalArgumentException if the decor view has not been laid out to
        // a non-zero width and height.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target folder must
        // already exist, or FileOutputStream throws FileNotFoundException.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        assertEquals(Arrays.asList("H5", "QR", "camera"), texts);
    }

    /**
     * This is a pre-order walk in child-index order, which is the order the final assertion
     * depends on. A TextView counts only when isShown is true, meaning it and all its ancestors
     * are visible. Views that are neither TextViews nor ViewGroups are skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
