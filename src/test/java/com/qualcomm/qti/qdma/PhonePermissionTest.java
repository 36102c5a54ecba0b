/*
 * Launches with READ_PHONE_STATE denied so that the app routes to GetPermissionActivity, then
 * answers the prompt twice. A denial must end in a "Permission needed" alert over
 * BackgroundActivity, and OK closes every activity. A grant must lead to a check that ends at
 * DeviceUpToDate.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.qualcomm.qti.qdma.ui.BackgroundActivity;
import com.qualcomm.qti.qdma.ui.DeviceUpToDate;
import com.qualcomm.qti.qdma.ui.GetPermissionActivity;
import com.qualcomm.qti.qdma.ui.UserAlert;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Without the phone permission the app asks for it: denied, it says why; granted, it checks. */
public class PhonePermissionTest extends AppTestBase {

    @Test
    public void aDeniedPermissionShowsWhyAndAGrantedOneRunsTheCheck() {
        // The denial is set before launch so the app's first permission check fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        host.launch();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(host.runUntil(() -> host.topActivity() instanceof BackgroundActivity
                && host.topDialog() instanceof UserAlert && host.screenTexts().contains("Permission needed"), 5000));
        host.click("OK");
        // A null top activity means the OK closed the app's screens entirely.
        assertTrue(host.runUntil(() -> host.topActivity() == null, 5000));

        host.launch();
        // The shadow grant comes before the answer so that any later permission check in the app
        // also succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DeviceUpToDate, 15000));
    }

    /** The user answers the system's permission prompt that GetPermissionActivity raised. */
    private void answerPermissionRequest(int result) {
        assertTrue(host.runUntil(() -> host.topActivity() instanceof GetPermissionActivity, 5000));
        Activity activity = host.topActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        // Runs the work that the result callback posted.
        host.step();
    }
}
