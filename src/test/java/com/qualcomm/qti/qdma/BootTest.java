package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.util.PeriodicCIReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The device boots: the app starts its engine and arms the periodic check-in. */
public class BootTest extends AppTestBase {

    /** The alarm set for that action of PeriodicCIReceiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm checkInAlarm(String action) {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && (app.getPackageName() + action).equals(target.getAction())) {
                assertEquals(PeriodicCIReceiver.class.getName(), target.getComponent().getClassName());
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootArmsThePeriodicCheckInAWeekAheadGiveOrTakeADay() {
        host.deliverBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(host.runUntil(() -> checkInAlarm(".PERIODIC_CI_REGISTRATION") != null, 20000));
        long inMs = checkInAlarm(".PERIODIC_CI_REGISTRATION").getTriggerAtMs() - SystemClock.elapsedRealtime();
        // CheckInFreq in the tree is 604800 s; PeriodicCI adds up to one day either way.
        assertTrue(inMs >= (604800L - 86400L) * 1000L && inMs <= (604800L + 86400L) * 1000L);
    }
}
