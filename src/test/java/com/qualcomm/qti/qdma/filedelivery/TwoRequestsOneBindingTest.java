/*
 * Serves two keys for client 7 and requests both through one bound service and one check-in. It
 * then waits until both files are in the client download folder and two result broadcasts
 * addressed to the client's package exist.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** A client asks for two files in one binding: the result of each reaches its package. */
public class TwoRequestsOneBindingTest extends FileDeliveryTestBase {

    @Test
    public void bothResultBroadcastsReachTheClient() throws Exception {
        serve("7", "bands.key", "band list v2".getBytes());
        serve("7", "cells.key", "cell list v5".getBytes());
        bindClient();

        assertTrue(service.download(7, "1.0", "bands.key", 0, 2, 3600, 360));
        assertTrue(service.download(7, "1.0", "cells.key", 0, 2, 3600, 360));
        checkIn();

        assertTrue(host.runUntil(() -> Dropbox.getInstance().getClientDownloadFile("bands.key").isFile()
                && Dropbox.getInstance().getClientDownloadFile("cells.key").isFile() && results().size() == 2, 30000));
        // The keys are sorted, so the check holds whichever order the two broadcasts were sent in.
        assertEquals(List.of("bands.key", "cells.key"), results().stream().map(i -> i.getStringExtra("key")).sorted().collect(Collectors.toList()));
    }

    /** The file delivery result broadcasts sent to the client's package. */
    private static List<Intent> results() {
        // Keeps only broadcasts addressed to the client's package whose action names a file
        // delivery result; a null action is skipped before contains is called.
        return shadowOf((Application) ApplicationManager.getContext()).getBroadcastIntents().stream()
                .filter(i -> CLIENT_APP.equals(i.getPackage()) && i.getAction() != null && i.getAction().contains("QDMA_FILE_"))
                .collect(Collectors.toList());
    }
}
