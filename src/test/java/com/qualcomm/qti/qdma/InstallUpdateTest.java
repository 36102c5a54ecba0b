/*
 * Drives an offered update from the update screen through install and reboot. It checks the
 * session values, the package file handed to the shadowed recovery system, the result dialog, the
 * firmware node, the engine's report and the result broadcast. Each test works through the host,
 * the helpers and the server folder that AppTestBase provides, and ShadowRecoverySystem collects
 * the installed files in INSTALLED. The variants agree after an earlier reboot, agree on a rotated
 * screen, or serve a package without a signature so that verification fails.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.BackgroundActivity;
import com.qualcomm.qti.qdma.ui.DlgUpdateResult;
import com.qualcomm.qti.qdma.ui.UpdateScreen;
import com.qualcomm.qti.qdma.ui.UserAlert;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import stubs.engine.DmeEngine;

/**
 * After the download the app verifies the package against the trusted certificates, asks for the
 * final approval and has recovery install it; after the reboot it shows and reports the result.
 */
@Config(shadows = ShadowRecoverySystem.class)
public class InstallUpdateTest extends AppTestBase {

    @Test
    public void agreedUpdateIsInstalledFromThePackageFileAndTheRebootShowsSuccess() throws Exception {
        UpdateScreen screen = openUpdateScreen();
        assertTrue(session(3, 3));
        // Agree stays disabled until the checkbox is ticked, and ticking it enables Agree and
        // Remind-me-later together.
        assertFalse(screen.findViewById(R.id.BTN_AGREE).isEnabled());
        screen.findViewById(R.id.CHECKBOX).performClick();
        assertTrue(screen.findViewById(R.id.BTN_AGREE).isEnabled() && screen.findViewById(R.id.BTN_REMIND_ME_LATER).isEnabled());
        screen.findViewById(R.id.BTN_AGREE).performClick();
        // Waits up to 10 s for exactly one install request, so a second request would also fail
        // this wait.
        assertTrue(host.runUntil(() -> ShadowRecoverySystem.INSTALLED.size() == 1, 10000));
        // The file recovery gets must be the path that the native engine reports for the
        // downloaded package.
        assertEquals(new File(DMEFacade.getPkgPathNative()), ShadowRecoverySystem.INSTALLED.get(0));
        // session(3, 6) holds once the install has been handed off, and the same check marks that
        // point in the other tests.
        assertTrue(session(3, 6));

        // The result is shown only after the reboot, as a DlgUpdateResult over BackgroundActivity.
        host.reboot();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgUpdateResult, 20000));
        assertTrue(host.topActivity() instanceof BackgroundActivity);
        assertTrue(host.screenTexts().contains(host.topActivity().getString(R.string.STR_INSTALLATION_SUCESS_TITLE)));
        // The firmware version node now reads "2.0", the version the update offered.
        assertEquals("2.0", DMEFacade.mtreeGetNative(DmeEngine.NODE_FWV));
        assertTrue(engineReported("5 update 200 updated to 2.0"));
        // Asking for the result makes the app broadcast REPORT_UPDATE_RESULT, and the loop keeps
        // the last such intent it sent.
        host.deliverBroadcast(new Intent("com.qualcomm.qti.qdma.intent.action.REQUEST_UPDATE_RESULT"));
        Intent report = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.qualcomm.qti.qdma.intent.action.REPORT_UPDATE_RESULT".equals(i.getAction())) {
                report = i;
            }
        }
        // The default 0 means a report without the extra cannot pass as 200.
        assertEquals(200, report.getIntExtra("updateResultCode", 0));
        assertEquals("Update Successful", report.getStringExtra("updateResultDescription"));
    }

    @Test
    public void updateAgreedAfterAnEarlierRebootShowsItsResultAfterTheNextOne() throws Exception {
        // Waiting for the check-in alarm shows that boot handling has finished before the update
        // is agreed.
        host.reboot();
        assertTrue(host.runUntil(() -> BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION") != null, 20000));
        UpdateScreen screen = openUpdateScreen();
        screen.findViewById(R.id.CHECKBOX).performClick();
        screen.findViewById(R.id.BTN_AGREE).performClick();
        assertTrue(host.runUntil(() -> session(3, 6), 10000));

        host.reboot();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgUpdateResult, 20000));
        assertTrue(host.screenTexts().contains(host.topActivity().getString(R.string.STR_INSTALLATION_SUCESS_TITLE)));
    }

    @Test
    public void agreementOnATurnedScreenInstallsTheUpdate() throws Exception {
        UpdateScreen screen = openUpdateScreen();
        // The clicks still go to the screen object that was opened before the turn.
        host.rotate("land");
        screen.findViewById(R.id.CHECKBOX).performClick();
        assertTrue(screen.findViewById(R.id.BTN_AGREE).isEnabled());
        screen.findViewById(R.id.BTN_AGREE).performClick();
        assertTrue(host.runUntil(() -> session(3, 6), 10000));
    }

    @Test
    public void unsignedPackageEndsInTheVerificationErrorAlert() throws Exception {
        offerUpdate("2.0", "Fixes");
        // Replaces update.zip with 300 KiB of zero bytes, which carry no signature for the check
        // against the trusted certificates.
        try (FileOutputStream out = new FileOutputStream(new File(serverDir, "update.zip"))) {
            out.write(new byte[300 * 1024]);
        }
        // Download starts from the confirm screen, and the failed check ends in a UserAlert
        // showing the 402 text while the engine reports 402.
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof UserAlert, 20000));
        assertTrue(host.screenTexts().contains(host.topActivity().getString(R.string.STR_VERIFY_ERROR_402)));
        assertTrue(engineReported("update 402 package verification failed"));
    }
}
