package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.qualcomm.qti.qdma.ui.DlgWifiOnly;

import org.junit.Test;

import java.time.Duration;

/** Another app asks for the update (client-initiated DSU) through the splash screen. */
public class ClientInitiatedUpdateTest extends AppTestBase {

    @Test
    public void wifiOnlyRequestOnMobileDataAsksForWifiWithoutAClickAndEndsWithTheSession() throws Exception {
        // A package that would get the fee notice on mobile data; the caller asks for Wi-Fi only.
        offerUpdate("2.0", "Fixes", "sizelimit=1000000");
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The splash screen's timer runs for real here, on the clock moved on below.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        try {
            host.startActivity(new Intent("com.qualcomm.qti.qdma.intent.action.START_CLIENT_INITIATED_DSU")
                    .putExtra("IsWifiOnly", true));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        } finally {
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgWifiOnly, 15000));
        host.topDialog().findViewById(R.id.BTN_OK_COMMON).performClick();
        assertTrue(engineReported("download declined (100)"));

        // The next check from the launcher is the user's own: the offer waits for a click.
        assertEquals(View.VISIBLE, openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).getVisibility());
    }
}
