/*
 * Trampoline activity that performs one activity launch or permission request for a plugin. It
 * then broadcasts the result locally under the same action and finishes. Intents are read and
 * written with the extra keys below. The static sIsRunning flag lets plugins skip starting a
 * second proxy while one is in progress; onDestroy and the permission callback clear it.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

public class HydraProxyActivity extends Activity {
    public final static String EXTRA_REQUEST_CODE = "extra_request_code";
    public final static String EXTRA_RESULT_CODE = "extra_result_code";
    public final static String EXTRA_INTENT = "extra_intent";
    public final static String EXTRA_PERMISSIONS = "extra_permissions";
    public final static String EXTRA_GRANT_RESULTS = "extra_grant_results";

    public final static String ACTION_ACTIVITY_RESULT = "hydra.action.activity.result";
    public final static String ACTION_PERMISSION_RESULT = "hydra.action.permission.result";

    public final static int PERMISSION_CODE_WRITE_STORAGE = 9527;
    public final static int PERMISSION_CODE_READ_STORAGE = 9528;
    public final static int PERMISSION_CODE_ACCESS_LOCATION = 9529;
    public final static int PERMISSION_CODE_RECORD_AUDIO = 9530;
    public final static int PERMISSION_CODE_READ_CONTACTS = 9531;
    public final static int PERMISSION_CODE_CAMARA = 9532;

    /**
     * Static, so it is shared by every instance in the process.
     */
    private static boolean sIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsRunning = true;
        Intent intent = getIntent();
        String action = intent.getAction();
        // The action picks the work. An intent with neither action does nothing here and leaves
        // the activity open with the flag still set.
        if (ACTION_ACTIVITY_RESULT.equals(action)) {
            Intent actualIntent = intent.getParcelableExtra(EXTRA_INTENT);
            int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
            // requestCode defaults to -1 when the extra is missing.
            startActivityForResult(actualIntent, requestCode);
        } else if (ACTION_PERMISSION_RESULT.equals(action)) {
            int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
            String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent(ACTION_ACTIVITY_RESULT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_INTENT, data);
        // The result is sent under ACTION_ACTIVITY_RESULT, which HydraEngine's receiver listens
        // for. finish() leads to onDestroy, which clears sIsRunning.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is cleared before broadcasting, so a plugin reacting to this result can start a
        // new proxy request.
        sIsRunning = false;
        Intent intent = new Intent(ACTION_PERMISSION_RESULT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }
}
