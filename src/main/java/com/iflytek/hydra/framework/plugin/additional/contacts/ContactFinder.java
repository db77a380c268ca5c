/*
 * Looks up the display name and first phone number of a contact Uri on an AsyncTask, then hands
 * the result to a ContactResponse in onPostExecute. Each find call creates and executes a new
 * FindContact. doInBackground queries the Uri, then queries the phone table by the first row's
 * _ID. The Contact passed on is null when the Uri is null, the query gives no open cursor, or that
 * cursor has no rows.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

public class ContactFinder {

    /**
     * Static nested class, so it holds no reference to the enclosing ContactFinder; it keeps the
     * Context and response until it finishes.
     */
    private static class FindContact extends AsyncTask<Void, Void, Contact> {

        private Context mContext;
        private Uri mUri;
        private ContactResponse mResponse;

        public FindContact(Context context, Uri uri, ContactResponse response) {
            mContext = context;
            mUri = uri;
            mResponse = response;
        }

        @Override
        protected Contact doInBackground(Void... params) {
            return getPhoneContact(mContext, mUri);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            mResponse.onReceived(contact);
        }

        private Contact getPhoneContact(Context context, Uri uri) {
            Contact contact = null;
            if (uri != null) {
                ContentResolver cr = context.getContentResolver();
                //取得电话本中开始一项的光标
                Cursor cursor = cr.query(uri, null, null, null, null);
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                        // 取得联系人名字
                        contact = new Contact();
                        contact.setName(cursor.getString(nameFieldColumnIndex));
                        // 取得电话号码
                        String contactId = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        // The second query selects Phone rows whose CONTACT_ID equals the _ID read
                        // from the first row, with the id concatenated into the selection text.
                        Cursor phone = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                                null, null);
                        if (phone != null && !phone.isClosed()) {
                            // Only the first matching number is kept. When there are no rows,
                            // setPhoneNum is never called, but the named contact is still
                            // returned.
                            if (phone.moveToFirst()) {
                                contact.setPhoneNum(phone.getString(
                                        phone.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            }
                            phone.close();
                        }
                    }
                    cursor.close();
                }
            }
            return contact;
        }
    }

    /**
     * Holds only the latest task. A second find replaces the reference without cancelling the
     * first.
     */
    private FindContact mFindTask = null;

    public void find(Context context, Uri uri, ContactResponse response) {
        mFindTask = new FindContact(context, uri, response);
        mFindTask.execute();
    }
}
