/*
 * Each test accepts an offer and follows the download through three things: the progress
 * notification, the package file at DMEFacade.getPkgPathNative, and the active session's state.
 * Network changes through host.setNetwork pause a Wi-Fi-only download and resume it. On a package
 * that is not Wi-Fi only, they bring up the fee notice, whose No cancels the download. A deleted
 * update.zip makes the download fail with an alert. Two tests hold a monitor,
 * DMENativeInterface.class or the server, so the engine waits while the checks run.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.ui.BackgroundActivity;
import com.qualcomm.qti.qdma.ui.DlgFeeNotice;
import com.qualcomm.qti.qdma.ui.DownloadProgressInfo;
import com.qualcomm.qti.qdma.ui.UserAlert;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The engine downloads an accepted package into the package path while the app shows the
 * progress; network events pause, resume and cancel it; a failed download ends in an alert.
 * The server sends the 300 KB package at 100 KB a second (50 KB for the progress screen).
 */
public class DownloadTest extends AppTestBase {
    /**
     * At 100 KB a second the 300 KB download runs for about 3 s, long enough for the network to
     * change partway through.
     */
    private static final String SLOW = "rate=100000";

    @Test
    public void acceptedOfferDownloadsThePackageWithProgress() throws Exception {
        // Half the rate of SLOW, about 6 s in all, so the progress screen opens before the
        // download ends.
        offerUpdate("2.0", "Fixes", "rate=50000");
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        // The path is read as soon as the download is accepted, so the file can be measured or
        // compared while the engine writes it.
        File pkg = new File(DMEFacade.getPkgPathNative());
        assertTrue(host.runUntil(() -> progress() > 0 && progress() < 100, 15000));
        assertEquals(app().getString(R.string.fumo_progressing_label_downloading), title());
        // While the download runs the FUMO alert lock is held, so the engine waits before it
        // has the package verified (the next part of the update) and the file can be read.
        synchronized (DMENativeInterface.class) {
            // Tapping the notification opens DownloadProgressInfo, whose bar must show progress
            // above 0 before the download ends.
            host.progressNotification().contentIntent.send();
            assertTrue(host.runUntil(() -> host.topActivity() instanceof DownloadProgressInfo
                    && ((ProgressBar) host.topActivity().findViewById(R.id.ID_PROGRESS_BAR_DOWNLOAD_INFO)).getProgress() > 0,
                    5000));
            // With the lock held the session stops at session(2, 7) with the notification gone,
            // and the file must then equal the signed package byte for byte.
            assertTrue(host.runUntil(() -> session(2, 7) && host.progressNotification() == null, 15000));
            assertArrayEquals(Files.readAllBytes(new File(serverDir, "signed/update.zip").toPath()), Files.readAllBytes(pkg.toPath()));
            assertTrue("progress screen closed",
                    host.runUntil(() -> !(host.topActivity() instanceof DownloadProgressInfo), 5000));
        }
    }

    @Test
    public void wifiLossPausesAWifiOnlyDownloadAndWifiResumesIt() throws Exception {
        offerUpdate("2.0", "Fixes", SLOW, "wifionly=1");
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        File pkg = new File(DMEFacade.getPkgPathNative());
        // Bytes on disk during session(2, 3) show the download is under way before the network
        // changes.
        assertTrue(host.runUntil(() -> session(2, 3) && pkg.length() > 0, 15000));
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(host.runUntil(() -> session(2, 4)
                && app().getString(R.string.fumo_progressing_label_downloading_paused).equals(title()), 5000));
        long paused = pkg.length();
        // A condition that never holds, so the host just runs for 600 ms.
        host.runUntil(() -> false, 600);
        // At 100 KB a second, those 600 ms would add about 60 KB if the download were still
        // running.
        assertEquals("no more bytes while paused", paused, pkg.length());
        host.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(host.runUntil(() -> pkg.length() > paused, 10000));
        // Once bytes flow again, the session has left session(2, 4).
        assertFalse(session(2, 4));
    }

    @Test
    public void decliningTheFeeNoticeWhenADownloadMovesToMobileDataCancelsIt() throws Exception {
        offerUpdate("2.0", "Fixes", SLOW, "sizelimit=1000000");
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        File pkg = new File(DMEFacade.getPkgPathNative());
        assertTrue(host.runUntil(() -> session(2, 3) && pkg.length() > 0, 15000));
        // This package is not Wi-Fi only, so the move to mobile data pauses the download and asks
        // about the fee.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgFeeNotice && session(2, 4), 5000));
        host.topDialog().findViewById(R.id.BTN_NO_FOR_FEE_NOTICE).performClick();
        // After No, the engine reports the cancel; then the partial file, the notification and the
        // session must all be gone.
        assertTrue(engineReported("update 401 download cancelled"));
        assertTrue(host.runUntil(() -> !pkg.exists() && host.progressNotification() == null
                && ApplicationManager.getActiveSession() == null, 10000));
        // The cancel ends with no UserAlert, unlike the failed download in the next test.
        assertFalse("a cancel is no error", host.topDialog() instanceof UserAlert);
    }

    @Test
    public void aPackageTheServerCannotDeliverEndsInTheDownloadErrorAlert() throws Exception {
        offerUpdate("2.0", "Fixes");
        // With update.zip deleted after offerUpdate, the offer still opens the confirm screen, but
        // the download cannot be served.
        new File(serverDir, "update.zip").delete();
        openConfirmScreen();
        // The server answers one engine message at a time; holding it keeps the session open
        // (as a slow server would) while the user reads the alert.
        synchronized (server) {
            host.topActivity().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
            assertTrue(host.runUntil(() -> host.topActivity() instanceof BackgroundActivity
                    && host.topDialog() instanceof UserAlert, 15000));
            // Holding the server keeps the session at session(2, 5) with error code 411, and the
            // alert shows the app's string for that code.
            assertTrue(session(2, 5));
            assertTrue(host.screenTexts().contains(((ApplicationManager) app()).getStringForErrorCode(
                    ApplicationManager.getActiveSession().getErrorCode())));
            assertEquals(411, ApplicationManager.getActiveSession().getErrorCode());
            // The failure also clears the progress notification.
            assertTrue("no progress left in the status bar", host.runUntil(() -> host.progressNotification() == null, 5000));
        }
    }

    private static Context app() {
        return ApplicationManager.getContext();
    }

    /**
     * The current notification's EXTRA_PROGRESS, or -1 when there is no notification or no value.
     */
    private int progress() {
        Notification n = host.progressNotification();
        return n == null ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS, -1);
    }

    /**
     * The current notification's title, or null when none is shown; String.valueOf turns a missing
     * title into "null".
     */
    private String title() {
        Notification n = host.progressNotification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
