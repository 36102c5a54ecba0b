package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Requests that are done stay done: an uploaded file is not sent again in a later check-in, and a
 * delivered immediate download gets no TIMEOUT when its request time has passed.
 */
public class DoneRequestTest extends FileDeliveryTestBase {

    @Test
    public void laterCheckInSendsNothingAgainAndTheDeliveredDownloadGetsNoTimeout() throws Exception {
        serve("7", "bands.key", "band list v2".getBytes());
        byte[] sent = Files.readAllBytes(collectorFile(9, "stats.1", "cpu 12% gpu 3%".getBytes()).toPath());
        bindClient();
        long requested = System.currentTimeMillis();
        // The download's request ends 8 s after it is made; the appid goes with this first request.
        assertTrue(service.download(7, "1.0", "bands.key", 0, 2, 8, 8));
        assertTrue(service.upload(9, 2, 3600, 360));

        // The server hands out one transfer a check-in: the download, then the upload.
        checkIn();
        assertTrue(host.runUntil(() -> finished.size() == 1, 20000));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL, finished.get(0));
        checkIn();
        assertTrue(host.runUntil(() -> finished.size() == 2, 20000));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL, finished.get(1));
        assertArrayEquals(sent, Files.readAllBytes(new File(serverDir, "uploads/9/stats.1").toPath()));

        // The next check-in once the download's request time has passed; a GET of the server marks it.
        assertTrue(host.runUntil(() -> System.currentTimeMillis() > requested + 9000, 15000));
        Files.write(new File(serverDir, "commands.txt").toPath(),
                "GET mark ./DevDetail/FwV\n".getBytes(StandardCharsets.UTF_8));
        checkIn();
        assertTrue(engineReported("9 mark 200"));
        assertTrue(host.runUntil(() -> DMEFacade.numberOfSessionsNative() == 0, 20000));

        // Two transfers in all: the server was asked for no third.
        assertEquals(2, serverResults().split("202 accepted", -1).length - 1);
        for (Intent i : shadowOf((Application) ApplicationManager.getContext()).getBroadcastIntents()) {
            assertFalse(i.getAction(), String.valueOf(i.getAction()).contains("RESULT_TIMEOUT"));
        }
    }
}
