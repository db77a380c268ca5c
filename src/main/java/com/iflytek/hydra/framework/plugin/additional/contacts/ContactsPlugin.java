/*
 * Answers a JavaScript get call by letting the user pick a contact in the system picker and
 * returning that contact as JSON. get stores the JsMessage. Without READ_CONTACTS it requests the
 * permission; otherwise it runs a phone-table query and opens the picker.
 * onRequestPermissionsResult opens the picker when the permission is granted. onActivityResult
 * resolves the picked Uri through ContactFinder and answers asynchronously, or answers CANCEL when
 * the result is not RESULT_OK. Every reply goes to the single mGetContactJsMessage field, so a
 * second get before the first finishes takes over the first request's answer.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;

import org.json.JSONException;

public class ContactsPlugin extends HydraPlugin {

    private static final String PLUGIN_NAME = "ContactsPlugin";
    private static final String METHOD_GET = "get";
    /**
     * Matched in onActivityResult. The permission code is shared with HydraProxyActivity and
     * matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_GET_CONTACTS = 1;
    private static final int REQUEST_PERMISSIONS_READ_CONTACTS = HydraProxyActivity.PERMISSION_CODE_READ_CONTACTS;

    public ContactsPlugin(HydraEngine engine) {
        super(engine);
    }

    /**
     * Every reply path reads this field, so get sets it before any permission or picker flow
     * starts.
     */
    private JsMessage mGetContactJsMessage;

    public void get(JsMessage jm) throws JSONException {
        mGetContactJsMessage = jm;
        if (!hasPermission()) {
            requestPermissions(REQUEST_PERMISSIONS_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS});
        } else {
            requestPermissionBeforeMarshmallow();
            startContactsPage();
        }
    }

    private void requestPermissionBeforeMarshmallow() {
        // Asks only for the _ID column and closes the cursor at once, so none of the rows are
        // read.
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver cr = mContext.getContentResolver();
        //取得电话本中开始一项的光标
        Cursor cursor = cr.query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone._ID},
                null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void startContactsPage() {
        // ACTION_PICK on Contacts.CONTENT_URI returns the chosen contact's Uri as the result
        // intent's data, which ContactFinder then queries.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_GET_CONTACTS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GET_CONTACTS:
                    // intent is dereferenced only on the RESULT_OK path.
                    Uri contactData = intent.getData();
                    ContactFinder finder = new ContactFinder();
                    finder.find(mContext, contactData, new ContactResponse() {
                        @Override
                        public void onReceived(Contact contact) {
                            UnicLog.i(PLUGIN_NAME, "contact=" + contact);
                            // A null contact means the lookup found no row, and it is reported as
                            // NO_CONTACTS_PERMISSION.
                            if (contact == null)
                                sendError(mGetContactJsMessage, JsResult.NO_CONTACTS_PERMISSION);
                            else
                                sendResult(mGetContactJsMessage, JsResult.OK, JsonUtil.toJson(contact));
                        }
                    });
                    // A RESULT_OK with any other request code sends no reply.
                    break;
            }
        } else {
            // Any non-OK result, whatever its request code, answers the stored message with
            // CANCEL.
            sendError(mGetContactJsMessage, JsResult.CANCEL);
        }
        // The superclass receives every result after this plugin has handled it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 是否有权限
     *
     * @return true ，有权限，false，无权限
     */
    private boolean hasPermission() {
        return (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CONTACTS)) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS_READ_CONTACTS == requestCode) {
            // An empty grantResults array counts as denial, so the stored request is answered with
            // the permission error.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This path opens the picker without the phone-table query that get runs when the
                // permission is already held.
                startContactsPage();
            } else {
                sendError(mGetContactJsMessage, JsResult.NO_CONTACTS_PERMISSION);
            }
        }
    }
}
