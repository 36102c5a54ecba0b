/*
 * Fires the real check-in alarm after boot and follows it through one periodic session. During
 * that session the server folder's commands.txt replaces CheckInFreq with 7200. The run must log
 * that command's result and arm a new alarm that is 7200 s away.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The check-in alarm fires: a periodic session runs, and the next alarm follows the tree's CheckInFreq. */
public class PeriodicCheckInTest extends AppTestBase {

    @Test
    public void checkInAlarmRunsSessionNineAndArmsTheNextFromTheServersCheckInFreq() throws Exception {
        host.deliverBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot completion arms the first check-in alarm, and the test keeps that alarm object to
        // tell it apart from the next one.
        assertTrue(host.runUntil(() -> BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION") != null, 20000));
        ShadowAlarmManager.ScheduledAlarm first = BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION");
        // The server reads commands.txt, so this Replace is sent in the session the alarm starts.
        Files.write(new File(serverDir, "commands.txt").toPath(),
                "REPLACE ./Qdma/Reg/Cfg/CheckInFreq 7200\n".getBytes());

        // Moving the clock exactly to the trigger time makes the shadow alarm fire.
        ShadowSystemClock.advanceBy(Duration.ofMillis(first.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        // A different alarm object means the session ended and the alarm was armed again.
        assertTrue(host.runUntil(() -> {
            ShadowAlarmManager.ScheduledAlarm next = BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION");
            return next != null && next != first;
        }, 20000));

        // The log line carries the session value 9, the node and the status 200 for the Replace.
        assertTrue(Files.readAllLines(new File(serverDir, "results.log").toPath())
                .contains("9 ./Qdma/Reg/Cfg/CheckInFreq 200"));
        ShadowAlarmManager.ScheduledAlarm next = BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION");
        assertNotNull(next);
        long inMs = next.getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The window allows up to 10 s elapsed since rescheduling. For example, 7195000 ms passes,
        // while the first alarm's delay would not.
        assertTrue("next check-in in " + inMs + " ms", inMs > 7190_000L && inMs <= 7200_000L);
    }
}
