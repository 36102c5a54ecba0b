package com.qualcomm.qti.qdma.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryTestBase;

import org.junit.Test;

/** The embargo list (client 100) fetched at check-in marks the network the phone is on as regulated. */
public class EmbargoListTest extends FileDeliveryTestBase {

    @Test
    public void downloadedListMarksTheDevicesMccRegulated() throws Exception {
        host.setNetworkOperator("262010");
        QDMAEmbargoesList embargoes = new QDMAEmbargoesList(ApplicationManager.getContext());
        assertFalse(embargoes.QDMAEmbargoesIsDeviceInRegulatedArea());
        // The server delivers the list under the name the app copies into place.
        serve("100", "EmbargoesList.key.0/EmbargoesList", "EmbargoedMcc=~310~262\nEmbargoedSID=[10,20]\n".getBytes());

        checkIn();

        assertTrue(host.runUntil(() -> DMEFacade.numberOfSessionsNative() == 0
                && embargoes.QDMAEmbargoesIsDeviceInRegulatedArea(), 20000));
    }
}
