/*
 * Asks through the bound service for a key the test server does not serve. After one check-in, the
 * client's package must get the download failure broadcast carrying client id 8 and the plain 404
 * as its result code.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissingServerFileTest extends FileDeliveryTestBase {

    @Test
    public void requestForAFileTheServerLacksGetsTheFailureBroadcastWithItsCode() throws Exception {
        bindClient();

        assertTrue(service.download(8, "1.0", "absent.key", 0, 2, 3600, 360));
        checkIn();

        assertTrue(host.runUntil(() -> lastResult() != null, 20000));
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_FAIL, lastResult().getAction());
        assertEquals(CLIENT_APP, lastResult().getPackage());
        assertEquals(8L, lastResult().getLongExtra("clientid", 0));
        assertEquals(404, lastResult().getIntExtra("resultcode", 0));
    }
}
