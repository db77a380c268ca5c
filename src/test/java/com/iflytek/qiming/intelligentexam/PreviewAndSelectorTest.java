/*
 * Checks the image preview and the image selector against three solid-colour JPEGs (red, green and
 * blue), told apart by their strongest colour channel. The preview test opens PreviewForH5Activity
 * at an index and waits until the shown page and its neighbour have decoded bitmaps. The selector
 * test registers MediaProvider as the media store so that ImageSelectorActivity lists exactly
 * those three files. It then taps grid items and checks the limit toast, the confirm label and the
 * paths returned in "select_result". ScreenShadows.waitFor runs the main looper until work loaded
 * on other threads shows up.
 */
package com.iflytek.qiming.intelligentexam;

import static com.iflytek.qiming.intelligentexam.ScreenShadows.device;
import static com.iflytek.qiming.intelligentexam.ScreenShadows.jpeg;
import static com.iflytek.qiming.intelligentexam.ScreenShadows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.ui.PreviewForH5Activity;
import com.iflytek.qiming.intelligentexam.utils.ImageSelectorUtils;
import com.iflytek.qiming.intelligentexam.widget.imageselector.ImageSelectorActivity;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/** The H5 image preview and the image selector. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAndSelectorTest {
    /**
     * The three colours differ in their strongest channel, so picture can identify a file from a
     * single pixel.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Grants the storage and camera permissions and mounts storage before any screen is built.
     */
    private final Context app = device(true);

    private String[] pictures() throws Exception {
        String[] paths = new String[COLORS.length];
        for (int i = 0; i < paths.length; i++) {
            // Builds 60×40 files named p0.jpg, p1.jpg and p2.jpg in red, green and blue, in the
            // order of COLORS.
            paths[i] = jpeg(new File(app.getCacheDir(), "p" + i + ".jpg"), 60, 40, COLORS[i]).getPath();
        }
        return paths;
    }

    /** Which picture a pixel comes from: its strongest channel (red 0, green 1, blue 2). */
    private static int picture(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // A ties-to-later rule: red wins only when strictly greatest. For example (200,200,10)
        // gives 1, and (10,10,10) gives 2.
        return r > g && r > b ? 0 : g > b ? 1 : 2;
    }

    @Test
    public void previewShowsImagesFromTheGivenIndex() throws Exception {
        ArrayList<Image> images = new ArrayList<>();
        for (String path : pictures()) {
            // Each Image uses the path as both its path and its name, with time 0.
            images.add(new Image(path, 0L, path));
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewForH5Activity.openActivity(caller, images, 2);
        Activity preview = Robolectric.buildActivity(PreviewForH5Activity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        final ViewPager pager = preview.findViewById(R.id.vp_preview);
        // Index 2 selects the last page, and the indicator counts from 1, which gives "3/3".
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", ((TextView) preview.findViewById(R.id.tv_indicator)).getText().toString());
        // the shown page and its neighbour are loaded: the third and second pictures
        final Set<Integer> shown = new HashSet<>();
        // Bitmaps are decoded off the main thread, so the loop keeps polling until two of the
        // pager's pages hold one.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown.clear();
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ImageView page = (ImageView) pager.getChildAt(i);
                    if (page.getDrawable() instanceof BitmapDrawable) {
                        // The sample point (30,20) is the centre of a 60×40 picture.
                        shown.add(picture(((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(30, 20)));
                    }
                }
                return shown.size() == 2;
            }
        });
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), shown);

        // a page whose list could not be read
        PreviewForH5Activity.openActivity(caller, null, 0);
        Activity empty = Robolectric.buildActivity(PreviewForH5Activity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // A null list makes the preview finish during setup.
        assertTrue(empty.isFinishing());
    }

    /** The device's media store, listing the given pictures. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Must be set before the provider is registered and queried.
         */
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the caller's columns, and row.add by column name ignores any column
            // not in that projection. Selection, arguments and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.length; i++) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(MediaStore.Images.Media.DATA, paths[i]);
                // Dates fall as the index rises (p0 1000, p1 999, p2 998), so newest-first order
                // lists p0, p1, p2, matching the grid positions tapped below.
                row.add(MediaStore.Images.Media.DATE_ADDED, 1000 - i);
                row.add(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Activity selector(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_images);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Setup is done once the adapter holds all three listed pictures.
                return grid.getAdapter().getCount() == 3;
            }
        });
        return activity;
    }

    private static void tap(Activity selector, int position) {
        ((GridView) selector.findViewById(R.id.gv_images)).performItemClick(null, position, position);
    }

    @Test
    public void selectorListsImagesHonoursModeAndCount() throws Exception {
        MediaProvider.paths = pictures();
        // Registers the provider under the media store authority, so the selector's query reaches
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        // the camera page's album button, allowing two pictures
        Intent camera = new Intent(app, AnotherTakePhotoActivity.class).putExtra("pic", "k").putExtra("count", 2);
        Activity takePhoto = Robolectric.buildActivity(AnotherTakePhotoActivity.class, camera).setup().get();
        takePhoto.findViewById(R.id.tv_album).performClick();
        // The album button starts the selector for a result; that intent carries the count of 2.
        Activity multiple = selector(shadowOf(takePhoto).getNextStartedActivityForResult().intent);
        tap(multiple, 0);
        tap(multiple, 2);
        // A third tap goes past the count of 2: it is refused with the toast and leaves the
        // selection at two.
        tap(multiple, 1);
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("确定(2/2)", ((TextView) multiple.findViewById(R.id.tv_confirm)).getText().toString());
        multiple.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(multiple).getResultCode());
        // The result keeps tap order, first position 0 and then position 2.
        assertEquals(Arrays.asList(MediaProvider.paths[0], MediaProvider.paths[2]),
                shadowOf(multiple).getResultIntent().getStringArrayListExtra("select_result"));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageSelectorUtils.openPhoto(caller, 7, true, 1);
        Activity single = selector(shadowOf(caller).getNextStartedActivityForResult().intent);
        tap(single, 1);
        // This selector finishes on its first tap, returning just that picture.
        assertTrue(single.isFinishing());
        assertEquals(Arrays.asList(MediaProvider.paths[1]),
                shadowOf(single).getResultIntent().getStringArrayListExtra("select_result"));
    }
}
