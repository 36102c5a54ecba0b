/*
 * Runs and schedules periodic check-in sessions by starting ActiveCareService with a registration
 * action. schedule() turns the CheckInFreq tree value into a target time, saves it in
 * device-protected preferences and sets an exact wakeup alarm aimed at PeriodicCIReceiver. start()
 * compares that saved target with the current time and either runs a session now or re-arms the
 * alarm for the time left. If the wall clock is behind the last good time, the step to resume is
 * kept in nStatus and TimeChangeListener resumes it later. checkNetwork() defers a session without
 * a usable network by arming a wait alarm and registering network, emergency-callback, roaming and
 * airplane listeners, each of which calls checkRun(). All state is static: the status code, one
 * alarm and PendingIntent pair, the listener references and the Wi-Fi-only flag.
 */
package com.qualcomm.qti.qdma.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.update.EmergencyCallModeListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PeriodicCI{
    private final static String LOG_TAG = PeriodicCI.class.getSimpleName();
    /**
     * Name of the preferences file, always opened through the device-protected storage context so
     * that it can be read before the user unlocks the device.
     */
    public static final String PCI_PREFERENCE = "pci";
    public static final String PCI_UUID = "uuid";
    /**
     * Epoch seconds of the next planned check-in. checkStart() runs a session once the current
     * time reaches this value; a missing value reads as 0 and so counts as due.
     */
    public static final String PCI_TARGET_TIME = "pci_targettime";
    /**
     * Formatted copy of the target time. This class only writes it.
     */
    public static final String PCI_TARGETTIME_HUMAN = "pci_targettime_human";
    public static final String PCI_INIT = "init";
    public static final String PCI_QDMA_VER = "qdma_ver";
    public static final String PCI_SW_VER = "sw_ver";
    /**
     * Boolean preference, default true, that turns on the plus or minus one day jitter in
     * schedule().
     */
    public static final String PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ = "add_random_time_in_checkinfreq";
    /**
     * Long preference in seconds for the network wait alarm; the default is 2 * 24 * 3600 =
     * 172800.
     */
    public static final String PCI_ALL_IN_ONE_SESSION_WAITS_FOR_WIFI = "all_in_one_session_waits_for_wifi";
    /**
     * Intervals are in seconds; setAlarm() multiplies them by 1000.
     */
    private static final int PCI_ALARM_DEFAULT_INTERVAL = 604800; // 1week
    private static final int PCI_ALARM_1DAYS_INTERVAL = 86400; // 1day
    private static final int PCI_ALARM_15MINS_INTERVAL = 60 * 15; // 15min
    /**
     * Key for the last wall-clock second seen as valid. checkDateTime() only rewrites it when the
     * clock is at or past it, so it never moves backwards.
     */
    private static final String PCI_BASE_TIME = "base_time"; // secs
    /**
     * Floor in epoch seconds used when no base time is stored yet; a clock below it counts as
     * wrong.
     */
    private static final long PCI_DATETIME_BASE = 1483200000;

    private static boolean bEmergencyCallMode = false;
    private static boolean bRoamingMode = false;
    /**
     * True means only Wi-Fi may start a session; false also lets mobile data start one when the
     * device is neither roaming nor in airplane mode.
     */
    private static boolean bUseWiFiNetwork = true;
    /**
     * Each listener reference is non-null only while registered; the unregister helpers null it,
     * so registering again never adds a duplicate.
     */
    private static ConnectivityManager.NetworkCallback connChangeCallback = null;
    private static BroadcastReceiver emergencyCallEventListener = null;
    private static BroadcastReceiver roamingEventListener = null;
    private static BroadcastReceiver airplaneModeListener = null;
    private static TimeChangeListener timeChangeListener = null;
    /**
     * pi and am are non-null only while an alarm set by setAlarm() is armed.
     */
    private static PendingIntent pi = null;
    private static AlarmManager am = null;
    private static boolean bReplacedCheckInFreqNode = false;
    private static boolean bAirplaneMode = false;
    private static boolean bIsAllInOneSession = false;
    /**
     * Status codes: READY once run() has started the service, PENDED while waiting for a network,
     * INACTIVE_* for the step to resume after the clock is fixed, and NONE for idle. START is
     * treated as a running session, the same as READY.
     */
    public static final int PCI_STATUS_NONE = 0;
    private static final int PCI_STATUS_READY = 1;
    private static final int PCI_STATUS_PENDED = 2;
    private static final int PCI_STATUS_INACTIVE_START = 3;
    public static final int PCI_STATUS_INACTIVE_RUN = 4;
    private static final int PCI_STATUS_INACTIVE_SCHEDULE = 5;
    public static final int PCI_STATUS_START = 6;
    /**
     * Written from listeners and public methods; only run() and checkRun() are synchronized.
     */
    private static int nStatus = PCI_STATUS_NONE;

    /**
     * Returns at once when already PENDED, so only one set of listeners exists. Otherwise it
     * removes the old listeners, marks PENDED and arms the wait alarm. It then registers the three
     * broadcast listeners and a default-network callback, each of which calls checkRun() once its
     * blocking condition clears. run() refuses while PENDED, so these paths go through checkRun(),
     * which resets the status first.
     */
    private static void startConnectionChangeListener(Context ctx) {
        if (getStatus() == PCI_STATUS_PENDED) {
            Log.w(LOG_TAG,">> ConnectionChangeLister is already running...");
            return;
        }
        unRegisterConnectionChangeListener();
        setStatus(PCI_STATUS_PENDED);

        Log.i(LOG_TAG,">> startConnectionChangeListener()");

        long lduration = ctx.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE).getLong(PCI_ALL_IN_ONE_SESSION_WAITS_FOR_WIFI, 2 * 24 * 3600);
        // The wait alarm uses the single alarm slot, so it replaces any pending registration
        // alarm.
        setAlarm(ctx, ctx.getPackageName() + ".PERIODIC_CI_WAITING_FOR_NETWORK", lduration);
        Log.d(LOG_TAG,"-- Waiting for WiFi for up to " + lduration + "seconds");

        // need to check every time network changes
        startEmergencyCallModeListener(ctx);
        startRoamingStateListener(ctx);
        startAirplaneModeListener(ctx);

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, the status stays PENDED and only the alarm and broadcast
        // listeners can move things on.
        if(cm == null) {
            Log.e(LOG_TAG, "ConnectivityManager instance is null");
            return;
        }
        // Calls checkRun() only for a Wi-Fi or cellular default network that has the INTERNET
        // capability. checkRun() then decides whether mobile data is allowed.
        connChangeCallback = new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(Network network) {
                if (network == null)
                    return;

                Log.i(LOG_TAG, "onAvailable()");
                ConnectivityManager cm = (ConnectivityManager) ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null)
                    return;
                NetworkCapabilities ncs = cm.getNetworkCapabilities(network);
                if (ncs == null) {
                    Log.i(LOG_TAG, "no available network");
                    return;
                }

                if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    if (ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        PeriodicCI.checkRun(ApplicationManager.getContext());
                    }
                }
            }
        };

        cm.registerDefaultNetworkCallback(connChangeCallback);
    }

    /**
     * Takes the current emergency-callback state from EmergencyCallModeListener, then follows
     * change broadcasts. Entering the mode only sets the flag, which makes checkRun() refuse;
     * leaving it triggers checkRun().
     */
    private static void startEmergencyCallModeListener(Context ctx) {

        unregisterEmergencyCallModeListener(ctx);

        bEmergencyCallMode = EmergencyCallModeListener.state;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED");
        emergencyCallEventListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                if(b != null) {
                    // A missing extra reads as false and is handled as leaving the mode.
                    boolean state = b.getBoolean("phoneinECMState");
                    Log.d(LOG_TAG, "emergencyCallEventListener received event, state=" + state);
                    if(state) {
                        bEmergencyCallMode = true;
                    }
                    else {
                        bEmergencyCallMode = false;
                        checkRun(context);
                    }
                }
            }
        };
        ctx.registerReceiver(emergencyCallEventListener, filter);
    }

    /**
     * Seeds the roaming flag from NetworkStat. Every data-state broadcast without
     * networkRoaming=true counts as not roaming and calls checkRun(), which can happen often; the
     * status guards in checkRun() keep duplicate sessions out.
     */
    private static void startRoamingStateListener(Context ctx) {

        unregisterRoamingEventListener(ctx);
        
        bRoamingMode = NetworkStat.isRoaming();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ANY_DATA_STATE");
        roamingEventListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if((intent == null) || (intent.getAction() == null))
                    return;
           
                String reason;
                String apnName;
                boolean roaming;
           
                if(intent.getAction().equals("android.intent.action.ANY_DATA_STATE")) {
                    reason = intent.getStringExtra("reason");
                    apnName = intent.getStringExtra("apn");
                    roaming = intent.getBooleanExtra("networkRoaming",false);
                    if(roaming) {
                        Log.d(LOG_TAG, "roamingEventListener received event, state=true");
                        bRoamingMode = true;
                    }
                    else {
                        bRoamingMode = false;
                        checkRun(context);
                    }
                }
            }
        };
        ctx.registerReceiver(roamingEventListener, filter);
    }

    /**
     * The "state" extra is true when airplane mode turns on. Turning it off clears the flag and
     * calls checkRun().
     */
    private static void startAirplaneModeListener(Context ctx) {
        unregisterAirplaneModeListener(ctx);
        bAirplaneMode = NetworkStat.isAirplaneMode(ctx);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        airplaneModeListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean state = intent.getBooleanExtra("state", false);

                Log.d(LOG_TAG, "airplaneModeListener received event, state=" + state);
                if(state) {
                    bAirplaneMode = true;
                }
                else {
                    bAirplaneMode = false;
                    checkRun(context);
                }
            }
        };
        ctx.registerReceiver(airplaneModeListener, filter);
    }

    /**
     * The clock is valid when the current epoch second is at or after the stored base. In that
     * case the base moves up to now and the method returns true. Otherwise the passed status is
     * stored as the step to resume, TimeChangeListener is registered and the method returns false.
     * Example: base 1000 and curr 900 returns false; a later tick with curr 1005 resumes. The
     * parameter hides the static field of the same name.
     */
    public static boolean checkDateTime(Context ctx, int nStatus) {
        Log.d(LOG_TAG, new Object(){}.getClass().getEnclosingMethod().getName() + "() invoked");
        long curr = System.currentTimeMillis()/1000;
        SharedPreferences prefs = ctx.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        long base = prefs.getLong(PCI_BASE_TIME, PCI_DATETIME_BASE);

        Log.v(LOG_TAG,"curr=" + curr);
        Log.v(LOG_TAG,"base=" + base);

        if(curr >= base){
            //good datetime
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PCI_BASE_TIME, curr);
            editor.apply();
        }else{
            //wrong datetime
            Log.w(LOG_TAG,"[WARNING] Current time is wrong, status=" + getStatus());
            Log.i(LOG_TAG,"Waiting for the time change");
            // Drops any earlier listener so that only one instance is registered.
            unregisterTimeChangeListener(ApplicationManager.getContext());
            setStatus(nStatus);

            IntentFilter filterTimeChanged = new IntentFilter();
            filterTimeChanged.addAction(Intent.ACTION_TIME_CHANGED);
            IntentFilter filterTimeTick = new IntentFilter();
            filterTimeTick.addAction(Intent.ACTION_TIME_TICK);

            timeChangeListener = new TimeChangeListener();
            // The same receiver is registered under two filters; one unregisterReceiver() call
            // removes both.
            ApplicationManager.getContext().registerReceiver(timeChangeListener, filterTimeChanged);
            ApplicationManager.getContext().registerReceiver(timeChangeListener, filterTimeTick);
            return false;
        }
        return true;
    }

    /**
     * Re-applies the clock rule on each time-set broadcast and each minute tick, and stays
     * registered while the clock is still behind. Once the clock is valid it unregisters, moves
     * the base up and resumes the saved step. INACTIVE_START goes to checkStart() and
     * INACTIVE_SCHEDULE to schedule(), which checks the clock again; any other status does
     * nothing.
     */
    private static class TimeChangeListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String strAction = intent.getAction();
            if(strAction == null){
                return;
            }
            switch (strAction){
                case Intent.ACTION_TIME_CHANGED:
                    Log.d(LOG_TAG,"Received Intent.ACTION_TIME_CHANGED");
                    break;
                case Intent.ACTION_TIME_TICK:
                    Log.d(LOG_TAG,"Received Intent.ACTION_TIME_TICK");
                    break;
                default:
                    Log.e(LOG_TAG,"[ERROR] Unexpected intent is received, action=" + strAction);
                    return;
            }

            long curr = System.currentTimeMillis()/1000;
            SharedPreferences prefs = ctx.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
            long base = prefs.getLong(PCI_BASE_TIME, PCI_DATETIME_BASE);

            if(curr < base){
                Log.w(LOG_TAG,"[ERROR] Current time is wrong, status=" + getStatus());
                Log.v(LOG_TAG,"curr=" + curr);
                Log.v(LOG_TAG,"base=" + base);
                return;
            }else{
                unregisterTimeChangeListener(ApplicationManager.getContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PCI_BASE_TIME, curr);
                editor.apply();
            }

            switch (getStatus()){
                case PCI_STATUS_INACTIVE_START:
                    checkStart(ApplicationManager.getContext());
                    break;
                case PCI_STATUS_INACTIVE_RUN:
                    // run() ignores INACTIVE_RUN, so the status has to be reset before calling it.
                    setStatus(PCI_STATUS_NONE);
                    run(ApplicationManager.getContext(), bUseWiFiNetwork);
                    break;
                case PCI_STATUS_INACTIVE_SCHEDULE:
                    schedule(ApplicationManager.getContext());
                    break;
                default:
            }
        }
    }

    private static void unregisterTimeChangeListener(Context ctx){
        if(timeChangeListener != null){
            ctx.unregisterReceiver(timeChangeListener);
            timeChangeListener = null;
        }
    }

    /**
     * Removes only the listeners. The wait alarm and the status are left for the callers to
     * handle, as run() and finish() do.
     */
    private static void unRegisterConnectionChangeListener() {

        Context ctx = ApplicationManager.getContext();

        unregisterEmergencyCallModeListener(ctx);
        unregisterRoamingEventListener(ctx);
        unregisterAirplaneModeListener(ctx);

        if(connChangeCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(connChangeCallback);
            }
            connChangeCallback = null;
        }
    }

    private static void unregisterEmergencyCallModeListener(Context ctx) {
        if(emergencyCallEventListener != null) {
            ctx.unregisterReceiver(emergencyCallEventListener);
            emergencyCallEventListener = null;
        }
    }

    private static void unregisterRoamingEventListener(Context ctx) {
        if(roamingEventListener != null) {
            ctx.unregisterReceiver(roamingEventListener);
            roamingEventListener = null;
        }
    }

    private static void unregisterAirplaneModeListener(Context ctx) {
        if(airplaneModeListener != null) {
            ctx.unregisterReceiver(airplaneModeListener);
            airplaneModeListener = null;
        }
    }

    /**
     * Keeps one alarm at a time: it cancels the previous one, then sets a broadcast to
     * PeriodicCIReceiver with the given action. The alarm fires lInterval seconds later on the
     * elapsed-realtime clock, so changes to the wall clock do not move it. It also wakes the
     * device while idle. Example: 604800 gives 604,800,000 ms from now.
     */
    private static void setAlarm(Context c, String strAction, long lInterval) {
        stopAlarm();
        Intent intent = new Intent(c,PeriodicCIReceiver.class);
        intent.setAction(strAction);
        pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * lInterval, pi);
    }

    /**
     * When no alarm is armed, it only clears the fields.
     */
    static void stopAlarm() {
        if(am != null && pi != null) {
            pi.cancel();
            am.cancel(pi);
        }
        pi = null;
        am = null;
    }

    /**
     * Reports only alarms set through setAlarm() in this process, since the static fields start
     * out null in a new process.
     */
    public static boolean isAlarmActivated() {
        return (am != null) ? true : false;
    }

    /**
     * Resets the status and the alarm, and moves the first immediate-request status from 0 to 1.
     * It saves the version and device id from the tree when they changed. If the firmware version
     * differs from the stored sw_ver, it runs at once with mobile data allowed. Otherwise it
     * checks the clock and continues in checkStart().
     */
    public static boolean start(Context context) {
        Log.d(LOG_TAG, ">> start() invoked");

        setStatus(PCI_STATUS_NONE);
        stopAlarm();

        if (RequestAcceptPolicy.getFirstImmediateReqStatus() == 0) {
            RequestAcceptPolicy.setFirstImmediateReqStatus(1);
        }

        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String strQDMAVer;
        String strUUID;

        strQDMAVer = DMEFacade.mtreeGetNative("./DevInfo/Ext/Qdma/Version");
        strUUID = DMEFacade.mtreeGetNative("./DevInfo/DevId");

        if (strQDMAVer != null) {
            String str = prefs.getString(PCI_QDMA_VER, null);
            if (str == null || !str.equals(strQDMAVer)) {
                editor.putString(PCI_QDMA_VER, strQDMAVer).apply();
            }
        }

        if (strUUID != null) {
            String str = prefs.getString(PCI_UUID, null);
            if (str == null || !str.equals(strUUID)) {
                editor.putString(PCI_UUID, strUUID).apply();
            }
        }

        String strFwV;
        strFwV = DMENativeInterface.getFwV();
        // A null firmware version skips this check; a missing stored value counts as changed.
        if ((strFwV != null) && !strFwV.equals(prefs.getString(PCI_SW_VER, null))) {
            Log.d(LOG_TAG, ">> sw_ver is changed");
            run(context,false);
            return true;
        }

        if (!checkDateTime(context, PCI_STATUS_INACTIVE_START))
            return false;

        return checkStart(context);
    }

    /**
     * Compares the saved target with now. Example: target 10,000 and now 9,400 re-arms the alarm
     * for 600 s and returns false; a target at or before now runs a session and returns true.
     * getTimeInMillis() is UTC-based, so setting the time zone does not change the result.
     */
    private static boolean checkStart(Context context) {
        Log.d(LOG_TAG, ">> checkStart() invoked");

        TimeZone t = java.util.TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        long nTargetSec;
        long nCurrSec;
        long nDiffSec;

        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
        nTargetSec = prefs.getLong(PCI_TARGET_TIME, 0);
        nCurrSec = (calendar.getTimeInMillis()/1000);
        nDiffSec = nTargetSec - nCurrSec;

        if (nDiffSec <= 0) {
            run(context,false);
            return true;
        }
        schedule(context, nDiffSec);
        return false;
    }

    /**
     * Entry point for the listeners. It refuses while a session is READY or START, or during
     * emergency-callback mode. Wi-Fi always runs. Mobile runs only when Wi-Fi is not required,
     * roaming is off in both the cached flag and a live check, and airplane mode is off. The
     * status is set to NONE before run(), because a PENDED status would make run() ignore the
     * call.
     */
    static synchronized boolean checkRun(Context ctx) {

        if (getStatus() == PCI_STATUS_READY || getStatus() == PCI_STATUS_START) {
            return false;
        }

        int nActiveNetwork = NetworkStat.getActiveNetwork(ctx);

        if(bEmergencyCallMode) {
            return false;
        }

        if(nActiveNetwork == ConnectivityManager.TYPE_WIFI) {
            setStatus(PCI_STATUS_NONE);
            return run(ctx, bUseWiFiNetwork);
        }
        else if ((nActiveNetwork == ConnectivityManager.TYPE_MOBILE) &&
                !bUseWiFiNetwork && !bRoamingMode && !NetworkStat.isRoaming() && !bAirplaneMode) {
            setStatus(PCI_STATUS_NONE);
            return run(ctx, bUseWiFiNetwork);
        }
        return false;
    }

    /**
     * True only when the app versionName starts with "QDMA-EXT", the build manufacturer matches a
     * fixed string and the model contains "for arm". In that case sessions may use mobile data. A
     * failed package lookup prints the trace and gives false.
     */
    private static boolean QDMA_EXT_ENABLED() {
        boolean bUse3GTargetCare = false;
        Context ctx = ApplicationManager.getContext();
        PackageManager pm = ctx.getPackageManager();
        if(pm != null) {
            try {
                PackageInfo appInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
                String strVer = appInfo.versionName;
                String man = android.os.Build.MANUFACTURER;
                String mod = android.os.Build.MODEL;

                if(strVer == null)  {
                    Log.e(LOG_TAG, "app name version is null");
                }
                else if(strVer.startsWith("QDMA-EXT")) {
                    if((man != null) && man.equals("QUALCOMM") &&
                            (mod != null) && mod.contains("for arm")) {
                        bUse3GTargetCare = true;
                    }
                }
            }
            catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return (bUse3GTargetCare) ? true : false;
    }

    /**
     * The parameter hides the static field. Ext mode forces it to false, and setUseWiFiNetwork()
     * stores the result. It refuses while running, pended or INACTIVE_RUN. Otherwise it removes
     * the clock listener, the alarm and the network listeners, marks READY and starts the service.
     * Returning true only means the service was asked to start.
     */
    public static synchronized boolean run(Context context, boolean bUseWiFiNetwork) {
        int nStatus = getStatus();

        if(QDMA_EXT_ENABLED())
        {
            // In QDMA EXT Mode, PeriodicCI finished in 3G network
            bUseWiFiNetwork = false;
        }

        Log.d(LOG_TAG, "PeriodicCI.run() invoked, status=" + nStatus + ", use wifi=" + bUseWiFiNetwork);

        Config.getTestConfig(context);

        if (nStatus == PCI_STATUS_READY || nStatus == PCI_STATUS_START) {
            Log.w(LOG_TAG, ">> Ignored, previous session is running");
            return false;
        }

        if (nStatus == PCI_STATUS_PENDED) {
            Log.w(LOG_TAG, ">> Ignored, previous session is pended");
            return false;
        }

        if (nStatus == PCI_STATUS_INACTIVE_RUN) {
            Log.w(LOG_TAG, ">> Ignored, unable to start session");
            return false;
        }

        // Teardown happens before READY is set, so no leftover alarm or listener can start a
        // second session.
        unregisterTimeChangeListener(ApplicationManager.getContext());
        stopAlarm();
        unRegisterConnectionChangeListener();
        setUseWiFiNetwork(bUseWiFiNetwork);
        setStatus(PCI_STATUS_READY);

        Log.d(LOG_TAG, "Starting Periodic CI session...");

        //service starter
        Intent i = new Intent(context, com.qualcomm.qti.qdma.app.ActiveCareService.class);
        i.setAction("com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION");
        context.startService(i);
        return true;
    }

    /**
     * Closes the request policy, checks the clock and reads CheckInFreq in seconds, using one week
     * when the value is null or 0. A non-numeric value makes parseLong throw
     * NumberFormatException. Jitter is added only above 86400 + 3600 = 90000 s and while the
     * preference is true. Example: 604800 with n = -3600 gives 601200.
     */
    public static boolean schedule(Context context) {
        RequestAcceptPolicy.close();
        if (!checkDateTime(context, PCI_STATUS_INACTIVE_SCHEDULE)) {
            return false;
        }

        setStatus(PCI_STATUS_NONE);

        final int MARGIN_INTERVAL_SECS = 60 * 60;

        String str = DMEFacade.mtreeGetNative("./Qdma/Reg/Cfg/CheckInFreq");
        long checkInFreq;
        if(str != null) {
            checkInFreq = Long.parseLong(str);
            if(checkInFreq == 0)
                checkInFreq = PCI_ALARM_DEFAULT_INTERVAL;
        }
        else {
            checkInFreq = PCI_ALARM_DEFAULT_INTERVAL;
        }
        if (checkInFreq > (PCI_ALARM_1DAYS_INTERVAL + MARGIN_INTERVAL_SECS)) {
            SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);
            Log.i(LOG_TAG,"add_random_time_in_checkinfreq=" + prefs.getBoolean(PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ, true));
            if (prefs.getBoolean(PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ, true)) {
                // adds random number between negative 1 day and plus 1 day
                int min = 0 - PCI_ALARM_1DAYS_INTERVAL, max = PCI_ALARM_1DAYS_INTERVAL;
                Random r = new Random();
                // nextInt(172801) gives 0 to 172800; adding min gives a value from -86400 to 86400
                // inclusive.
                int n = r.nextInt(max - min + 1) + min;
                checkInFreq = checkInFreq + n;
                Log.i(LOG_TAG,">> new CheckInFreq=" + checkInFreq + ", random number " + n);
            }
        }

        return schedule(context, checkInFreq);
    }

    /**
     * Forces Wi-Fi-only mode, except in ext mode. It saves now + nCheckInFreq as the target and
     * arms the registration alarm for the same number of seconds. After a reboot the alarm is
     * gone, but start() still finds the saved target.
     */
    private static boolean schedule(Context context, long nCheckInFreq) {
        // All-In-One session always starts in WiFi network.
        setUseWiFiNetwork(true);
        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PCI_PREFERENCE, Context.MODE_PRIVATE);

        long nCurrSec;
        long nTargetSec;
        java.util.TimeZone t = java.util.TimeZone.getDefault();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeZone(t);

        nCurrSec = (calendar.getTimeInMillis()/1000);
        nTargetSec = (nCurrSec + nCheckInFreq);

        Date date = new Date(nTargetSec * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        String strNewCheckInTime = formatter.format(date);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PCI_TARGET_TIME, nTargetSec);
        editor.putString(PCI_TARGETTIME_HUMAN, strNewCheckInTime);
        editor.apply();

        // Splits the seconds for the log line; 601200 becomes 6d 23h 00m 00s.
        long uptime = nCheckInFreq;
        long days = TimeUnit.SECONDS.toDays(uptime);
        uptime -= TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(uptime);
        uptime -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(uptime);
        uptime -= TimeUnit.MINUTES.toSeconds(minutes);
        long seconds = TimeUnit.SECONDS.toSeconds(uptime);

        Log.d(LOG_TAG,"All-In-One session will start in " + String.format(Locale.getDefault(), "%dd %02dh %02dm %02ds", days, hours, minutes, seconds) + "\n" + strNewCheckInTime);

        setAlarm(context, context.getPackageName() + ".PERIODIC_CI_REGISTRATION", nCheckInFreq);
        return true;
    }

    /**
     * Returns everything to idle: clock listener, alarm, network listeners, status and Wi-Fi
     * policy. The saved target time is kept.
     */
    public static void finish(Context ctx) {
        unregisterTimeChangeListener(ApplicationManager.getContext());
        stopAlarm();
        unRegisterConnectionChangeListener();
        setStatus(PCI_STATUS_NONE);
        setUseWiFiNetwork(true);
    }

    public static int getStatus() {
        return nStatus;
    }

    public static void setStatus(int status) {
        Log.v(LOG_TAG, "setStatus=" + status);
        nStatus = status;
    }

    public static boolean isAllInOneSession() {
        return bIsAllInOneSession;
    }

    public static void setAllInOneSession(boolean bValue) {
        bIsAllInOneSession = bValue;
    }

    public static boolean isReplacedCheckInFreqNode() {
        return bReplacedCheckInFreqNode;
    }

    public static void setReplacedCheckInFreqNode(boolean bResult) {
        bReplacedCheckInFreqNode = bResult;
    }


    /**
     * Refreshes the three cached flags from their live sources before deciding. A false result
     * starts the network wait, which sets PENDED and arms the wait alarm.
     */
    public static boolean checkNetwork(Context ctx) {    // return: whenever or not DME session is available to run right now, depending on current network condition
        boolean bResult = false;

        int nActiveNetwork = NetworkStat.getActiveNetwork(ctx);

        bEmergencyCallMode = EmergencyCallModeListener.state;
        bRoamingMode = NetworkStat.isRoaming();
        bAirplaneMode = NetworkStat.isAirplaneMode(ctx);

        if(bEmergencyCallMode) {
            bResult = false;
        }
        else if(nActiveNetwork == ConnectivityManager.TYPE_WIFI) {
            bResult = true;
        }
        else if ((nActiveNetwork == ConnectivityManager.TYPE_MOBILE) &&
                !bUseWiFiNetwork && !bRoamingMode && !bAirplaneMode) {
            bResult = true;
        }

        if (!bResult)
            startConnectionChangeListener(ApplicationManager.getContext());
        return bResult;
    }

    static void setUseWiFiNetwork(boolean bUseWiFiNetwork) {
        // Ext mode always stores false, whatever the argument.
        PeriodicCI.bUseWiFiNetwork = (QDMA_EXT_ENABLED() == true) ? false : bUseWiFiNetwork;
        return;
    }
}
