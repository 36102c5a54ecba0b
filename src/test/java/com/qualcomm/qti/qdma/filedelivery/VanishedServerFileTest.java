package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server answers the request with its file's address, then the file is gone when the device
 * fetches it (removed while the session waits for the user's answer to an alert): the GET ends
 * in 404, which the client and the server's status report get.
 */
public class VanishedServerFileTest extends FileDeliveryTestBase {

    @Test
    public void fileRemovedBeforeItsGetEndsIn404() throws Exception {
        serve("8", "gone.key", "soon gone".getBytes());
        Files.write(new File(serverDir, "alert-a.properties").toPath(),
                "type=display\nprompt=Maintenance tonight\nmaxdt=60\n".getBytes(StandardCharsets.UTF_8));
        bindClient();
        assertTrue(service.download(8, "1.0", "gone.key", 0, 2, 3600, 360));

        checkIn();
        assertTrue(host.runUntil(() -> host.topDialog() != null, 15000));
        assertTrue(new File(serverDir, "files/8/gone.key").delete());
        ((AlertDialog) host.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(host.runUntil(() -> lastResult() != null, 20000));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_FAIL, lastResult().getAction());
        assertEquals(CLIENT_APP, lastResult().getPackage());
        assertEquals(404, lastResult().getIntExtra("resultcode", 0));
        // The status session: request 1 ended in the server's 404 (origin 2: an HTTP answer).
        assertTrue(engineReported("12 c1 200 1:4042"));
    }
}
