/*
 * Accepts an upload request for client 41 while two collector files exist, then deletes one of
 * them before the check-in. The callback must still fire, and the remaining file must reach the
 * server unchanged.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** One of two requested uploads is gone when the transfer runs: the other is sent and reported. */
public class VanishedUploadFileTest extends FileDeliveryTestBase {

    @Test
    public void resultIsReportedWhenOneFileIsAnsweredLocally() throws Exception {
        File kept = collectorFile(41, "kept.1", "kept".getBytes());
        File gone = collectorFile(41, "gone.1", "gone".getBytes());
        byte[] sent = Files.readAllBytes(kept.toPath());
        bindClient();
        assertTrue(service.upload(41, 2, 3600, 360));
        // Deleted after the request was accepted, so the transfer finds it gone.
        assertTrue(gone.delete());

        checkIn();

        assertTrue(host.runUntil(() -> !finished.isEmpty(), 20000));
        assertArrayEquals(sent, Files.readAllBytes(new File(serverDir, "uploads/41/kept.1").toPath()));
    }
}
