/*
 * Tests defer an install from the update screen that openUpdateScreen reaches. Remind me later
 * arms a OneShotAlarm that brings the screen back once the clock is moved on. A low battery holds
 * the install until a charger is connected at a higher level, and ShadowRecoverySystem's INSTALLED
 * list then shows the install request. The other tests call UpdateManager.canApplyUpdate and
 * DeferAlgorithm directly, with chosen start times and attempt counts, to check the battery
 * threshold, the reminder steps, the cut-off and the attempt limit.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.defer.DeferAlgorithm;
import com.qualcomm.qti.qdma.defer.DeferConstants;
import com.qualcomm.qti.qdma.defer.NextScheduledTime;
import com.qualcomm.qti.qdma.ui.LowBatt;
import com.qualcomm.qti.qdma.ui.UpdateScreen;
import com.qualcomm.qti.qdma.update.UpdateManager;
import com.qualcomm.qti.qdma.util.OneShotAlarm;
import com.qualcomm.qti.qdma.util.Time;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** The user puts the update off (remind me later, low battery) and gets the screen back later. */
@Config(shadows = ShadowRecoverySystem.class)
public class DeferUpdateTest extends AppTestBase {
    /**
     * Milliseconds per minute, the unit DeferAlgorithm's results are compared in.
     */
    private static final long MINUTE = 60000L;

    @Test
    public void remindMeLaterIsRecordedAndTheReminderBringsTheScreenBack() throws Exception {
        UpdateScreen screen = openUpdateScreen();
        // Every test here ticks the checkbox before pressing either button.
        screen.findViewById(R.id.CHECKBOX).performClick();
        screen.findViewById(R.id.BTN_REMIND_ME_LATER).performClick();
        // The reminder alarm is read only once the session shows session(3, 4) and no activity is
        // left.
        assertTrue(host.runUntil(() -> session(3, 4) && host.topActivity() == null, 5000));
        // The trigger is wall-clock time, so it is measured against currentTimeMillis, with 5 s of
        // slack for the time the flow took.
        long in = reminder().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("first reminder after 5 minutes: " + in, Math.abs(in - 5 * MINUTE) < 5000);
        // Five seconds past the reminder, so the alarm fires within passTime.
        host.passTime(Duration.ofMinutes(5).plusSeconds(5));
        assertTrue(host.runUntil(() -> host.topActivity() instanceof UpdateScreen, 10000));
    }

    @Test
    public void lowBatteryPutsTheInstallOffUntilTheChargerIsConnected() throws Exception {
        // 10 percent and not charging, below the 30 percent threshold checked in the next test.
        host.setBattery(10, false);
        UpdateScreen screen = openUpdateScreen();
        screen.findViewById(R.id.CHECKBOX).performClick();
        screen.findViewById(R.id.BTN_AGREE).performClick();
        assertTrue(host.runUntil(() -> host.topDialog() instanceof LowBatt, 5000));
        assertTrue(host.screenTexts().contains(screen.getString(R.string.STR_LOW_BATTERY_TITLE)));
        host.topDialog().findViewById(R.id.BTN_OK_COMMON).performClick();
        assertTrue(host.runUntil(() -> host.topActivity() == null, 5000));

        // INSTALLED is static, so the count taken before the charger lets the final check see a
        // new install and not one left by an earlier test.
        int installs = ShadowRecoverySystem.INSTALLED.size();
        // Connecting the charger at 50 percent brings the screen back with no reminder time
        // passed.
        host.setBattery(50, true);
        assertTrue(host.runUntil(() -> host.topActivity() instanceof UpdateScreen, 10000));
        screen = (UpdateScreen) host.topActivity();
        screen.findViewById(R.id.CHECKBOX).performClick();
        screen.findViewById(R.id.BTN_AGREE).performClick();
        assertTrue(host.runUntil(() -> ShadowRecoverySystem.INSTALLED.size() > installs, 10000));
    }

    /** UpdateManager.canApplyUpdate: the level (percent) from STR_BATTERY_THRESHHOLD_VALUE (30) up. */
    @Test
    public void updateMayBeAppliedFromTheBatteryThresholdUp() {
        UpdateManager updates = ((ApplicationManager) RuntimeEnvironment.getApplication()).updateManager();
        host.setBattery(29, true);
        // At 29 percent the result is 0 even while charging, so the charger alone does not allow
        // the install.
        assertEquals(0, updates.canApplyUpdate());
        host.setBattery(30, false);
        // At exactly 30 percent, unplugged, the level itself comes back, so the threshold is
        // inclusive.
        assertEquals(30, updates.canApplyUpdate());
    }

    /**
     * DeferAlgorithm for an optional update: reminders at the configured minutes after the start
     * (5, 15, 30: the next one is due after 5, 10 or 15 minutes), then daily at 02:00; none past
     * the cut-off (7 days) or after the attempt limit (3).
     */
    @Test
    public void reminderIntervalsCutOffAndAttemptLimit() {
        // Each start is set back from now to land in a different step. 12 minutes after the start
        // lies between the 5- and 15-minute marks and gives the 10-minute interval. 25 minutes
        // lies before the 30-minute mark and gives 15.
        long now = Time.getCurrentTime_TimeZoneAware();
        assertEquals(5 * MINUTE, next(now, 0).mNextScheduledTime);
        assertEquals(10 * MINUTE, next(now - 12 * MINUTE, 0).mNextScheduledTime);
        assertEquals(15 * MINUTE, next(now - 25 * MINUTE, 0).mNextScheduledTime);
        // Two hours after the start every minute mark is past, so the result must match
        // Time.getOptionalDailyAlarm(200) within 1 s.
        long daily = next(now - 2 * 60 * MINUTE, 0).mNextScheduledTime;
        assertEquals(Time.getOptionalDailyAlarm(200), daily, 1000);
        // Exactly 7 days after the start gives null, while one minute less still gives a reminder.
        assertNull("cut-off reached", next(now - 7 * 24 * 60 * MINUTE, 0));
        assertNotNull("just before the cut-off", next(now - 7 * 24 * 60 * MINUTE + MINUTE, 0));
        // Attempt 3 already reaches the limit, even at the start time.
        assertNull("attempts used", next(now, 3));
    }

    /** A mandatory update's hourly reminder due after the cut-off comes at the cut-off, as the last. */
    @Test
    public void aReminderDueAfterTheCutOffIsTheLastOneAtTheCutOff() {
        // The start is set so the cut-off lies 20 minutes ahead; the hourly step would pass it, so
        // the result is 20 minutes and marked terminal.
        long start = Time.getCurrentTime_TimeZoneAware() - 7 * 24 * 60 * MINUTE + 20 * MINUTE;
        NextScheduledTime last = new DeferAlgorithm(RuntimeEnvironment.getApplication(),
                DeferConstants.UPDATE_TYPE_MANDATORY, start, 0, false).getNextScheduledTime_TimeZoneAware();
        assertTrue(last.mIsTerminalAlarm);
        assertEquals(20 * MINUTE, last.mNextScheduledTime, 1000);
    }

    /**
     * Builds an optional-update DeferAlgorithm for that start and attempt count and returns its
     * next time, or null when no reminder is left.
     */
    private static NextScheduledTime next(long start, int attempt) {
        Context app = RuntimeEnvironment.getApplication();
        return new DeferAlgorithm(app, DeferConstants.UPDATE_TYPE_OPTIONAL, start, attempt, false)
                .getNextScheduledTime_TimeZoneAware();
    }

    /** The reminder alarm (OneShotAlarm), or null. */
    static ShadowAlarmManager.ScheduledAlarm reminder() {
        // Returns the first alarm whose saved intent names OneShotAlarm's class; alarms with no
        // PendingIntent or no component are skipped.
        Context app = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (target != null && target.getComponent() != null
                    && OneShotAlarm.class.getName().equals(target.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
