/*
 * Calls PeriodicCI directly against an engine started in the test to see when it arms the
 * ".PERIODIC_CI_REGISTRATION" alarm. The store it reads is the device-protected "pci" preferences:
 * pci_targettime, base_time, sw_ver and add_random_time_in_checkinfreq. Alarm delays are read on
 * the elapsed-realtime clock, while stored targets are in wall-clock seconds. One test covers how
 * CheckInFreq maps to a delay, one covers deferral while the clock reads earlier than base_time,
 * and one covers when start runs a session at once.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.PeriodicCI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** When PeriodicCI arms the check-in alarm, and how it waits for a wrong clock. */
public class PeriodicCITest extends AppTestBase {
    /**
     * The tree node whose value PeriodicCI turns into the check-in delay.
     */
    private static final String FREQ = "./Qdma/Reg/Cfg/CheckInFreq";
    private Context ctx;
    /**
     * Opened from the device-protected storage context so it reaches the same store PeriodicCI
     * uses.
     */
    private SharedPreferences pci;

    @Before
    public void engine() {
        ctx = RuntimeEnvironment.getApplication();
        pci = ctx.createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE);
        // The engine must be running before the tests write the node with mtreeSetNative.
        assertTrue(DMEFacade.startEngineNative());
    }

    /**
     * Alarm trigger times are on the elapsed-realtime clock, so the delay is taken against
     * SystemClock. If no alarm is armed, the lookup yields null and this throws.
     */
    private static long alarmInSec() {
        return (BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION").getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000;
    }

    private static long nowSec() {
        // Wall-clock seconds, the unit in which pci_targettime is stored.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /** Whether start asked ActiveCareService for a periodic session now (and takes that request back). */
    private boolean ranNow() {
        boolean ran = false;
        Intent started;
        // Drains every started service, so requests from one call do not count for the next.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran |= "com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION".equals(started.getAction());
        }
        // Ends the started session so that the next start in the same test is judged on its own.
        PeriodicCI.finish(ctx);
        return ran;
    }

    @Test
    public void scheduleTakesCheckInFreqAsIsUpToADayAndAnHourAndAWeekForZero() {
        // 90000 s is a day and an hour, the largest value kept as it is, and the stored target is
        // now plus the same amount in wall seconds.
        DMEFacade.mtreeSetNative(FREQ, "90000", 5, false);
        assertTrue(PeriodicCI.schedule(ctx));
        // A tolerance of 2 s covers time elapsed between scheduling and reading.
        assertEquals(90000, alarmInSec(), 2);
        assertEquals(nowSec() + 90000, pci.getLong("pci_targettime", 0), 2);

        // With randomness off, 0 becomes exactly one week.
        DMEFacade.mtreeSetNative(FREQ, "0", 5, false);
        pci.edit().putBoolean("add_random_time_in_checkinfreq", false).commit();
        assertTrue(PeriodicCI.schedule(ctx));
        assertEquals(604800, alarmInSec(), 2);

        pci.edit().putBoolean("add_random_time_in_checkinfreq", true).commit();
        assertTrue(PeriodicCI.schedule(ctx));
        // With randomness on, the week moves by at most a day either way, so a delay from 518400
        // to 691200 s passes.
        assertTrue(Math.abs(alarmInSec() - 604800) <= 86400);
    }

    @Test
    public void wrongClockDefersSchedulingUntilATimeTickFindsItRight() {
        DMEFacade.mtreeSetNative(FREQ, "3600", 5, false);
        // A time two seconds ahead was seen before: the clock reads too early until then.
        pci.edit().putLong("base_time", System.currentTimeMillis() / 1000 + 2).commit();
        // schedule returns false and leaves no alarm while the clock is behind base_time.
        assertFalse(PeriodicCI.schedule(ctx));
        assertNull(BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION"));

        // A time tick makes PeriodicCI retry, but the clock is still under base_time here.
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.step();
        assertNull("still before the last time seen", BootTest.checkInAlarm(".PERIODIC_CI_REGISTRATION"));

        // A condition that is never true just lets 3 s pass, which carries the clock past
        // base_time.
        host.runUntil(() -> false, 3000);
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.step();
        // The tick now arms the full 3600 s from the node.
        assertEquals(3600, alarmInSec(), 2);
    }

    @Test
    public void startRunsNowForNewFirmwareOrAPassedTargetAndOtherwiseArmsTheTimeLeft() {
        // No sw_ver is stored yet, so the firmware counts as new and start runs at once, returning
        // true despite the future target.
        pci.edit().putLong("pci_targettime", nowSec() + 5000).commit();
        assertTrue(PeriodicCI.start(ctx));
        assertTrue("new firmware runs at once", ranNow());

        // Storing the current firmware leaves only the target to decide, and 5000 s ahead means
        // start returns false and arms the remaining 5000 s.
        pci.edit().putString("sw_ver", DMENativeInterface.getFwV()).commit();
        assertFalse(PeriodicCI.start(ctx));
        assertEquals(5000, alarmInSec(), 2);
        assertFalse(ranNow());

        // A target one second in the past runs at once.
        pci.edit().putLong("pci_targettime", nowSec() - 1).commit();
        assertTrue(PeriodicCI.start(ctx));
        assertTrue("a passed target runs at once", ranNow());
    }
}
