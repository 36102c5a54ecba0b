/*
 * Sets the DRM security level that ShadowMediaDrm reports, delivers BOOT_COMPLETED, and polls for
 * up to 10 seconds until client 3's shared folder holds wvstats.tmp containing exactly that level.
 */
package com.qualcomm.qti.qdma.collector;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The device boots: the app writes the DRM module's security level for the static-stats collector. */
public class WidevineCollectorTest extends AppTestBase {

    @Test
    public void bootWritesTheDrmSecurityLevel() {
        // ShadowMediaDrm returns this value for the Widevine securityLevel property.
        host.setDrmSecurityLevel("L3");
        host.deliverBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        File stats = new File(Dropbox.getInstance().getClientSharedDirectory("3"), "wvstats.tmp");
        assertTrue(host.runUntil(() -> {
            // A read that fails, or a file that doesn't yet hold the full value, counts as not yet
            // written, so polling goes on.
            try {
                return stats.isFile() && "L3".equals(new String(Files.readAllBytes(stats.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return false;
            }
        }, 10000));
    }
}
