package com.qualcomm.qti.qdma.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.AppTestBase;

import org.junit.Test;

import java.util.Arrays;

import stubs.daemon.VendorDaemon;

/** The SIM becomes ready and the phone starts roaming: the app tells the vendor daemon both. */
public class QSHCollectorTest extends AppTestBase {

    @Test
    public void simReadyAndRoamingReachTheVendorDaemon() throws Exception {
        VendorDaemon daemon = VendorDaemon.start(host.socketFolder());
        try {
            host.setSimReady("310", "260");
            host.setRoaming(true);

            assertTrue(host.runUntil(() -> daemon.received().size() >= 2, 10000));
            // Order matters: the SIM indication with its MCC and MNC arrives before the roaming
            // one.
            assertEquals(Arrays.asList("3 sub=1 mcc=310 mnc=260", "1 roaming=1"), daemon.received());
        } finally {
            daemon.stop();
        }
    }
}
