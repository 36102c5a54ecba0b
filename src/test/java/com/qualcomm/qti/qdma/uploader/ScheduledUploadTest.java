/*
 * Runs the scheduled uploader end to end. A check-in fetches the upload policy served as client
 * 102's UploadPolicy.key.0, and then one collector file of client 300 is made for each of the
 * policy's data types. Advancing the clock 12 hours lets the uploader's alarm send only the due
 * file, which must reach the server unchanged.
 */
package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryTestBase;
import com.qualcomm.qti.qdma.transfer.QDMATransferService;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The scheduled uploader: the check-in fetches the upload policy (client 102); on the uploader's
 * alarm the files the policy allows at this run's rate are sent, the others stay.
 */
public class ScheduledUploadTest extends FileDeliveryTestBase {
    /**
     * Client 300 has three data types: behavior with rateLimit 1 and privacyGrant 0, audit with
     * rateLimit 14, and Wi-Fi with rateLimit 1 but privacyGrant 1. Only the first is expected on
     * this run.
     */
    private static final String POLICY = "{\"policy\":[{\"clientId\":\"300\",\"quotaSize\":\"3276800\","
            + "\"fileDeliveryType\":\"1\",\"dataType\":["
            + "{\"name\":\"HSP1_APP_BEHAVIOR_1\",\"collectorId\":\"1\",\"privacyGrant\":\"0\",\"rateLimit\":\"1\","
            + "\"expiration\":\"604800\",\"minConnGrant\":\"0\",\"connTimer\":\"360\"},"
            + "{\"name\":\"HSP1_APP_AUDIT_1\",\"collectorId\":\"2\",\"privacyGrant\":\"0\",\"rateLimit\":\"14\","
            + "\"expiration\":\"604800\",\"minConnGrant\":\"0\",\"connTimer\":\"360\"},"
            + "{\"name\":\"HSP2_ACC_WIFI_2\",\"collectorId\":\"5\",\"privacyGrant\":\"1\",\"rateLimit\":\"1\","
            + "\"expiration\":\"604800\",\"minConnGrant\":\"0\",\"connTimer\":\"360\"}]}]}";

    @Test
    public void alarmSendsTheFilesThePolicyAllows() throws Exception {
        serve("102", "UploadPolicy.key.0", POLICY.getBytes());
        checkIn();
        File policy = Dropbox.getInstance().getClientDownloadFile("102", "UploadPolicy.key.0");
        // The check-in's transfers are over when the app has stopped its transfer service.
        assertTrue(host.runUntil(() -> policy.exists() && DMEFacade.numberOfSessionsNative() == 0
                && host.service(QDMATransferService.class) == null, 20000));

        // A collector names its files "<data type>.<creation time in ms>".
        String made = "." + System.currentTimeMillis();
        File due = collectorFile(300, "HSP1_APP_BEHAVIOR_1" + made, "twice a day".getBytes());
        collectorFile(300, "HSP1_APP_AUDIT_1" + made, "weekly".getBytes());
        collectorFile(300, "HSP2_ACC_WIFI_2" + made, "personal".getBytes());
        byte[] sent = Files.readAllBytes(due.toPath());

        // 12 hours matches the uploader's period: UploaderRulesTest finds its next alarm 11 hours
        // after a run that began an hour earlier.
        ShadowSystemClock.advanceBy(Duration.ofHours(12));
        File received = new File(serverDir, "uploads/300/HSP1_APP_BEHAVIOR_1" + made);
        // Waiting for the sessions to end as well makes the absence checks below meaningful.
        assertTrue(host.runUntil(() -> received.exists() && DMEFacade.numberOfSessionsNative() == 0, 20000));
        assertArrayEquals(sent, Files.readAllBytes(received.toPath()));
        // The audit file is held back by its rate limit and the Wi-Fi file by its privacy grant.
        assertFalse(new File(serverDir, "uploads/300/HSP1_APP_AUDIT_1" + made).exists());
        assertFalse(new File(serverDir, "uploads/300/HSP2_ACC_WIFI_2" + made).exists());
    }
}
