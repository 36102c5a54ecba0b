/*
 * Schedules and cancels wake-up alarms through AlarmManager that broadcast to the OneShotAlarm and
 * RepeatingAlarm receivers. Each cancel method rebuilds a PendingIntent for the same receiver
 * class with request code 0, so it matches the one its set method registered.
 */
package com.qualcomm.qti.qdma.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;

import java.util.Calendar;

public class Alarm {
	private static final String LOG_TAG = "Alarm";
	private Context context;

	public Alarm(Context context) {
		this.context = context;
	}

	public void setOneShotAlarm(long time) {

		// A negative value is only logged; the alarm is still set, for a time before now.
		if (time < 0) {
			Log.v(LOG_TAG, "warning: negative value");
		}

		Intent intent = new Intent(this.context, OneShotAlarm.class);
		// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new one is
		// created.
		PendingIntent sender = PendingIntent.getBroadcast(this.context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(System.currentTimeMillis());

		// The argument counts seconds from now on the wall clock, so a time of 90 fires about 90
		// seconds later under RTC_WAKEUP.
		int second = (int) time;

		calendar.add(Calendar.SECOND, second);

		AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	/** Cancels the alarm that setOneShotAlarm set, if any. */
	public void stopOneShotAlarm() {
		Intent intent = new Intent(this.context, OneShotAlarm.class);
		AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(this.context, 0, intent, 0));
	}

	public void startRepeatingAlarm(long startTime, long interval) {

		Intent intent = new Intent(this.context, RepeatingAlarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(this.context, 0,
				intent, 0);

		AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);

		// startTime is read on the elapsed-since-boot clock in milliseconds, not on the wall
		// clock; interval is also in milliseconds.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime,
				interval, sender);
		Log.v(LOG_TAG, "startRepeatingAlarm started");
	}

	public void stopRepeatingAlarm() {
		Intent intent = new Intent(this.context, RepeatingAlarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(this.context, 0,
				intent, 0);

		AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(sender);
		Log.v(LOG_TAG, "stopRepeatingAlarm stopped");
	}
}
