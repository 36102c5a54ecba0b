/*
 * Puts client 200's periodic job into its waiting state by moving its request into down/200, then
 * moves in a .cancel for the same version and key. The job must leave a cancel status file and
 * lose its schedule. It must also fetch nothing after the clock passes its 600 s interval.
 */
package com.qualcomm.qti.qdma.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** A .cancel renamed into down/200 while a periodic job waits for its interval ends the job. */
public class CancelJobTest extends FileDeliveryTestBase {

    @Test
    public void cancelStopsTheWaitingJobAndLeavesItsCancelStatus() throws Exception {
        serve("200", "xtra3grpro", "xtra data".getBytes());
        File down200 = Dropbox.getInstance().getClientDownloadDirectory("200");
        assertTrue(host.runUntil(down200::isDirectory, 5000));
        host.moveInto(PeriodicJobTest.periodicRequest(down200), down200);
        host.step();
        QDMAJobManager jobs = new QDMAJobManager();
        assertEquals(QDMAJobManager.JOB_STATUS_PERIODIC_INTERVAL, jobs.getQDMAJobRunState("200"));

        // Created beside the folder and then moved in, so it arrives as a rename.
        File cancel = new File(down200.getParentFile(), "200-1.4-xtra3grpro.cancel");
        assertTrue(cancel.createNewFile());
        host.moveInto(cancel, down200);
        host.step();

        assertTrue(new File(down200, "200-1.4-xtra3grpro-cancel-200").exists());
        assertFalse(QDMAJobScheduler.checkSetJobSchedule(ApplicationManager.getContext(), "200"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        // Runs the host for 2 s with a condition that never holds, giving any due alarm the chance
        // to fire.
        host.runUntil(() -> false, 2000);
        assertFalse(new File(down200, "xtra3grpro").exists());
    }
}
