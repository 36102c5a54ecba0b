/*
 * Serves a file for client 7, binds a client app, asks FileDeliveryService to download it, and
 * then checks in. It then checks the file's bytes, the success entry in the finished list, and the
 * result broadcast's action, package, client id, key and result code 200.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.nio.file.Files;

public class BoundDownloadTest extends FileDeliveryTestBase {

    @Test
    public void fileArrivesWithTheSuccessBroadcastAndTheCallback() throws Exception {
        byte[] content = "band list v2".getBytes();
        serve("7", "bands.key", content);
        bindClient();

        // The download call returning true only means the request was accepted; the transfer
        // itself starts after the check-in below.
        assertTrue(service.download(7, "1.0", "bands.key", 0, 2, 3600, 360));
        checkIn();

        // The finished list fills when the bound client's callback fires, so the wait ends with
        // the first reported result.
        assertTrue(host.runUntil(() -> !finished.isEmpty(), 20000));
        // A bound app's file is written without a client folder (sender 1).
        assertArrayEquals(content, Files.readAllBytes(Dropbox.getInstance().getClientDownloadFile("bands.key").toPath()));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL, finished.get(0));
        Intent result = lastResult();
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL, result.getAction());
        assertEquals(CLIENT_APP, result.getPackage());
        // The client id comes back as a long extra, so it is compared with 7L. The default of 0
        // shows when the extra is missing.
        assertEquals(7L, result.getLongExtra("clientid", 0));
        assertEquals("bands.key", result.getStringExtra("key"));
        assertEquals(200, result.getIntExtra("resultcode", 0));
    }
}
