/*
 * Arms a one-shot wakeup alarm whose broadcast receiver starts a client-initiated registration
 * session through ActiveCareService. The public setCCPSchedule writes four values to
 * device-protected shared preferences and then arms the alarm: the wait type, an "on" flag, the
 * requested seconds and an absolute target in epoch seconds. setCCPReSchedule reads that target
 * back. It either re-arms for the time still remaining or, once the target has passed, resets the
 * state and runs the session at once. The armed AlarmManager and PendingIntent are kept in static
 * fields so that stopCCPScedule can cancel them, and setCCPInitSharedPref cancels the alarm and
 * zeroes every stored value.
 */
package com.qualcomm.qti.qdma.transfer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.util.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class QDMATransferCCPScheduler {
    private static final String LOG_TAG = "QDMATransferCCPScheduler";

    /**
     * sender and am are set together by the private setCCPSchedule and cleared together by
     * stopCCPScedule. Being static, they last only as long as the process, so after a restart am
     * is null and stopCCPScedule cancels nothing.
     */
    private static PendingIntent sender = null;
    private static AlarmManager am = null;
    private static Context mContext = null;

    /** run qdma_reg session through ActiveCareService */
    public static void runQdmaRegSession(Context contxt) {
        Log.i(LOG_TAG, "send qdma_reg session");
        Intent intent = new Intent(contxt, ActiveCareService.class);
        intent.setAction("com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION");
        contxt.startService(intent);
    }

    /** get CCP time session state
     *   CCP timer is on going?
     */
    public static boolean getCCPTimerSetOn(Context contxt) {
        // Device-protected storage can be read before the user unlocks the device. The flag reads
        // false when it was never written.
        SharedPreferences prefs_ccp = contxt.createDeviceProtectedStorageContext()
                                            .getSharedPreferences("prefs_ccp", 0);
        boolean bCCPTimerisOn = prefs_ccp.getBoolean("ccp_timer_on", false);
        Log.i(LOG_TAG, " getCCPTimerSetOn return :" + bCCPTimerisOn);
        return bCCPTimerisOn;
    }

    /** get CCP wait type from sharedpref */
    public static int getCCPWaitType(Context contxt) {
        SharedPreferences prefs_ccp = contxt.createDeviceProtectedStorageContext()
                                            .getSharedPreferences("prefs_ccp", 0);
        // Returns 0 when unset, the same value setCCPInitSharedPref writes on reset.
        int waitType = prefs_ccp.getInt("ccp_wait_type", 0);
        Log.i(LOG_TAG, " getCCPWaitType return :" + waitType);
        return waitType;
    }

    /** clean up timer related Prefs and internal vars */
    public static void setCCPInitSharedPref(Context contxt) {
        Log.i(LOG_TAG, " setCCPInitSharedPref ");
        // The alarm is cancelled first so that no alarm this process armed is left running once
        // the flag below reads false.
        stopCCPScedule();
        SharedPreferences prefs_ccp = contxt.createDeviceProtectedStorageContext()
                                            .getSharedPreferences("prefs_ccp", 0);
        SharedPreferences.Editor editor_ccp = prefs_ccp.edit();
        editor_ccp.putInt("ccp_wait_type", 0);
        editor_ccp.putBoolean("ccp_timer_on", false);
        editor_ccp.putLong("ccp_time_target", 0);
        editor_ccp.putInt("ccp_time", 0);
        // commit writes synchronously, so a read right after this call sees the reset values.
        editor_ccp.commit();
    }

    /** reSchedule - about time that is ongoing */
    public static boolean setCCPReSchedule(Context contxt) {
        Log.i(LOG_TAG, " setCCPReSchedule ");
        /* get sharedprefs */
        SharedPreferences prefs_ccp = contxt.createDeviceProtectedStorageContext()
                                            .getSharedPreferences("prefs_ccp", 0);
        boolean bCCPTimerisOn = prefs_ccp.getBoolean("ccp_timer_on", false);
        Log.i(LOG_TAG, " setCCPReSchedule bCCPTimerisOn:" + bCCPTimerisOn);
        if (bCCPTimerisOn) {
            // This is the absolute epoch-seconds target stored by the public setCCPSchedule.
            long nTargetSec = prefs_ccp.getLong("ccp_time_target", 0);
            TimeZone t = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(t);
            // Setting the time zone does not change getTimeInMillis, which is always UTC epoch
            // milliseconds, so this is comparable with the stored target.
            long nCurrSec = calendar.getTimeInMillis()/1000;
            long remindSec = nTargetSec - nCurrSec;
            Log.i(LOG_TAG, "reminder sec =" + remindSec);

            // Any target in the past or now runs the session. For example, remindSec 30 gives
            // ceil(0.5)=1 and re-arms; 0 gives 0, and -45 gives ceil(-0.75), which casts to 0;
            // both start the session.
            long diffinMin = (long) Math.ceil(remindSec/60.0);
            if (diffinMin <= 0) {
                Log.i(LOG_TAG, " run registration session ");
                // The stored state is cleared, the registration session is started and true is
                // still returned.
                setCCPInitSharedPref(contxt);
                runQdmaRegSession(contxt);
            } else {
                // This re-arms with the exact remaining seconds, not the rounded minutes, and
                // leaves the stored wait type and target unchanged.
                setCCPSchedule(contxt, remindSec);
            }
            return true;
        }
        else {
            Log.i(LOG_TAG, " setCCPReSchedule - nothing to do ");
        }
        // false is returned only when no timer was recorded as on.
        return false;
    }

    /** start new CCP schedule */
    public static void setCCPSchedule(Context contxt, int waittingType, int requestSec) {
        Log.i(LOG_TAG, " setCCPSchedule waittingType:" + waittingType + " /requestSec:" + requestSec);

        mContext = contxt;
        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        long nCurrTimeSec = calendar.getTimeInMillis()/1000;
        // For example, requestSec 3600 at epoch second 1,000,000 stores target 1,003,600.
        long nTargetTimeSec = requestSec + nCurrTimeSec;

        Log.d(LOG_TAG, "CCPSchedule set up: " + requestSec + " / seconds later " + Time.getDate(nTargetTimeSec*1000, "MM/dd/yyyy HH:mm:ss"));

        SharedPreferences prefs_ccp = contxt.createDeviceProtectedStorageContext()
                                            .getSharedPreferences("prefs_ccp", 0);
        SharedPreferences.Editor editor_ccp = prefs_ccp.edit();
        editor_ccp.putInt("ccp_wait_type", waittingType);
        editor_ccp.putBoolean("ccp_timer_on", true);  // in timer?
        editor_ccp.putInt("ccp_time", requestSec);    // reserved sec
        editor_ccp.putLong("ccp_time_target", nTargetTimeSec);
        editor_ccp.commit();

        // The int is widened to call the private long overload, which arms the alarm.
        setCCPSchedule(contxt, requestSec);
    }

    /**
     * Uses the elapsed-realtime clock, which keeps counting through sleep and ignores wall-clock
     * changes, while the stored target is wall-clock time. setCCPReSchedule reconciles the two.
     */
    private static void setCCPSchedule(Context contxt, long lzInterval) {

        // The previous alarm held in the static fields is cancelled so that only one is held.
        stopCCPScedule();  //ensure before set
        Intent intent = new Intent(contxt, QDMATransferCCPSchedulerReceiver.class);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent
        // identity on each call.
        sender = PendingIntent.getBroadcast(contxt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    //This variation update the same intent
        am = (AlarmManager) contxt.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + lzInterval * 1000, sender);
    }

    /**
     * Only an alarm armed by this process instance is cancelled; when am is null this does
     * nothing.
     */
    public static void stopCCPScedule() {
        if (am != null) {
            am.cancel(sender);
            am = null;
            sender = null;
        }
    }
}
