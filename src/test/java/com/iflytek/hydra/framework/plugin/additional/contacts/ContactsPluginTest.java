/*
 * Calls ContactsPlugin.get from a page and plays the device's part through Page helpers: first the
 * permission answer, then the result of the activity the plugin started. Each outcome (picked,
 * denied, cancelled or unknown) is answered and frees its callback.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The page asks ContactsPlugin.get for a contact; the device's contacts are ContactFinderTest's
 * provider (contact 7 is "Li Lei").
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {

    private Page page;

    @Before
    public void openPage() {
        Robolectric.setupContentProvider(ContactFinderTest.Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = Page.open("file:///android_asset/index.html");
    }

    /**
     * Builds the result intent a picker returns, with the picked contact's URI under
     * Contacts.CONTENT_URI.
     */
    private static Intent picked(long id) {
        return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
    }

    @Test
    public void getAsksThePermissionOpensThePickerAndAnswersNameAndNumber() throws Exception {
        String cb = page.call("ContactsPlugin", "get", "{}");
        page.answerPermissions(page.proxy(), true);
        // answerActivity returns the intent the plugin started, here a pick over all contacts, and
        // feeds back contact 7 as the choice.
        Intent pick = page.answerActivity(page.proxy(), Activity.RESULT_OK, picked(7));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        JSONObject answer = page.await(cb);
        assertEquals(10000, answer.getInt("code"));
        assertEquals("{\"name\":\"Li Lei\",\"phoneNum\":\"13800000001\"}", answer.getString("message"));
        assertTrue(page.destroyed(cb));
    }

    @Test
    public void deniedCancelledAndUnknownContactAreAnswered() throws Exception {
        String denied = page.call("ContactsPlugin", "get", "{}");
        page.answerPermissions(page.proxy(), false);
        // A denied permission answers 60007.
        assertEquals(60007, page.await(denied).getInt("code"));

        // granted before: the picker opens at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        String cancelled = page.call("ContactsPlugin", "get", "{}");
        page.answerActivity(page.proxy(), Activity.RESULT_CANCELED, null);
        // Backing out of the picker answers 10007.
        assertEquals(10007, page.await(cancelled).getInt("code"));

        String unknown = page.call("ContactsPlugin", "get", "{}");
        page.answerActivity(page.proxy(), Activity.RESULT_OK, picked(8));
        // An id the provider has no row for gets 60007, the same code as the denial.
        assertEquals(60007, page.await(unknown).getInt("code"));
        assertTrue(page.destroyed(denied) && page.destroyed(cancelled) && page.destroyed(unknown));
    }
}
