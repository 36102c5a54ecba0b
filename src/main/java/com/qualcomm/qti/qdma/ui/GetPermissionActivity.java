/*
 * Makes sure READ_PHONE_STATE is granted before MainScreen opens. If it is already held, the grant
 * is stored in ApplicationManager, MainScreen starts and no layout is shown. Otherwise the user is
 * asked, and the result callback either stores true and starts MainScreen, or stores false and
 * asks ApplicationManager to show the permission-not-available dialog. The activity finishes on
 * every path.
 */
package com.qualcomm.qti.qdma.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class GetPermissionActivity extends Activity
{
    private static final String LOG_TAG = "GetPermissionActivity";
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 0;
    private static final int ID_PERMISSION_READ_PHONE_STATE = 0;
    /**
     * Passed to requestPermissions; the result callback does not compare it.
     */
    private static int PERMISSION_REQUEST_CODE = 0x1;


    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        // When the permission is already held, the flag is recorded, MainScreen is started and
        // this activity finishes.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v(LOG_TAG, "READ_PHONE_STATE permission is available.");
            permissionGranted(true);
            launchMainScreen();
            finish();
        } else {
            setContentView(R.layout.getpermission);
            // READ_PHONE_STATE permission has not been granted.
            String[] permissionsToRequest = {
                  Manifest.permission.READ_PHONE_STATE
            };
            requestPermissions(permissionsToRequest, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions,
                                               int[] aGrantResult) {
        // Only a result with exactly one entry, and that entry granted, counts; an empty array, as
        // when the request is interrupted, takes the denied branch.
        if (aGrantResult.length == 1 && aGrantResult[ID_PERMISSION_READ_PHONE_STATE]
                                          == PackageManager.PERMISSION_GRANTED) {
            Log.v(LOG_TAG, "READ_PHONE_STATE permission was granted.");
            permissionGranted(true);
            launchMainScreen();
        } else {
            Log.v(LOG_TAG, "READ_PHONE_STATE permission request was denied.");
            permissionGranted(false);
            ((ApplicationManager) getApplicationContext()).showBlurActivity(BackgroundActivity.DIALOG_PERMISSION_NOT_AVAILABLE);
        }
        finish();
    }

    private void launchMainScreen(){
        // Uses the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
        // needed to start the screen.
        Intent checkForUpdate = new Intent(ApplicationManager.getContext(),MainScreen.class);
        checkForUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationManager.getContext().startActivity(checkForUpdate);
    }

    private void permissionGranted(Boolean aPerm) {
        ApplicationManager mAppMgr = (ApplicationManager) getApplicationContext();
        // Without the application object the activity finishes without storing the flag; the
        // calling code still goes on after the return.
        if (mAppMgr == null) {
            Log.v(LOG_TAG, "mAppMgr is NULL?...");
            finish();
            return;
        }
        mAppMgr.setPermissionGranted(aPerm);
    }

    public void onStop()
    {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
