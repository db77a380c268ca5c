/*
 * Runs ContactFinder against a contacts provider defined here and registered under the contacts
 * authority. One contact row comes from the contact's URI, and its numbers come from a phone
 * query. find waits for the finder's callback and returns what it got, so both a known and an
 * unknown id can be checked.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.iflytek.mobilex.utils.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactFinderTest {

    /** The device's contacts: contact 7 is "Li Lei" with two numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // This is the phone table's path. Numbers come back only for the selection
            // "contact_id=7" written out literally, so a query passing the id as a selection
            // argument would get none.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=7").equals(selection)) {
                    phones.addRow(new Object[]{"13800000001"});
                    phones.addRow(new Object[]{"13800000002"});
                }
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Any other URI is treated as a contact lookup. It gets the row only when its last
            // segment is 7; other ids get an empty cursor.
            if ("7".equals(uri.getLastPathSegment())) {
                contacts.addRow(new Object[]{"7", "Li Lei"});
            }
            return contacts;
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

    /**
     * One-element arrays let the anonymous callback write results that the method reads after it
     * returns.
     */
    private Contact find(long id) throws InterruptedException {
        final Contact[] found = new Contact[1];
        final boolean[] done = new boolean[1];
        new ContactFinder().find(RuntimeEnvironment.getApplication(),
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)),
                new ContactResponse() {
                    @Override
                    public void onReceived(Contact contact) {
                        found[0] = contact;
                        done[0] = true;
                    }
                });
        // Waits up to 200 rounds of 10 ms, about two seconds. Each round idles the main looper so
        // work posted to it can run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // done tells a null result apart from no callback at all.
        assertTrue(done[0]);
        return found[0];
    }

    @Test
    public void pickedContactComesBackWithNameAndFirstNumber() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Only the first of the two numbers is returned, and an id with no row gives null.
        assertEquals("{\"name\":\"Li Lei\",\"phoneNum\":\"13800000001\"}", JsonUtil.toJson(find(7)));
        assertNull(find(8));
    }
}
