/*
 * Makes four immediate download requests for client 21 through the bound service. The fourth must
 * be refused, and the meta count shows that only the three accepted ones left a meta file.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

/** Three immediate downloads of a client fill its window; the fourth is refused. */
public class RequestQuotaTest extends FileDeliveryTestBase {

    @Test
    public void requestPastTheImmediateQuotaIsRefused() throws Exception {
        bindClient();
        for (String key : new String[] {"a.key", "b.key", "c.key"}) {
            assertTrue(service.download(21, "1.0", key, 0, 2, 3600, 360));
        }

        assertFalse(service.download(21, "1.0", "d.key", 0, 2, 3600, 360));
        assertEquals(3, Dropbox.getInstance().getDownloadMetaDirectory().list().length);
    }
}
