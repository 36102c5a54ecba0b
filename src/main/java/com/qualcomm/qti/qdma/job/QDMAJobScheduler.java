/*
 * Keeps at most one exact wake-up alarm per job client through AlarmManager. Each alarm's
 * PendingIntent broadcasts to QDMAJobSchedulerReceiver with the client ID as an extra. The request
 * code is the client ID parsed as an int, so IDs must be numeric or parseInt throws.
 * addSetScheduler replaces a client's alarm, cancelScheduler removes it and checkSetJobSchedule
 * reports whether one exists. senderPi is shared by all clients and only holds the PendingIntent
 * from the most recent call.
 */
package com.qualcomm.qti.qdma.job;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.util.Time;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class QDMAJobScheduler {
    private static final String LOG_TAG = "QDMAJobScheduler";
    /**
     * Extra key the receiver reads to learn which client's alarm fired.
     */
    public static final String RECORD_REQ_ID = "record_id";
    private static PendingIntent senderPi = null;

    public static void addSetScheduler(Context context, String clientID,
                             long scheTimeSec, long scheExpiredTimeSec, long remindTimeSec) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Log.i(LOG_TAG,
                "addSetScheduler - clientID:" + clientID
                        + " / scheTimeSec:" + scheTimeSec
                        + " / scheExpiredTimeSec:" + scheExpiredTimeSec
                        + " /remindTimeSec:" + remindTimeSec);

        // For the XTRA client, the update status is reset first. If the integrity check then
        // reports an update, no new alarm is set and the old one stays in place.
        if (clientID.equals(QDMAJobEventHandler.XTRA_CLIENT_ID)) {
            RequestAcceptPolicy.resetXTRAUpdateStatus();
            if (RequestAcceptPolicy.isXTRAIntegrityUpdated()) {
                Log.d(LOG_TAG, "Skip rescheduling after xtra integrity download");
                return;
            }
        }

        // replace any alarm already set for this client
        stopSchedule(context, clientID);
        // stopSchedule has just cancelled any matching PendingIntent, so this call builds a fresh
        // one. Its request code, e.g. 200 for client "200", keeps clients apart, because extras
        // are not used to match PendingIntents.
        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, clientID);
        senderPi =  PendingIntent.getBroadcast(context, Integer.parseInt(clientID), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        // Wall-clock epoch milliseconds; used only for the expiry check and the logged target
        // date, not for the alarm itself.
        long nCurrTimeMs = calendar.getTimeInMillis();
        long scheTimeMs = scheTimeSec * 1000;

        // The expiry is in epoch seconds. If it lies 30 s ahead, 30 >= 0 and an alarm is set; if
        // it passed 1 s ago, -1 skips arming.
        if (scheExpiredTimeSec - (nCurrTimeMs / 1000) >= 0) {
            // set alarm
            final long elaspedTimeMs = SystemClock.elapsedRealtime();

            // A remind time of 0 means the alarm uses scheTimeSec; any other value replaces it
            // completely.
            if (remindTimeSec == 0) {
                // set alarm for schedule time
                long nTargetTimeMs = nCurrTimeMs + scheTimeMs;

                // log out msg
                String msg = "addSetScheduler - will be started in: "
                        + scheTimeSec + "seconds, "
                        + Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault());
                Log.d(LOG_TAG, msg);

                // ELAPSED_REALTIME_WAKEUP counts from boot, so the delay is added to
                // elapsedRealtime. For example, scheTimeSec 600 fires 600000 ms after now, even if
                // the wall clock changes.
                long elaspedTargetTimeMs = elaspedTimeMs + scheTimeMs;
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elaspedTargetTimeMs, senderPi);
            } else {
                // set alarm for remind time
                long nTargetTimeMs = nCurrTimeMs + remindTimeSec * 1000;

                // log out msg
                String msg = "addSetScheduler .. -  will be started in: "
                        + remindTimeSec + "seconds, "
                        + Time.getDate(nTargetTimeMs, "MM/dd/yyyy HH:mm:ssZZZZZ", Locale.getDefault());
                Log.d(LOG_TAG, msg);

                // For example, remindTimeSec 60 fires 60000 ms from now, whatever scheTimeSec is.
                long elaspedTargetTimeMs = elaspedTimeMs + 1000 * remindTimeSec;
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elaspedTargetTimeMs, senderPi);
            }
        }  else {
            // On expiry, the client is left with no alarm, because stopSchedule has already
            // cancelled the previous one.
            Log.i(LOG_TAG, "addSetScheduler , expired scheduleTimer");
        }
    }

    public static void cancelScheduler(Context context, String clientID) {
        Log.i(LOG_TAG, "cancelScheduler clientID:" + clientID);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, clientID);
        // FLAG_UPDATE_CURRENT creates a PendingIntent when none exists. Cancelling it removes both
        // the alarm and the PendingIntent itself, so checkSetJobSchedule returns false afterwards.
        senderPi =  PendingIntent.getBroadcast(context, Integer.parseInt(clientID), intent
                , PendingIntent.FLAG_UPDATE_CURRENT);
        if (senderPi != null) {
            senderPi.cancel();
            am.cancel(senderPi);
            Log.i(LOG_TAG, "cancelScheduler, alarm canceled");
        }
        // Cleared so the shared field no longer refers to a cancelled PendingIntent.
        senderPi = null;
    }

    public static boolean checkSetJobSchedule(Context context, String clientID) {
        Log.i(LOG_TAG, "checkSetJobSchedule clientID:" + clientID);
        boolean ret = false;
        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, clientID);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
        // means a live PendingIntent exists for this request code.
        PendingIntent pi =  PendingIntent.getBroadcast(context
                , Integer.parseInt(clientID), intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            Log.i(LOG_TAG, "checkSetJobSchedule existed alarmSet");
            ret = true;
        }
        Log.i(LOG_TAG, "checkSetJobSchedule ret : " + ret);
        return ret;
    }

    /**
     * Used by addSetScheduler before arming. A failure in AlarmManager.cancel is logged and
     * swallowed, so rescheduling still goes ahead.
     */
    private static void stopSchedule(Context context, String clientID) {

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, QDMAJobSchedulerReceiver.class);
        intent.putExtra(RECORD_REQ_ID, clientID);
        senderPi =  PendingIntent.getBroadcast(context, Integer.parseInt(clientID), intent
                ,PendingIntent.FLAG_UPDATE_CURRENT);
        if (senderPi != null) {
            senderPi.cancel();
            try {
                am.cancel(senderPi);
            } catch(Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
                Log.e(LOG_TAG, "stopSchedule  - cancel was failed .. : " + e.toString());
            }
        } else {
            Log.i(LOG_TAG, "stopSchedule  - senderPi is null ");
        }
    }

}
