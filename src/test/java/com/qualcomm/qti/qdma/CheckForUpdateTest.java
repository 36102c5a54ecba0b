/*
 * Each test starts the app from the launcher against the folder-backed DmServer and waits for the
 * screen or dialog the check ends on. With no package, or a package of the installed version, that
 * is DeviceUpToDate. A package of another version opens ConfirmDownloadScreen with its description
 * and size. A stopped server gives UserAlert, and no network gives NetworkNotAvailable. A test may
 * stop with a dialog still open, because AppTestBase backs out of every screen afterwards. One
 * test restarts the server on its old port to check what record a failed check leaves for the next
 * session.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.TextView;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.PkgInfo;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;
import com.qualcomm.qti.qdma.ui.DeviceUpToDate;
import com.qualcomm.qti.qdma.ui.NetworkNotAvailable;
import com.qualcomm.qti.qdma.ui.UserAlert;

import org.junit.Test;

import stubs.server.DmServer;

/** The user opens the app, which checks the server for an update. */
public class CheckForUpdateTest extends AppTestBase {

    @Test
    public void noPackageOnTheServerShowsUpToDate() {
        // No offerUpdate call here, so the fresh server folder holds neither update.zip nor
        // update.properties.
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DeviceUpToDate, 15000));
    }

    @Test
    public void packageOfTheInstalledVersionShowsUpToDate() throws Exception {
        // Only the version separates this offer from the next test's offer, so the version
        // comparison alone decides that nothing is shown.
        offerUpdate("1.0", "Same build");
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DeviceUpToDate, 15000));
    }

    @Test
    public void packageOfAnotherVersionOpensConfirmDownloadWithItsDescription() throws Exception {
        offerUpdate("2.0", "Security fixes and better battery life.");
        host.launch();
        assertTrue(host.runUntil(() -> host.topActivity() instanceof ConfirmDownloadScreen, 15000));
        TextView description = host.topActivity().findViewById(R.id.UPDATE_PACKAGE_DESCRIPTION);
        assertEquals("Security fixes and better battery life.", description.getText().toString());
        // The 299 KB random payload hardly compresses, so once zipped and signed it shows as 300
        // KB; changing offerUpdate's payload size breaks this text.
        assertTrue(host.screenTexts().contains("Size of the update: 300 KB"));
    }

    @Test
    public void unreachableServerShowsTheSessionInterruptedAlert() {
        // The server is stopped before the launch, so the check's first connection fails.
        server.stop();
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof UserAlert, 15000));
        assertTrue(host.screenTexts().contains(host.topActivity().getString(R.string.STR_SESSION_INTERRUPTION_TITLE)));
    }

    @Test
    public void aFailedCheckLeavesNoFailureCodeForTheNextSession() throws Exception {
        // startDevice gave DmeEngine a URL holding this port, so the restarted server must listen
        // on the same one.
        int port = server.getPort();
        server.stop();
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof UserAlert, 15000));
        // The alert is dismissed, and the test waits for the failed session to end before the
        // second launch.
        host.topDialog().dismiss();
        assertTrue(host.runUntil(() -> ApplicationManager.getActiveSession() == null, 10000));

        server = DmServer.start(serverDir, port);
        offerUpdate("2.0", "Fixes");
        host.launch();
        assertTrue(host.runUntil(() -> host.topActivity() instanceof ConfirmDownloadScreen, 15000));
        // Backing out of the offer declines it, and that decline writes the package record read
        // below.
        host.topActivity().onBackPressed();
        assertTrue(host.runUntil(() -> ApplicationManager.getActiveSession() == null, 15000));
        // The declined offer is the last record, not a failure with the earlier check's code.
        PkgInfo last = ((ApplicationManager) ApplicationManager.getContext()).getPackageInfo();
        // 3 is the status the declined offer leaves; if the first check's failure code were
        // carried over, it would show here instead.
        assertEquals(3, last.getUpdateStatus());
    }

    @Test
    public void noDataNetworkShowsNetworkNotAvailable() {
        // -1 is no network type at all; the wait is 20 s, longer than the other checks' 15 s.
        host.setNetwork(-1);
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof NetworkNotAvailable, 20000));
    }
}
