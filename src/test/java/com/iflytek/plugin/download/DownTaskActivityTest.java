/*
 * Drives DownTaskActivity, the screen that the page's downloadTask call starts, against files
 * served by FileServer through StandInServer. open() makes the plugin call, expects success, and
 * then builds the activity from the intent the page started. The tests poll with until(), which
 * idles the main looper so that posted list updates land. They read the adapter's DownloadResponse
 * items and freshly rendered rows. FileServer.limitRate, the request log and the DownLoaderManger
 * singleton are static, so tearDown resets all three after each test.
 */
package com.iflytek.plugin.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.hydra.framework.Page;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.ui.DownTaskActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.FileServer;
import standin.StandInServer;

/**
 * The task screen that a page's downloadTask opens, against files served by the stand-in file server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownTaskActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started on any free port, and stopped in tearDown.
     */
    private HttpServer server;
    private Page page;
    private String base;
    /**
     * Content of big.bin, which resume checks compare byte for byte.
     */
    private byte[] big;
    /**
     * The "task" folder under the storage root, emptied in setUp, which downloadTask writes into.
     */
    private File dir;
    /**
     * Stays null until a test calls open, which is why tearDown checks it before destroying the
     * screen.
     */
    private ActivityController<DownTaskActivity> controller;
    /**
     * The screen's task list, replaced each time open builds a new screen.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        big = DownloadPluginTest.serveFiles(tmp.newFolder("served"));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + FileServer.PATH;
        dir = DownloadPluginTest.folder("task");
        page = Page.open("file:///android_asset/index.html");
    }

    @After
    public void tearDown() {
        FileServer.limitRate = 0;
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DownLoaderManger.getInstance().destory();
        server.stop(0);
        FileServer.LOG.clear();
    }

    @Test
    public void listShowsStateSpeedAndSizeAndTheButtonsActOnTheSelection() throws Exception {
        FileServer.limitRate = DownloadPluginTest.RATE;
        open("big.bin", "big2.bin");
        // Both speeds above zero mean both throttled transfers have started before any row is
        // read.
        until(() -> list.getCount() == 2 && item(0).getSpeed() > 0 && item(1).getSpeed() > 0);
        assertEquals("big.bin", text(row(0), R.id.tv_down_name));
        assertTrue(text(row(0), R.id.tv_down_speed).matches("[0-9.]+kb/s"));
        // The total is 6 × 32768 = 196608 bytes, and 196608 / 1024 = 192.00KB, while the part
        // written can still be shown in B or KB.
        assertTrue(text(row(0), R.id.tv_down_size).matches("[0-9.]+K?B/192.00KB"));
        assertEquals("正在下载：2/2", text(R.id.tv_hasdown));

        // A long press on a row opens the cancel dialog for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", shadowOf(dialog).getTitle());
        // Confirming without ticking the delete box cancels the task but leaves its partial file,
        // named with "tempFile" appended.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getCount() == 1);
        assertTrue(new File(dir, "big2.bintempFile").exists());

        // A tap toggles the row's selection, and pause and start act on the selected rows.
        list.performItemClick(row(0), 0, 0);
        assertTrue(row(0).findViewById(R.id.ck_choice).isSelected());
        click(R.id.btn_pause);
        // the download thread reports the pause with speed 0 once it has stopped writing
        until(() -> item(0).getStatus() == 5 && item(0).getSpeed() == 0);
        assertEquals("已暂停", text(row(0), R.id.tv_down_speed));
        // The size is cast to long because the resume check below compares it inside the logged
        // Range text.
        long written = (long) item(0).getHasDownSize();
        click(R.id.btn_start);
        // Resuming requests only the remaining bytes, starting at the count written before the
        // pause, and the server logs that range with status 206.
        until(() -> FileServer.LOG.contains("GET /files/big.bin bytes=" + written + "-" + big.length + " 206"));

        list.performItemClick(row(0), 0, 0); // off again, then select-all
        click(R.id.btn_all_select);
        assertTrue(row(0).findViewById(R.id.ck_choice).isSelected());
        click(R.id.btn_cancel);
        // This time the delete box is ticked, so the partial file goes along with the task.
        confirmDeletingFiles("取消");
        until(() -> list.getCount() == 0);
        assertEquals("正在下载：0/0", text(R.id.tv_hasdown));
        assertFalse(new File(dir, "big.bintempFile").exists());
    }

    @Test
    public void finishedTabCountsSuccessesAndFailuresAndDeletesTheSelection() throws Exception {
        // missing.bin is not served, so that task ends in failure while a.bin succeeds.
        open("a.bin", "missing.bin");
        // "0/0" on the in-progress tab means both tasks have ended, one way or the other.
        until(() -> "正在下载：0/0".equals(text(R.id.tv_hasdown)));
        click(R.id.tab_finished);
        assertEquals("下载成功：1/2", text(R.id.tv_hasdown));
        // the two tasks may end in either order
        int done = "a.bin".equals(text(row(0), R.id.tv_down_name)) ? 0 : 1;
        assertEquals("下载完成", text(row(done), R.id.tv_down_speed));
        // "file a" is six bytes.
        assertEquals("6B", text(row(done), R.id.tv_down_size));
        assertEquals("下载失败", text(row(1 - done), R.id.tv_down_speed));
        assertTrue(new File(dir, "a.bin").exists());

        click(R.id.btn_all_select);
        click(R.id.btn_cancel);
        // On the finished tab the dialog is titled differently, and with the box ticked the
        // finished file is deleted.
        confirmDeletingFiles("删除");
        until(() -> list.getCount() == 0);
        assertFalse(new File(dir, "a.bin").exists());
    }

    @Test
    public void taskPausedInTheDatabaseResumesWhenTheScreenOpensAgain() throws Exception {
        FileServer.limitRate = DownloadPluginTest.RATE;
        open("big.bin");
        until(() -> list.getCount() == 1 && item(0).getSpeed() > 0);
        list.performItemClick(row(0), 0, 0);
        click(R.id.btn_pause);
        until(() -> item(0).getStatus() == 5 && item(0).getSpeed() == 0);
        // The byte count at the pause, which the reopened screen must resume from.
        long written = (long) item(0).getHasDownSize();
        // The screen is destroyed while the task is paused, and the second open must pick the task
        // up again.
        controller.pause().stop().destroy();

        FileServer.limitRate = 0;
        open("big.bin");
        File file = new File(dir, "big.bin");
        until(file::exists);
        // The reopened screen continues from the saved byte count instead of starting again.
        assertTrue(FileServer.LOG.toString(), FileServer.LOG.contains("GET /files/big.bin bytes=" + written + "-" + big.length + " 206"));
        assertArrayEquals(big, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backWhileTasksRunAsksBeforeLeaving() throws Exception {
        FileServer.limitRate = DownloadPluginTest.RATE;
        open("big.bin");
        DownTaskActivity activity = controller.get();
        // Both the down and the up event are sent, as a real back press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With a task still running, back only asks and does not finish the screen.
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's action is handled through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDialogActsOnItsRowThoughAnotherFinishesMeanwhile() throws Exception {
        FileServer.limitRate = DownloadPluginTest.RATE;
        open("big.bin", "big2.bin");
        // Status 1 on row 1 means the second download is running before it is paused.
        until(() -> list.getCount() == 2 && item(1).getStatus() == 1);
        row(1).findViewById(R.id.imgPause).performClick();
        // The cancel dialog is opened for row 1 while that row is still the second entry.
        list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1);
        // Lifting the throttle lets big.bin finish, so it leaves the in-progress list and the
        // paused row moves up to position 0.
        FileServer.limitRate = 0;
        until(() -> list.getCount() == 1);
        confirmDeletingFiles("取消");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog still cancelled big2.bin, the row it was opened for, and not whichever row
        // now sits at its old position.
        assertEquals(0, list.getCount());
        assertFalse(new File(dir, "big2.bintempFile").exists());
        assertTrue(new File(dir, "big.bin").exists());
    }

    @Test
    public void rowOfATaskThePageCancelledCanBeTappedAndCancelled() throws Exception {
        FileServer.limitRate = DownloadPluginTest.RATE;
        open("a.bin", "big.bin");
        // a.bin is small enough to have finished already, leaving only big.bin running.
        until(() -> list.getCount() == 1 && item(0).getStatus() == 1);
        click(R.id.tab_finished);
        // The task is cancelled through the plugin while the screen shows another tab, so the
        // in-progress list is not on display when it changes.
        assertEquals(10000, page.await(page.call("DownloadPlugin", "cancel", "{\"url\":\"" + base + "big.bin\"}")).getInt("code"));
        click(R.id.tab_download);
        View row = row(0);
        // These clicks act on a row built from the adapter after the page's cancel.
        row.findViewById(R.id.imgPause).performClick();
        row.findViewById(R.id.bt_delete).performClick();
        confirmDeletingFiles("取消");
        shadowOf(Looper.getMainLooper()).idle();
        // the in-progress tab keeps showing in-progress rows, here none
        assertEquals(0, list.getCount());
    }

    /** The page asks for the task screen with these files; the screen it starts is opened. */
    private void open(String... names) throws Exception {
        StringBuilder urls = new StringBuilder();
        for (String name : names) {
            // The first name opens the JSON array and later names are preceded by a comma, while
            // the closing bracket is added in the call below; for a.bin and b.bin this gives
            // ["<base>a.bin","<base>b.bin"].
            urls.append(urls.length() == 0 ? "[" : ",").append('"').append(base).append(name).append('"');
        }
        String cb = page.call("DownloadPlugin", "downloadTask", "{\"urls\":" + urls + "],\"downloadDir\":\"task\"}");
        assertEquals(10000, page.await(cb).getInt("code"));
        // setup() takes the screen through create, start and resume, with the intent that
        // downloadTask launched.
        controller = Robolectric.buildActivity(DownTaskActivity.class,
                shadowOf(page.activity).getNextStartedActivity()).setup();
        list = (ListView) controller.get().findViewById(R.id.list_view);
    }

    /**
     * Expects the latest dialog to carry the given title, ticks its delete box so files are
     * removed too, and confirms.
     */
    private void confirmDeletingFiles(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        ((CheckBox) dialog.findViewById(R.id.ck_delete)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private DownloadResponse item(int position) {
        return (DownloadResponse) list.getItemAtPosition(position);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row from the current data, so each call
        // sees fresh state.
        return list.getAdapter().getView(position, null, list);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    private String text(int id) {
        // Searches from the content root, so ids outside the list are found as well.
        return text(controller.get().findViewById(android.R.id.content), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the screen's main looper until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // A 15 s limit leaves room for the throttled downloads, which take about six seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check lets updates posted by the download threads reach the list
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
