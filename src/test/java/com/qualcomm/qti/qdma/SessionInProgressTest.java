package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualcomm.qti.qdma.ui.DlgSessionInProgress;
import com.qualcomm.qti.qdma.ui.alert.DMAlertActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Opening the app while a session the network started runs tells the user so, and starts no check. */
public class SessionInProgressTest extends AppTestBase {

    @Test
    public void launcherDuringAPushedSessionShowsSessionInProgress() throws Exception {
        // The server's alert keeps the pushed session open.
        Properties alert = new Properties();
        alert.setProperty("type", "display");
        alert.setProperty("prompt", "Maintenance tonight");
        alert.setProperty("maxdt", "60");
        try (FileOutputStream out = new FileOutputStream(new File(serverDir, "alert-a.properties"))) {
            alert.store(out, null);
        }
        // Header byte 0xC4 is the notification type as a well-known value, so this push opens a
        // notification session.
        host.deliverBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.notification").putExtra("header", new byte[] {(byte) 0xC4})
                .putExtra("data", "pkg0-notification".getBytes(StandardCharsets.UTF_8)));
        assertTrue(host.runUntil(() -> host.topActivity() instanceof DMAlertActivity, 15000));

        // The launch comes while the pushed session is still open, which is the case under test.
        host.launch();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof DlgSessionInProgress, 15000));
    }
}
