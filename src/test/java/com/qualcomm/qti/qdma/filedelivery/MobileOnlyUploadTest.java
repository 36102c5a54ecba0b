/*
 * Requests an upload of client 31's file over mobile data and then switches the host to Wi-Fi.
 * After one check-in it reads the packed result code and the retry preferences that the refused
 * attempt leaves.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.Test;

/** An upload that waits for mobile data while the device is on Wi-Fi gets 452 and a CCP retry. */
public class MobileOnlyUploadTest extends FileDeliveryTestBase {

    @Test
    public void mobileOnlyUploadOnWifiWaitsForMobileData() throws Exception {
        collectorFile(31, "data.1", "big".getBytes());
        bindClient();
        assertTrue(service.upload(31, ConnectivityManager.TYPE_MOBILE, 3600, 360));
        host.setNetwork(ConnectivityManager.TYPE_WIFI);

        checkIn();

        assertTrue(host.runUntil(() -> !finished.isEmpty(), 20000));
        // Dividing by 10000 drops the four packed digits below the result code.
        assertEquals(452, lastResult().getIntExtra("resultcode", 0) / 10000);
        SharedPreferences ccp = ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("prefs_ccp", Context.MODE_PRIVATE);
        // The retry records the connection type it waits for.
        assertEquals(ConnectivityManager.TYPE_MOBILE, ccp.getInt("ccp_wait_type", -1));
    }
}
