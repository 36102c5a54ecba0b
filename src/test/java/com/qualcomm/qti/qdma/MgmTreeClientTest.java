/*
 * Acts as another app bound to MgmTreeService over its AIDL interface. It registers a callback,
 * starts the engine through isDMEInitialized, and runs Get, Replace and Delete on CheckInFreq. It
 * then starts a periodic check-in and hears it end through the callback. Finally it reads the next
 * target date, which must follow the replaced CheckInFreq.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qualcomm.qti.qdma.mgmtree.IMgmTree;
import com.qualcomm.qti.qdma.mgmtree.IMgmTreeCallback;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Another app binds to MgmTreeService, reads and replaces tree nodes and starts a check-in. */
public class MgmTreeClientTest extends AppTestBase {

    @Test
    public void boundClientReadsReplacesStartsACheckInAndHearsItEnd() throws Exception {
        // The binder from the host is wrapped with Stub.asInterface, as a client in another
        // process would do.
        IMgmTree tree = IMgmTree.Stub.asInterface(host.bind(
                new Intent(RuntimeEnvironment.getApplication(), MgmTreeService.class)));
        // The callback only counts finished sessions, so the wait below needs exactly one.
        AtomicInteger finished = new AtomicInteger();
        assertTrue(tree.registerCallback(new IMgmTreeCallback.Stub() {
            @Override
            public void onSessionFinished() {
                finished.incrementAndGet();
            }
        }));

        // The first call returns false and starts the engine, and later calls return true once it
        // is up.
        assertFalse("the engine is started on the first ask", tree.isDMEInitialized());
        // The predicate cannot throw, so a remote exception counts as not ready yet.
        assertTrue(host.runUntil(() -> {
            try {
                return tree.isDMEInitialized();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // The default frequency is 604800 s, one week.
        assertEquals("604800", tree.mgmTreeAction("Get", "./Qdma/Reg/Cfg/CheckInFreq", null));
        // A successful Replace answers "0", and Delete on this node answers "IPTH_ERROR".
        assertEquals("0", tree.mgmTreeAction("Replace", "./Qdma/Reg/Cfg/CheckInFreq", "7200"));
        assertEquals("7200", tree.mgmTreeAction("Get", "./Qdma/Reg/Cfg/CheckInFreq", null));
        assertEquals("IPTH_ERROR", tree.mgmTreeAction("Delete", "./Qdma/Reg/Cfg/CheckInFreq", null));

        // The session is already running when the call returns.
        assertTrue(tree.startPeriodicCISession());
        assertTrue(tree.isSessionRunning());
        assertTrue(host.runUntil(() -> finished.get() == 1, 20000));
        assertFalse(tree.isSessionRunning());
        // The next check-in is CheckInFreq (7200 s, too short for the random day) from now.
        Date target = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()).parse(tree.getTargetDate());
        // The 10 s window below 7200 allows for time spent in the session and in parsing. For
        // example, 7195 passes, while 7201 or anything near a week fails.
        long inSec = (target.getTime() - System.currentTimeMillis()) / 1000;
        assertTrue("target in " + inSec + " s", inSec > 7190 && inSec <= 7200);
    }
}
