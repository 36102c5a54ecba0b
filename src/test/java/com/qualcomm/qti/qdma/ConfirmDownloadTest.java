/*
 * Tests press the confirm screen's download button under different network types and package
 * extras. They check which dialog comes up and what the engine reports to the server: the
 * Wi-Fi-only notice or the fee notice on mobile data, the long description behind Learn more, and
 * a decline on Back. The last test calls CheckWifi.whichScreenToDisplay directly. Between calls it
 * writes the size-limit and Wi-Fi-only nodes through DMEFacade.mtreeSetNative, so each case of
 * that decision is checked without clicks.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.ui.CheckWifi;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;
import com.qualcomm.qti.qdma.ui.DlgFeeNotice;
import com.qualcomm.qti.qdma.ui.DlgWifiOnly;
import com.qualcomm.qti.qdma.ui.MoreInfo;

import org.junit.Test;

import java.io.File;

/** The user answers the offer of a package on the confirm-download screen. */
public class ConfirmDownloadTest extends AppTestBase {
    /**
     * Tree nodes the last test writes, so that the fee-notice and Wi-Fi-only decision changes
     * without a new offer.
     */
    private static final String SIZE_LIMIT = "./InnoPath/Custom/Configuration/IMDMC/DLSettings/PkgSizeLimit";
    private static final String WIFI_ONLY = "./ManagedObjects/FUMO/Ext/WiFiOnly";

    @Test
    public void wifiOnlyPackageOnMobileDataShowsTheWifiOnlyNoticeAndDeclines() throws Exception {
        // A 1,000,000-byte limit leaves the package within it, so the fee notice would apply too;
        // the Wi-Fi-only notice must win, as whichScreenToDisplay returns 2 before 1.
        offerUpdate("2.0", "Fixes", "wifionly=1", "sizelimit=1000000");
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgWifiOnly, 5000));
        assertTrue(host.screenTexts().contains(host.topActivity().getString(R.string.STR_WIFI_ONLY_TITLE)));
        host.topDialog().findViewById(R.id.BTN_OK_COMMON).performClick();
        assertTrue(engineReported("download declined (100)"));
    }

    @Test
    public void feeNoticeOnMobileDataDeclinesOnNoAndDownloadsOnYes() throws Exception {
        // rate=100000 keeps the accepted download running, so session(2, 3) can be seen after Yes.
        offerUpdate("2.0", "Fixes", "sizelimit=1000000", "rate=100000");
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgFeeNotice, 5000));
        host.topDialog().findViewById(R.id.BTN_NO_FOR_FEE_NOTICE).performClick();
        assertTrue(engineReported("download declined (100)"));
        // The test waits for the declined session to end, so the second offer comes from a new
        // session.
        assertTrue(host.runUntil(() -> DMEFacade.numberOfSessionsNative() == 0, 10000));

        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgFeeNotice, 5000));
        // The notice comes again in the new session, although within one session the last test
        // sees it only once.
        host.topDialog().findViewById(R.id.BTN_YES_FOR_FEE_NOTICE).performClick();
        assertTrue(host.runUntil(() -> session(2, 3), 10000));
    }

    @Test
    public void learnMoreShowsTheLongDescriptionAndBackDeclines() throws Exception {
        offerUpdate("2.0", "Security fixes and better battery life.");
        ConfirmDownloadScreen screen = openConfirmScreen();
        screen.findViewById(R.id.ID_UPDATE_AVLBL_LEARN_MORE).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof MoreInfo, 5000));
        assertTrue(host.screenTexts().contains("Security fixes and better battery life."));
        host.topDialog().findViewById(R.id.ID_MORE_INFO_BTN_OK).performClick();
        // One step lets the MoreInfo dialog close before the check below; without it, topDialog
        // may still be the dialog.
        host.step();
        assertTrue(host.topActivity() == screen && host.topDialog() == null);
        screen.onBackPressed();
        // Back on the offer reports code 3, while the declines from the notices report 100.
        assertTrue(engineReported("download declined (3)"));
    }

    /** CheckWifi.whichScreenToDisplay: 0 none, 1 fee notice, 2 Wi-Fi-only notice (the signed package's size). */
    @Test
    public void screenBeforeTheDownloadFollowsNetworkSizeLimitAndWifiOnlyFlag() throws Exception {
        offerUpdate("2.0", "Fixes");
        ConfirmDownloadScreen screen = openConfirmScreen();
        assertEquals("Wi-Fi, no size limit", 0, CheckWifi.whichScreenToDisplay(screen));
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // With no size-limit node, mobile data gives the Wi-Fi-only result, the same as an
        // over-limit package.
        assertEquals("no size limit node", 2, CheckWifi.whichScreenToDisplay(screen));
        // The signed file is what the server serves, so its length sets the boundary: size - 1 is
        // one byte short of the package, and size is exactly at the limit.
        long size = new File(serverDir, "signed/update.zip").length();
        DMEFacade.mtreeSetNative(SIZE_LIMIT, String.valueOf(size - 1), 4, false);
        assertEquals("one byte over the limit", 2, CheckWifi.whichScreenToDisplay(screen));
        DMEFacade.mtreeSetNative(SIZE_LIMIT, String.valueOf(size), 4, false);
        assertEquals("at the limit, first time", 1, CheckWifi.whichScreenToDisplay(screen));
        // The second call at the same limit returns 0, because the first call counts the fee
        // notice as shown; these calls must stay in this order.
        assertEquals("fee notice shown once", 0, CheckWifi.whichScreenToDisplay(screen));
        // With the flag set, mobile data gives 2 even though the package is within the limit.
        DMEFacade.mtreeSetNative(WIFI_ONLY, "1", 4, false);
        assertEquals("Wi-Fi-only package", 2, CheckWifi.whichScreenToDisplay(screen));
        host.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("Wi-Fi-only package on Wi-Fi", 0, CheckWifi.whichScreenToDisplay(screen));
        // None of the direct calls hid the download button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).getVisibility());
    }
}
