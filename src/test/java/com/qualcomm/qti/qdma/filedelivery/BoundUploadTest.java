/*
 * Sends one collector file of client 9 through the bound service interface and a single periodic
 * check-in. It then checks that the server stored the file byte for byte under uploads/9/. It also
 * checks that the client learned of the success twice: through its registered callback and from a
 * broadcast to its package that names the file.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BoundUploadTest extends FileDeliveryTestBase {

    @Test
    public void clientFileReachesTheServerByteForByte() throws Exception {
        File upload = collectorFile(9, "stats.1", "cpu 12% gpu 3%".getBytes());
        byte[] sent = Files.readAllBytes(upload.toPath());
        bindClient();

        assertTrue(service.upload(9, 2, 3600, 360));
        checkIn();

        File received = new File(serverDir, "uploads/9/stats.1");
        assertTrue(host.runUntil(() -> !finished.isEmpty(), 20000));
        assertArrayEquals(sent, Files.readAllBytes(received.toPath()));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL, finished.get(0));
        Intent result = lastResult();
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL, result.getAction());
        assertEquals(CLIENT_APP, result.getPackage());
        assertEquals("stats.1", result.getStringExtra("name"));
    }
}
