/*
 * Keeps a single wake-up alarm that runs the periodic upload task. When the service starts,
 * startUploaderScheduler times the first alarm to stay in step with the last start time stored in
 * device-protected shared preferences. Each delivery reaches onReceive, which runs
 * UploaderService.doPeriodicTask and then setUploaderScheduler; that records now as the last start
 * and arms the next alarm one full interval ahead. Both scheduling paths first cancel the earlier
 * alarm through stopUploaderSchedule, and they build the PendingIntent from the same request code
 * and intent. Alarm times are counted on the elapsed-realtime clock, while the stored phase uses
 * wall-clock time.
 */
package com.qualcomm.qti.qdma.uploader;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UploaderReceiver has two methods:
 *  - startUploaderScheduler() : scheduling the periodic alarm when the service starts
 *  - setUploaderScheduler() : scheduling the periodic alarm in onReceive()
 *
 *  - onReceive() : request scheduling for Uploader
 *  - setLastUploaderTimeMs() : set last time uploader scheduler started
 *  - getLastUploaderTimeMs() : get last time uploader scheduler started
 *  - getUploaderIntervalMs() : get uploader schedule interval (default by LPeriodicIntervalMs)
 *
 * */

public class UploaderReceiver extends BroadcastReceiver {
    /**
     * Default interval of 12 hours, which is 43,200,000 ms. It is used whenever no nonzero
     * override is read.
     */
    private long LPeriodicIntervalMs = 12*AlarmManager.INTERVAL_HOUR;
    /**
     * Creating and cancelling use this one request code and the same intent, so both refer to the
     * same PendingIntent.
     */
    private static final int requestCode = 20180501;

    private final static String LOG_TAG = "UploaderReceiver";

    /**
     * UploaderReceiver has:
     *  - onReceive() to call after waking up
     */

    private static PendingIntent senderPi = null;

    /**
     * The task runs before the next alarm is armed. An exact alarm fires only once, so
     * rescheduling here is what keeps the work periodic.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive()");
        UploaderService.doPeriodicTask(context);
        setUploaderScheduler(context);
    }

    public void startUploaderScheduler(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The boot clock and the wall clock are read together, so one computed delay can be added
        // to either of them.
        long elaspedTimeMs = SystemClock.elapsedRealtime();

        TimeZone t = TimeZone.getDefault();
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeZone(t);
        // Gives current epoch milliseconds; setting the time zone does not change that number.
        long nCurrTimeMs = calendar.getTimeInMillis();

        // stopUploaderSchedule leaves senderPi null, so the PendingIntent is created again on the
        // next line.
        stopUploaderSchedule(context);

        Intent intent = new Intent(context,UploaderReceiver.class);
        senderPi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // will be started upploader after calculated time from last periodic time
        long lastPeroidStartMs = getLastUploaderTimeMs();
        long periodIntervalMs = getUploaderIntervalMs();

        // remained time from the last periodic time.
        if (lastPeroidStartMs > 0 && nCurrTimeMs > lastPeroidStartMs) {
            Log.i(LOG_TAG, "nCurrMs:" + nCurrTimeMs + " / lastPeroidStartMs:" + lastPeroidStartMs + " / periodicity:" + periodIntervalMs);
            long nDiffMs = nCurrTimeMs - lastPeroidStartMs;
            periodIntervalMs -= (nDiffMs % periodIntervalMs);
            Log.i(LOG_TAG, "nDiffMs:" + nDiffMs + " , remainedInterval:" + periodIntervalMs);
        } else {
            Log.d(LOG_TAG, "startPeriodicScheduler - lastPeriodStartTime is 0 ");
            // The stored time is only written in this branch, so the phase stays anchored to the
            // earlier start.
            setLastUploaderTimeMs(nCurrTimeMs);
        }

        // The wall-clock target is used only for the log line; the alarm below is set on the boot
        // clock.
        long nTargetTimeMs = nCurrTimeMs + periodIntervalMs;
        Log.d(LOG_TAG, "startPeriodicScheduler - will be started in:" + Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));

        long elaspedTargetTimeMs = elaspedTimeMs + periodIntervalMs;
        Log.i(LOG_TAG, "startPeriodicScheduler - elaspedTimeMs:" + elaspedTimeMs + " / elaspedTargetTimeMs : " + elaspedTargetTimeMs);

        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. This
        // variant may still fire while the device is idle.
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elaspedTargetTimeMs, senderPi);

    }

    /**
     * Unlike startUploaderScheduler, this method always waits a full interval from now and resets
     * the stored phase to now.
     */
    public void setUploaderScheduler(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long elaspedTimeMs = SystemClock.elapsedRealtime();

        TimeZone t = TimeZone.getDefault();
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeZone(t);
        long nCurrTimeMs = calendar.getTimeInMillis();

        stopUploaderSchedule(context);

        Intent intent = new Intent(context,UploaderReceiver.class);
        senderPi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // will be started upploader after calculated time from now
        long scheTimeMs = getUploaderIntervalMs();
        long nTargetTimeMs = nCurrTimeMs + scheTimeMs;
        Log.d(LOG_TAG, "startPeriodicScheduler - will be started in:" + Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault()));
        long elaspedTargetTimeMs = elaspedTimeMs + scheTimeMs;
        // Saved before the alarm is armed, so a later startUploaderScheduler call measures its
        // phase from this run.
        setLastUploaderTimeMs(nCurrTimeMs);
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elaspedTargetTimeMs, senderPi);

    }

    private void setLastUploaderTimeMs(long currMiliSec) {
        // Device-protected storage can be read before the user unlocks the device.
        Context mContext = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences = mContext.getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();

        Log.i(LOG_TAG, "setLastUploaderTimeMs :" + currMiliSec );

        // for debug
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a");
        Log.i(LOG_TAG, "setLastUploaderTimeMs : " + formatter.format(currMiliSec));

        editor.putLong(UploaderService.PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME, currMiliSec);
        // commit writes synchronously, so the value is on disk before the caller goes on to arm
        // the alarm.
        editor.commit();

    }

    private long getLastUploaderTimeMs() {

        Context mContext = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences  = mContext.getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE);
        // Returns 0 when nothing is stored; startUploaderScheduler treats 0 as having no previous
        // start.
        long lastperiodTime = preferences.getLong(UploaderService.PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME, 0);

        Log.i(LOG_TAG, "getLastUploaderTimeMs : " + lastperiodTime);
        return lastperiodTime;
    }

    // the interval override from preferences is only read on userdebug/eng builds
    private long getUploaderIntervalMs() {

        // 0 means no override. On any build type other than userdebug or eng it stays 0, so the
        // default interval is used.
        long peroidIntervalFromPREF = 0;

        if( (Build.TYPE.equals("userdebug")) || (Build.TYPE.equals("eng")) ) {
            Context mContext = ApplicationManager.getContext().createDeviceProtectedStorageContext();
            final SharedPreferences preferences  = mContext.getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE);
            peroidIntervalFromPREF = preferences.getLong(UploaderService.PREFS_PEROID_UPLOADER_INTERVAL, 0);
        }

        // A stored value of 0 also falls back to the 12-hour default.
        if (peroidIntervalFromPREF != 0) {
            Log.i(LOG_TAG, "getUploaderIntervalMs : " + peroidIntervalFromPREF);
            return peroidIntervalFromPREF;
        } else {
            Log.i(LOG_TAG, "getUploaderIntervalMs : " + LPeriodicIntervalMs);
            return LPeriodicIntervalMs;
        }
    }

    /**
     * Rebuilds the PendingIntent with the same request code and intent to get a match for the
     * armed one. It then cancels both that PendingIntent and its alarm.
     */
    private void stopUploaderSchedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, UploaderReceiver.class);
        senderPi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        if(senderPi != null) {
            senderPi.cancel();
            Log.i(LOG_TAG, "stopUploaderSchedule  - senderPi is not null -- try to cancel the alarm");
            try {
                am.cancel(senderPi);
            } catch (Exception e) {
                // A failed cancel is only logged, so the caller still goes on to arm the new
                // alarm.
                android.util.Log.e(LOG_TAG, e.toString(), e);
                Log.e(LOG_TAG, "stopUploaderSchedule  - cancel was failed .. : " + e.toString());
            }
        }

        senderPi = null;

    }
}
