/*
 * Requests a Wi-Fi upload for client 31 and then switches the host to mobile data. After one
 * check-in it checks that nothing reached the server, that the failure broadcast carries 451 as
 * its code, and that the CCP retry timer is on and waiting for Wi-Fi.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.Test;

import java.io.File;

/** An upload that waits for Wi-Fi while the device is on mobile data gets 451 and a CCP retry. */
public class WrongNetworkUploadTest extends FileDeliveryTestBase {

    @Test
    public void wifiOnlyUploadOnMobileArmsTheRetry() throws Exception {
        collectorFile(31, "wifi.1", "big".getBytes());
        bindClient();
        assertTrue(service.upload(31, ConnectivityManager.TYPE_WIFI, 3600, 360));
        // The network changes after the request is accepted, so the mismatch is met at transfer
        // time.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);

        checkIn();

        assertTrue(host.runUntil(() -> !finished.isEmpty(), 20000));
        assertFalse(new File(serverDir, "uploads/31/wifi.1").exists());
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_FAIL, lastResult().getAction());
        // Dividing by 10000 leaves the result code above the four packed digits.
        assertEquals(451, lastResult().getIntExtra("resultcode", 0) / 10000);
        SharedPreferences ccp = ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("prefs_ccp", Context.MODE_PRIVATE);
        assertTrue(ccp.getBoolean("ccp_timer_on", false));
        assertEquals(ConnectivityManager.TYPE_WIFI, ccp.getInt("ccp_wait_type", -1));
    }
}
