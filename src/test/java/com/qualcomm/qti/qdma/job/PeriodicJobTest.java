/*
 * Moves a periodic request of client 200 into down/200. It checks that the served file is not
 * fetched on arrival, but is fetched once the simulated clock passes the request's 600 s interval,
 * leaving the data file and a status file named for the result.
 */
package com.qualcomm.qti.qdma.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The client-200 job: a periodic .req renamed into down/200 is downloaded when its alarm fires. */
public class PeriodicJobTest extends FileDeliveryTestBase {

    @Test
    public void renamedRequestIsDownloadedOnItsAlarmWithStatusFile() throws Exception {
        byte[] content = "xtra data".getBytes();
        serve("200", "xtra3grpro", content);
        File down200 = Dropbox.getInstance().getClientDownloadDirectory("200");
        // The app creates down/200 itself, so the request is moved in only once that folder
        // exists.
        assertTrue(host.runUntil(down200::isDirectory, 5000));
        host.moveInto(periodicRequest(down200), down200);
        // One host step lets the app handle the moved-in request.
        host.step();
        File status = new File(down200, "200-1.4-xtra3grpro-200");
        File data = new File(down200, "xtra3grpro");
        // Nothing is fetched when the request arrives; the first download waits for the interval.
        assertFalse(data.exists());

        // 601 s is one second past periodicInterval=600.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        assertTrue(host.runUntil(status::exists, 20000));
        assertArrayEquals(content, Files.readAllBytes(data.toPath()));
    }

    /** A periodic request of client 200 (every 600 s), written beside down/200 to be renamed in. */
    static File periodicRequest(File down200) throws IOException {
        File req = new File(down200.getParentFile(), "200-1.4-xtra3grpro.req");
        Files.write(req.toPath(), ("clientID=200\nclientVersion=1.4\nkey=xtra3grpro\nrequestType=1\nrequestTimer=86400\n"
                + "connType=2\nconnTimer=3600\ncontext=OS/OSVer/Man/Model/Chip/Carrier/UA/PCID/TAC/Serial/MCCMNC/Brand/"
                + "0/0/SWimg/XtraVer/1/B\nperiodicInterval=600\n").getBytes());
        return req;
    }
}
