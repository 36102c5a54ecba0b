/*
 * Runs CheckWifi.OnBeginOfSession twice for a type-2 session and answers its Wi-Fi dialog two
 * ways. The first time the user taps No. The second time the device is put on mobile data with
 * Wi-Fi on, and the main looper idles past the dialog's timeout. The test then expects the
 * time-elapsed dismiss reason, the restore flag in PersistentStore, Wi-Fi switched off and the
 * dialog gone.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.qualcomm.qti.qdma.ui.CheckWifi;
import com.qualcomm.qti.qdma.ui.DlgWifiSwitch;
import com.qualcomm.qti.qdma.util.PersistentStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The switch-Wi-Fi-off dialog that a pushed or device session shows first when the build
 * requires it (CheckWifi.OnBeginOfSession, called by ActiveCareService for types 2, 4 and 7).
 */
public class WifiSwitchTest extends AppTestBase {

    @Test
    public void timeOutAfterAnEarlierNoSwitchesWifiOffAndStoresTheRestoreFlag() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A true result means the session waits on the dialog, which then must appear.
        assertTrue(CheckWifi.OnBeginOfSession(app, (short) 2, "pkg0".getBytes()));
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgWifiSwitch, 5000));
        host.topDialog().findViewById(R.id.BTN_WIFI_NO).performClick();
        // One looper step lets the click's dismissal run before the reason is read.
        host.step();
        assertEquals(DlgWifiSwitch.DISSMISS_ON_NO, DlgWifiSwitch.dismissReason());

        assertTrue(CheckWifi.OnBeginOfSession(app, (short) 2, "pkg0".getBytes()));
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgWifiSwitch, 5000));
        // Mobile data is made available and Wi-Fi is enabled, so that switching Wi-Fi off at the
        // timeout leaves a connection and is observable.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // 181 seconds of idle time moves the main looper just beyond three minutes, so the
        // dialog's timer fires without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));

        assertEquals(DlgWifiSwitch.DISSMISS_ON_TIME_ELAPSED, DlgWifiSwitch.dismissReason());
        // The stored flag records that the app itself turned Wi-Fi off, so it can be turned back
        // on later.
        assertEquals(Boolean.TRUE, PersistentStore.get(CheckWifi.WIFI_DISABLED_FOR_FOTA_FLAG));
        assertTrue(host.runUntil(() -> !((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled(), 5000));
        assertFalse(host.topDialog() instanceof DlgWifiSwitch);
    }
}
