/*
 * Runs a download that no bound client asked for: the request is only a file in client 5's
 * download folder. One periodic check-in must fetch the served key into that same folder, write a
 * status file and remove the request.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** A native client drops a .req file into down/<client>/; the periodic session delivers it. */
public class NativeRequestTest extends FileDeliveryTestBase {

    @Test
    public void requestFileIsDeliveredInThePeriodicSession() throws Exception {
        byte[] content = "campaign 3".getBytes();
        serve("5", "camp.key", content);
        // Request files are named <client>-<version>-<key>.req.
        File req = Dropbox.getInstance().getClientDownloadFile("5", "5-1.0-camp.key.req");
        req.getParentFile().mkdirs();
        Files.write(req.toPath(), ("clientID=5\nversion=1.0\nkey=camp.key\nrequestType=0\nrequestTimer=3600\n"
                + "connType=2\nconnTimer=360\n").getBytes());

        checkIn();

        // The status file name replaces .req with the result code, here 200.
        File status = Dropbox.getInstance().getClientDownloadFile("5", "5-1.0-camp.key-200");
        assertTrue(host.runUntil(status::exists, 20000));
        assertArrayEquals(content, Files.readAllBytes(Dropbox.getInstance().getClientDownloadFile("5", "camp.key").toPath()));
        assertFalse(req.exists());
    }
}
