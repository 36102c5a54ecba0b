/*
 * Acts as the process-wide hub of a device management client. At start-up it initialises logging,
 * the native engine, collectors and services, then restores the active session and the session
 * queue from PersistentStore. Engine threads report progress through updateActiveSession, which
 * validates the action and state, saves a clone and dispatches to per-action handlers that drive
 * notifications, screens and broadcasts. Several handlers block their calling thread: during a
 * phone call, on the confirm-download SynchronousQueue, or on the update-screen Condition that the
 * ListenForUpdateScreenEvents receiver signals from the main thread. When a session ends,
 * actionSessionFinished clears its saved state, settles file-delivery jobs and starts the next
 * queued session through ActiveCareService.
 */
package com.qualcomm.qti.qdma.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.innodme.util.WAPPushParser;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.collector.QDMALMTPTestCollector;
import com.qualcomm.qti.qdma.collector.QDMAQSHCollector;
import com.qualcomm.qti.qdma.defer.ACDeferException;
import com.qualcomm.qti.qdma.defer.DeferConstants;
import com.qualcomm.qti.qdma.defer.Deferrer;
import com.qualcomm.qti.qdma.defer.IDeferPolicy;
import com.qualcomm.qti.qdma.defer.PersistentDeferPolicy60;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.download.DownloadManager;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.QDMAJobEventHandler;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.system.EventsManager;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.transfer.QDMATransferContants;
import com.qualcomm.qti.qdma.transfer.QDMATransferService;
import com.qualcomm.qti.qdma.ui.BackgroundActivity;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;
import com.qualcomm.qti.qdma.ui.CustomizedNotification;
import com.qualcomm.qti.qdma.ui.DownloadProgressInfo;
import com.qualcomm.qti.qdma.ui.MainScreen;
import com.qualcomm.qti.qdma.ui.NotifyingDownloadProgressBarService;
import com.qualcomm.qti.qdma.ui.UnLockerActivity;
import com.qualcomm.qti.qdma.ui.UpdateScreen;
import com.qualcomm.qti.qdma.update.EmergencyCallModeListener;
import com.qualcomm.qti.qdma.update.PersistableUpdateInfo;
import com.qualcomm.qti.qdma.update.PhoneChargerListener;
import com.qualcomm.qti.qdma.update.UpdateManager;
import com.qualcomm.qti.qdma.update.UpdateScreenLauncher;
import com.qualcomm.qti.qdma.uploader.UploaderService;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.ForegroundScreen;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.OptInOutObserver;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;
import com.qualcomm.qti.qdma.util.ScreenOn;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Application class. It manages the application's sessions and events and
 * provides the application context to all other classes.
 *
 */
public class ApplicationManager extends Application {

    /**
     * The LOG_TAG for the ApplicationManager class.
     */
    private static final String LOG_TAG = "ApplicationManager";

    /**
     * UNKNOWN CONSTANT.
     */
    private static final short UNKNOWN  = -1;

    /**
     * IPC CONSTANTS FOR AFTER DEVICE BOOT.
     */
    public static final short ON_BOOT_ACTION = 501;
    /**
     * Key under which the pending session queue is stored in PersistentStore. It is the hash of a
     * fixed string, so changing that string would leave any queue saved under the old key unread
     * after an upgrade.
     */
    public static final long serialVersionUIDForSessionsQueue =
        "*$0com.qualcomm.qti.qdma.app.ApplicationManager0$*".hashCode();

    /**
     * PersistentStore key for the single SessionInfo kept for DM session recovery.
     * persistSessionInfoForDMSessionRecovery writes it and isItDMSessionRecovery reads it back. It
     * is derived the same way as the queue key.
     */
    public static final long serialVersionUIDForSessionInfoForDMSessionRecovery =
        "*$0com.qualcomm.qti.qdma.app.SessionInfoForDMSessionRecovery0$*".hashCode();
    /**
     * Static flag read by phoneCallCheck and the phone state listener. While it is set, every
     * handler that calls phoneCallCheck waits until the call state turns idle before showing any
     * screen or notification.
     */
    private static boolean fPhoneCall = false;

    /**
     * Once time DME initialization flag
     */
    private volatile boolean fDMEInitialized = false;

    /**
     * Reference to the SessionInfo object which gives information about
     * the current active session.
     */
    private static ActiveSessionInfo activeSessionInfo = null;

    /**
     * Sessions queue.
     */
    private Vector<SessionInfo> sessionsQueue = null;

    /**
     * Reference to the current activity.
     */
    private volatile Activity currentActivity = null;

    /**
     * ApplicationManager Handler.
     */
    private static Handler appHandler = null;

    /**
     * The ApplicationMagager context.
     */
    private static Context mApplicationContext = null;

    /**
     * Guards mUpdateScreenEventValue and mUpdateScreenEvent between the engine thread blocked in
     * actionUpdate and the update-screen receiver on the main thread. onTerminate sets it to null,
     * and both unlock paths check for null before unlocking.
     */
    private ReentrantLock mUpdateScreenLock = null;
    /**
     * Created by actionUpdate just before it waits. While it is null, the receiver treats an
     * answer as having no waiter and returns, and isDMEWaitingForUpdateConfirmation reports false.
     */
    private Condition mUpdateScreenEvent = null;
    /**
     * Last answer from the update screen as the receiver handles it: -1 none yet, 0 deferred, 1
     * accepted (session set to started), 2 or 3 rejected or cancelled. stateChangeActionForFOTA
     * resets it to -1 after reading it.
     */
    private int mUpdateScreenEventValue = -1;
    private ListenForUpdateScreenEvents listener = null;
    /**
     * Notification posted when an error or result must be shown while no suitable screen is up.
     * setCurrentActivity stops it when BackgroundActivity or MainScreen comes to the front.
     */
    private ErrorNotification errorNotification = null;
    /**
     * Countdown notification that asks the user to install. It is stopped when UpdateScreen
     * becomes current, when the update is accepted in actionUpdate, or when its timer ends.
     */
    private InstallUpdateUserConfirmNotification installUpdateUserConfirmNotification = null;
    /**
     * Wake hold that accuireScreen takes around each notification create or update and
     * releaseScreen drops right after. It is one shared field, so each acquire replaces the
     * previous holder.
     */
    private ScreenOn mScreenOn = null;
    /**
     * Last PkgInfo built or loaded. The result handlers replace it with a fresh status record
     * before storing it under PkgInfo.serialVersionUID, and getPackageInfo reloads it from the
     * store.
     */
    private PkgInfo mPkgInfo = null;
    /**
     * Lock and condition for one phoneCallCheck wait. Both are created fresh for each wait and
     * nulled in its finally block; the phone state listener locks and signals them.
     */
    private ReentrantLock mPhoneCall = null;
    // Built with the application, on the main thread: a listener needs a Looper for its callbacks,
    // which the engine threads that call phoneCallCheck have not.
    private final AppMgrPhoneStateListener appMgrPhoneStateListener = new AppMgrPhoneStateListener();
    private Condition mPhoneCallEvent = null;
    private ReentrantLock mPermCheck = null;
    private Condition mPermCheckEvent = null;

    /**
     * Cleared by actionSessionFinished together with the active session, so a DSU trigger does not
     * carry over into the next session.
     */
    private boolean mDSUTrigger = false;
    private boolean mDSUDownloadType = false;

    private static int nUserResponseValue = 0;
    /**
     * One fair permit shared by acquireUIFlowSemaphore and releaseUIFlowSemaphore. actionDownload
     * takes it before removing MainScreen for the confirm-download flow, so a second taker blocks
     * until someone releases it.
     */
    private static Semaphore semaphore = new Semaphore(1,true);
    /**
     * Whether the device boot has already been processed.
     */
    private AtomicBoolean fBootProcessed = new AtomicBoolean(false);

    private volatile boolean fRestartFOTA = true;
    /**
     * Transfer parameters set by startQDMATransferContants. When they exist and are flagged,
     * addSession sends new sessions to the queue and actionSessionFinished runs the transfer
     * instead of finishing normally.
     */
    private static QDMATransferContants mQDMATransferContants = null;
    private volatile boolean fBootUpJobReq = false;
    /**
     * Marks a first-boot delivery session. actionSessionFinished reads it for periodic check-in
     * and delivery-status sessions and clears it once their job follow-up is done.
     */
    private volatile boolean fbFirstBootDLSess = false;
    /**
     * Type of the most recent finished session other than a delivery-status report; see
     * setLastSessionType.
     */
    private static int lastSessionType = 0;
    private boolean isFeeNoticeDisplayed = false;
    private boolean isQDMAUiNoticeDisplayed = false;
    private QDMAQSHCollector qshcollector = null;
    private QDMALMTPTestCollector lTestCollector = null;
    private OptInOutObserver mOptInOutObserver;

    /**
     * Broadcast action that carries the Action and State extras to screens after check-for-update,
     * download and update-finished transitions.
     */
    public static final String CHECK_FOR_UPDATE_RESULT_EVENT = "com.qualcomm.qti.qdma.CHECK_FOR_UPDATE_RESULT_EVENT";
    public static final String INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING = "com.qualcomm.qti.qdma.INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING";
    public static final short AFTER_PHONE_CALL_INTTERUPT = 502;

    private UpdateManager mUpdateMgr;
    private DownloadManager mDownloadMgr;
    private Deferrer mDeferrer;
    /**
     * The Timer for check for Application manager tasks before Application is terminated.
     */
    private static Timer mTerminateApplicationTimer = null;

    /**
     * Receiver handed to ConfirmDownloadScreen inside the intent. ConfirmDownloadHandler.run sets
     * it and ConfirmDownloadHandler.stop clears it.
     */
    private ResultReceiver mConfirmDownloadResult = null;

    /**
     * QDMATransferService Component name
     */
    private static ComponentName mQDMATrnsfSevice = null;

    /**
     * Whether the READ_PHONE_STATE permission is granted.
     */
    private boolean fPermissionGranted = false;

    /**
     * Labels used only in logs, indexed by the raw action number. The state tables below are
     * indexed by state number the same way. validateUpdatedSession's bounds (actions 1 to 4,
     * states up to 5, 7 and 9) match the last index of each table.
     */
    private static final String ACTIVE_SESSION_ACTION[] = {
        "",
        "ACTION_CHECK_FOR_UPDATE",
        "ACTION_DWNLD",
        "ACTION_UPDATE",
        "ACTION_UPDATE_FINISHED",
    };

    private static final String ACTION_CHECK_FOR_UPDATE_STATES[] = {
        "STATE_RUNNABLE",
        "ACTION_CHECK_FOR_UPDATE_STATE_CHECKING",
        "ACTION_CHECK_FOR_UPDATE_STATE_ERROR",
        "ACTION_CHECK_FOR_UPDATE_STATE_USER_CANCELLED",
        "ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE",
        "ACTION_CHECK_FOR_UPDATE_STATE_AVAILABLE",
    };

    private static final String ACTION_DWNLD_STATES[] = {
        "STATE_RUNNABLE",
        "ACTION_DWNLD_STATE_STATRTED",
        "ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED",
        "ACTION_DWNLD_STATE_PRGRS",
        "ACTION_DWNLD_STATE_PAUSED",
        "ACTION_DWNLD_STATE_ERROR",
        "ACTION_DWNLD_STATE_CANCELLED",
        "ACTION_DWNLD_STATE_DONE",
    };

    private static final String ACTION_UPDATE_STATES[] = {
        "STATE_RUNNABLE",
        "ACTION_UPDATE_STATE_PKG_VERIFY_FAILED",
        "ACTION_UPDATE_STATE_PKG_VERIFY_SUCCESS",
        "ACTION_UPDATE_STATE_WAITING_FOR_CNFRM",
        "ACTION_UPDATE_STATE_DEFFERED",
        "ACTION_UPDATE_STATE_CANCELLED",
        "ACTION_UPDATE_STATE_STARTED",
        "ACTION_UPDATE_STATE_FAILED",
        "ACTION_UPDATE_STATE_SUCCESS",
        "ACTION_UPDATE_STATE_FINISHED",
    };

    private void dontReportUpdateResultDuringRoaming() {
        try {
            if (NetworkStat.isRoaming() && !NetworkStat.isWifiNetworkAvail(mApplicationContext)) {

                ActiveSessionInfo activeSessionInfoLocal = (ActiveSessionInfo)PersistentStore.get(
                    ActiveSessionInfo.serialVersionUID);

                if (activeSessionInfoLocal != null) {
                    if (activeSessionInfoLocal.getAction() == ActiveSessionInfo.ACTION_UPDATE &&
                        activeSessionInfoLocal.getState() == ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED) {
                        Log.w(LOG_TAG, "dontReportUpdateResultDuringRoaming.");

                        System.runFinalization();
                        System.exit(0);
                    }
                }
            }
        } catch (ApplicationException appException) {
        }
    }


    /**
     * Launch Qualcomm file delivery service.
     */
    public void launchNativeFileService() {
        // Asks the native side to start the file delivery service. The result is only logged; a
        // false result does not stop the caller.
        boolean result = DMEFacade.startQdmaFileServiceNative();
        Log.d(LOG_TAG, "startQdmaFileService result " + result);
    }

    /**
     * Application object will get created when application is coming foreground.
     * All the initial level management will be done in this method.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Reflection lets the app run where the vendor detection class is absent. A missing class
        // or a failed call is only printed and start-up continues. A result other than 1 returns
        // before mApplicationContext, the handler and the engine are set up, so getContext stays
        // null.
        try {
             Class<?> mVndFwkDetect = Class.forName("com.qualcomm.qti.VndFwkDetect");
             Method misRunningWithVendorEnhancedFramework =
                  mVndFwkDetect.getMethod("isRunningWithVendorEnhancedFramework",
                       new Class[] { } );
             Object mVndFwkDetectObj = mVndFwkDetect.newInstance();
             Object fwkModObj = misRunningWithVendorEnhancedFramework.invoke(mVndFwkDetectObj,
                                  new Object[] { });
             if (((Integer)fwkModObj).intValue() == 1) {
                 // This device is running with Vendor Enhanced Framework.
                 // Do nothing...
             } else {
                 // This device is not running with Vendor Enhanced Framework.
                 // Application will terminate from preference without doing
                 // any customized processing...
                 return;
             }
          } catch (Exception e) {
            e.printStackTrace();
         }

        // Stored in a static so that getContext, getInstance and the static helpers can reach the
        // application from any thread or class.
        mApplicationContext = this.getApplicationContext();
        int optionflag = 3;

        String strReadLogFlag = getContext().getString(R.string.STR_TURN_ON_DEBUGGING_LOG);
        if (strReadLogFlag != null) {
            if (strReadLogFlag.equals("true")) {
                optionflag = 4;
            }
        }
        // Raise the log level when debugging logs are turned on in the configuration.
        Log.initLog(mApplicationContext, optionflag);

        // Created before the receiver is registered, because the receiver's onReceive locks it.
        mUpdateScreenLock = new ReentrantLock();

        // Bound to the main thread's Looper, because Application.onCreate runs there. Engine
        // threads post notifications and the confirm-download screen through it so that they run
        // on the UI thread.
        appHandler = new Handler();

        // Register a Broadcast receiver for update screen responses.
        listener = new ListenForUpdateScreenEvents();
        // Not exported, so broadcasts from other apps do not reach this receiver;
        // manageVerifyError's broadcast from this app does.
        registerReceiver(listener,  new IntentFilter("com.qualcomm.qti.qdma.UPDATE_SCREEN_EVENT"),
            Context.RECEIVER_NOT_EXPORTED);

        mOptInOutObserver = new OptInOutObserver(mApplicationContext);
        mOptInOutObserver.onRegisterDBObserver();

        // Caches whether READ_PHONE_STATE is granted in fPermissionGranted before the engine
        // starts.
        checkPermissions();
        Log.i(LOG_TAG, "\n\n\n********** QDMA Application Started ***********");

       // Initialize dme
        fDMEInitialized = DMENativeInterface.initDME(mApplicationContext);
        Log.i(LOG_TAG, "DME initialization: " + fDMEInitialized);

        // If activation state is restricted, forcefully clean all historic data.
        OperationMode opMode = new OperationMode();
        // In the restricted state, the stats daemon is forced off, all stored transfer metadata is
        // deleted, and only the essential stats are turned back on. In any other state, the full
        // stats are enabled.
        if (opMode.isRestrictedState(mApplicationContext)) {
            Collector.forceDisableQdmaStatsD(mApplicationContext);
            QDMATransferCleanUp.cleanAllMeta();
            Collector.enableEssentialQdmaStatsD(mApplicationContext);
        } else {
            Collector.enableQdmaStatsD(mApplicationContext);
        }

        // Run operation mode API which will determine active state and set it.
        opMode.runOperationMode(mApplicationContext);

        // Starting uploader service
        Intent intent_uploader_service = new Intent(mApplicationContext, UploaderService.class);
        // The uploader and job services start on every launch that passes the framework check.
        mApplicationContext.startService(intent_uploader_service);

        // Starting job service
        Intent intent_job_service = new Intent(mApplicationContext, QDMAJobService.class);
        mApplicationContext.startService(intent_job_service);

        // The three managers must exist before anything calls defer, setStartTime or the other
        // deferrer wrappers, which use them without null checks.
        mDeferrer = new Deferrer(mApplicationContext);
        mUpdateMgr = new UpdateManager(mApplicationContext);
        mDownloadMgr = new DownloadManager();

        // Restores the active session and the queue saved by an earlier process, so an interrupted
        // session can resume as a recovery session.
        retrieveApplicationData();

        // Register for system events.
        EventsManager.registerEvent(300);
        EventsManager.registerEvent(200);
        // These listener registrations, the collectors below and the DB observer above are undone
        // by onTerminate.
        EmergencyCallModeListener.registerEvent(mApplicationContext);
        PhoneChargerListener.registerEvent(mApplicationContext);
        // Initializing and listening for qdmastatsd
        qshcollector = QDMAQSHCollector.getsInstance();
        qshcollector.init(mApplicationContext);
        lTestCollector = QDMALMTPTestCollector.getsInstance();
        // The test collector may be absent, so it only listens for commands when getsInstance
        // returns one.
        if (null != lTestCollector) {
            lTestCollector.listenForCommand(mApplicationContext);
        }
        // Each new process starts with the notice marked as not yet shown.
        setQDMAUINoticeDisplayed(false);
    }

    public boolean checkPermissions() {
        // Re-reads the grant on each call, which overwrites any value stored by
        // setPermissionGranted.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED)
        {
           fPermissionGranted = true;
        } else {
           fPermissionGranted = false;
        }
        Log.v(LOG_TAG, "checkPermissions " + fPermissionGranted);
        return fPermissionGranted;
    }

    /**
     * Overrides the cached grant until the next checkPermissions call re-reads it.
     */
    public void setPermissionGranted(boolean afPermissionGranted) {
        Log.v(LOG_TAG,"setPermissionGranted called with parameter : " + afPermissionGranted);
        fPermissionGranted = afPermissionGranted;
    }

    /**
     * The setBootProcess method sets the boolean fBootProcessed with paramater passed.
     * @param afBootProcessed - A boolean value to be set.
     */
    public void setBootProcessed(boolean  afBootProcessed) {
        Log.v(LOG_TAG,"setBootProcessed called with parameter : " + afBootProcessed);
        fBootProcessed.set(afBootProcessed);
    }

    /**
     * This method is used to find out if the device boot was processed.
     * @return - A boolean is returned. The value is true if
     * device boot was processed. Otherwise false is returned.
     */
    public boolean getBootProcessed() {
        return fBootProcessed.get();
    }

    /**
     * Method will retrieve and process the serialized object stored persistently. This will be done
     * based on serialVersionUID value of object.
     */
    private void retrieveApplicationData() {
        Log.i(LOG_TAG, "********** On Start of application retrieveApplicationData from Persistent Store ***********");

        try {
            // Reads the session saved by updateActiveSession or updateDMSessionInfo. The result is
            // null when the last session finished or was aborted, because those paths remove the
            // entry.
            activeSessionInfo = (ActiveSessionInfo) PersistentStore.get(ActiveSessionInfo.serialVersionUID);

            // After an app upgrade, an update session saved in any state other than STARTED is
            // moved to STARTED and stored back, so the new build resumes it as an update in
            // progress. A state other than DEFFERED is first logged as unexpected.
            if (DMENativeInterface.getAppVersionchanged() &&
                activeSessionInfo != null) {
                if (activeSessionInfo.getAction() == ActiveSessionInfo.ACTION_UPDATE) {
                    int nActiveSessionState = activeSessionInfo.getState();
                    if (nActiveSessionState != ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED) {

                        Log.i(LOG_TAG, "ACTION_UPDATE state table changed from previous version");
                        if (nActiveSessionState != ActiveSessionInfo.ACTION_UPDATE_STATE_DEFFERED) {
                            Log.w(LOG_TAG, "Unexpected 6.2 ACTION_UPDATE state " + nActiveSessionState);
                        }

                        Log.i(LOG_TAG, "Setting ACTION_UPDATE state to ACTION_UPDATE_STATE_STARTED");
                        activeSessionInfo.setState(ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED);
                        PersistentStore.replace(ActiveSessionInfo.serialVersionUID, activeSessionInfo);
                    }
                }
            }

            if (activeSessionInfo != null) {

                Log.v(LOG_TAG, "Application retrieved activeSessionInfo from Persistent Store, Set session for recovery.");
                // A restored session keeps its type only when isItDMSessionRecovery sees an
                // interrupted DM session. Otherwise it is retyped as a recovery session, which
                // addSession and actionDownload treat specially.
                if (isItDMSessionRecovery() == false) {
                    activeSessionInfo.setSessionType(DMEConstants.IPTH_SESSION_TYPE_RECOVERY);
                }

                activeSessionInfo.activeSessionDescription();

            } else {

                // With no saved session, this call can rebuild one from the stored recovery
                // record, setting activeSessionInfo as a side effect; the boolean result is not
                // needed here.
                isItDMSessionRecovery();
            }

            // The queue survives process restarts. A null result leaves sessionsQueue null, which
            // getQueuedSessionsCount reports as 0 and addSession or restartFOTA replace with a new
            // Vector.
            sessionsQueue = (Vector<SessionInfo>)PersistentStore.get(serialVersionUIDForSessionsQueue);
            if (sessionsQueue != null) {
                Log.i(LOG_TAG, "Application retrieved sessionsQueue from Persistent Store, Session queue size is " + sessionsQueue.size());

            } else {
                Log.i(LOG_TAG, "Application retrieved sessionsQueue from Persistent Store, Session queue is null");

            }
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * Returns null both when nothing is stored and when the store read fails.
     */
    public PersistentDeferPolicy60 getPersistentDeferPolicy60() {
        PersistentDeferPolicy60 thePersistentDeferPolicy60 = null;

        try {
            thePersistentDeferPolicy60 = (PersistentDeferPolicy60) PersistentStore.get(PersistentDeferPolicy60.serialVersionUID);
        } catch (ApplicationException appException) {
            thePersistentDeferPolicy60 = null;
            Log.v(LOG_TAG, appException.toString());
        }

        return thePersistentDeferPolicy60;
    }

    public void setPersistentDeferPolicy60(PersistentDeferPolicy60 aObj) {
        try {
            PersistentStore.add(PersistentDeferPolicy60.serialVersionUID, aObj);
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * The argument is ignored; the entry is removed by its key alone.
     */
    public void removePersistentDeferPolicy60(PersistentDeferPolicy60 aObj) {
        try {
            PersistentStore.remove(PersistentDeferPolicy60.serialVersionUID);
            Log.v(LOG_TAG, "removePersistentDeferPolicy60 invoked");
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * Passes the severity-derived update type to the deferrer before deferring, so the deferral
     * policy sees mandatory versus optional. A defer failure is only printed.
     */
    public void defer() {
        try {
            int updateType = getUpdateType();

            mDeferrer.setUpdateType(updateType);
            mDeferrer.defer();
        } catch (ACDeferException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the active session's package severity to a defer update type: mandatory to mandatory,
     * optional to optional, and any other severity to UNKNOWN. With no active session it answers
     * optional, so a caller without a session never gets the mandatory path.
     */
    public int getUpdateType() {
        if (activeSessionInfo == null) {
            Log.v(LOG_TAG, "getUpdateType: activeSessionInfo is NULL so cant retrieve UpdateType");
            return DeferConstants.UPDATE_TYPE_OPTIONAL;
        }

        int updateType = DeferConstants.UPDATE_TYPE_UNKNOWN;
        int pkgSev = activeSessionInfo.getPkgSeverity();

        switch (pkgSev) {
        case ActiveSessionInfo.PKG_SEVERITY_MANDATORY:
            updateType = DeferConstants.UPDATE_TYPE_MANDATORY;
            Log.v(LOG_TAG, "getUpdateType: ActiveSessionInfo.PKG_SEVERITY_MANDATORY");
            break;

        case ActiveSessionInfo.PKG_SEVERITY_OPTIONAL:
            updateType = DeferConstants.UPDATE_TYPE_OPTIONAL;
            Log.v(LOG_TAG, "getUpdateType: ActiveSessionInfo.PKG_SEVERITY_OPTIONAL");
            break;

        default:
            Log.v(LOG_TAG, "getUpdateType: ActiveSessionInfo.PKG_SEVERITY_UNKNOWN");
            break;
        }

        return updateType;
    }

    public void setStartTime(long startTime) {
        mDeferrer.setStartTime(startTime);
    }

    public long getStartTime() {
        return mDeferrer.getStartTime();
    }

    public long computeStartTimeIfZero() {
        return mDeferrer.getStartTime();
    }

    public void setUpdateType(int aUpdateType) {
        mDeferrer.setUpdateType(aUpdateType);
    }

    public boolean shouldDisableRemindMeLater() {
        return mDeferrer.shouldDisableRemindMeLater();
    }
    /**
     * This method will be called by the Android system just before the application object is closed
     * or finally terminated.
     *
     */
    @Override
    public void onTerminate(){
        super.onTerminate();
        Log.v(LOG_TAG, "********** FOTA Application Terminated ***********");
        // Close the log
        Log.close();
        // unregisterReceiver throws if the receiver was never registered, for example when
        // onCreate returned early, so the error is only printed and shutdown continues.
        try {
            unregisterReceiver(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOptInOutObserver.onUnRegisterDBObserver();
        // Once the lock is null, the unlock paths in actionUpdate and the receiver skip it.
        mUpdateScreenLock = null;

        mUpdateMgr.release();
        mDeferrer.release();
        terminateQDMATransfService();
        EventsManager.unregisterEvent(300);
        EventsManager.unregisterEvent(200);
        EmergencyCallModeListener.unregisterEvent(getContext());
        PhoneChargerListener.unregisterEvent(getContext());
        if (null != qshcollector) {
            qshcollector.finish(mApplicationContext);
        }
        if (null != lTestCollector) {
            lTestCollector.stopListenForCommand();
        }

    }

    /**
     * Method which will be called by the Android system if application is running and system does not have enough memory for running other applications.
     *
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(LOG_TAG, "********** FOTA APPLICATION RECEIVED LOW MEMORY MSG FROM SYSTEM ***********");
    }

    /**
     * Getter method for giving the application context.
     */
    public static Context getContext() {
        // Null until onCreate has passed the framework check.
        return mApplicationContext;
    }

    /**
     * Getter method for giving the static instance for the application.
     */
    public static ApplicationManager getInstance() {
        // An app's application context is its Application object, so the cast yields this
        // instance. This needs onCreate to have set mApplicationContext.
        return (ApplicationManager)mApplicationContext.getApplicationContext();
    }

    public boolean getDSUTrigger() {
        return mDSUTrigger;
    }

    public void setDSUTrigger(boolean dsuTrigger) {
        mDSUTrigger = dsuTrigger;
    }

    public boolean getDSUDownloadType() {
        return mDSUDownloadType;
    }

    public void setDSUDownloadType(boolean dsuDownloadType) {
        mDSUDownloadType = dsuDownloadType;
    }

    /**
     * Main-thread handler created in onCreate; it is null before that.
     */
    public static Handler getHandler() {
        return appHandler;
    }

    /**
     * Records the DM session state for the active session and saves it. Only 1 through 6 are
     * accepted. A value of 6 stores 1 instead and, when the update action has reached FINISHED,
     * resets action and state to -1. Example: 6 after a finished update leaves DM state 1, action
     * -1 and state -1, which updateActiveSession later reads as 0.
     */
    public void updateDMSessionInfo(int dmSessionState) {

        Log.v(LOG_TAG, "DM session info update requets with STATE : " + dmSessionState);

        if (dmSessionState < 1 ||
            dmSessionState > 6) {
            Log.w(LOG_TAG, "Invalid state change for DM session.");
            return;
        }

        if (dmSessionState == 6) {

            activeSessionInfo.setDMSessionState(1);

            if (activeSessionInfo.getAction() == ActiveSessionInfo.ACTION_UPDATE &&
                activeSessionInfo.getState() == ActiveSessionInfo.ACTION_UPDATE_STATE_FINISHED) {
                Log.i(LOG_TAG, "Reset activesession states.");
                activeSessionInfo.setAction(-1);
                activeSessionInfo.setState(-1);
            }

        } else {
            activeSessionInfo.setDMSessionState(dmSessionState);
        }

        try {
            // Adds the entry the first time and replaces it afterwards. The same add-or-replace
            // pattern saves the queue and the recovery record.
            if (PersistentStore.get(ActiveSessionInfo.serialVersionUID) == null) {
                PersistentStore.add(ActiveSessionInfo.serialVersionUID, activeSessionInfo);
                Log.v(LOG_TAG, "updateDMSessionInfo, adds activesession to store.");
            } else {
                PersistentStore.replace(ActiveSessionInfo.serialVersionUID, activeSessionInfo);
                Log.v(LOG_TAG, "updateDMSessionInfo, replace activesession in store.");
            }
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * Sets the current activity based on which other events have performed.
     */
    public void setCurrentActivity(Activity argCurrentActivity) {
        // Besides recording the front activity, this tidies up the UI the new activity replaces.
        // BackgroundActivity stops a pending error notification or, if there is none, removes
        // MainScreen. UpdateScreen stops the install countdown. ConfirmDownloadScreen removes
        // MainScreen. MainScreen stops the error notification.
        Log.i(LOG_TAG, "setCurrentActivity invoked.");

        if (argCurrentActivity instanceof BackgroundActivity) {

                if (errorNotification != null) {
                    Log.i(LOG_TAG, "BackgroundActivity - stop error notification.");
                    errorNotification.stop();
                    errorNotification = null;
                } else {

                    if (currentActivity != null) {

                        if (currentActivity instanceof MainScreen) {
                            MainScreen mainScreen =  (MainScreen) currentActivity;
                            Log.i(LOG_TAG, "Application manager removes main screen.");
                            mainScreen.remove();
                        }
                    }
                }
        } else if (argCurrentActivity instanceof UpdateScreen) {
            if (installUpdateUserConfirmNotification != null) {
                installUpdateUserConfirmNotification.stop();
                installUpdateUserConfirmNotification = null;
            }
        } else if (argCurrentActivity instanceof ConfirmDownloadScreen) {
            if (currentActivity != null) {

                if (currentActivity instanceof MainScreen) {
                    MainScreen mainScreen = (MainScreen) currentActivity;
                    Log.v(LOG_TAG, "Application manager removes main screen.");
                    mainScreen.remove();
                }
            }
        } else {

            if (argCurrentActivity instanceof MainScreen) {
                if (errorNotification != null) {
                    Log.v(LOG_TAG, "MainScreen - stop error notification.");
                    errorNotification.stop();
                    errorNotification = null;
                }
            }
        }

        // A null argument means the front activity went away. If that activity was
        // BackgroundActivity and an update-result alert ID is stored, the stored ID is removed.
        if ((argCurrentActivity == null) &&
            (currentActivity != null)) {

            if (currentActivity instanceof BackgroundActivity) {
                Log.v(LOG_TAG, "already background activity in front.");

                if (-1 != BackgroundActivity.getUserResponseUpdateAlertID()) {
                    Log.v(LOG_TAG, "Removing BackgroundActivity forcefully for Update result alert.");
                    BackgroundActivity.removeUserResponseUpdateAlertID();
                }
            }

        }

        currentActivity = argCurrentActivity;
    }

    /**
     * returns the current activity.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Adds a session. The session becomes the active session if nothing else is running,
     * otherwise it is added to the persistent session queue.
     */
    public void addSession(SessionInfo sessionInfo) throws ApplicationException {
        // Decides where a new session goes. With no active session, an empty queue, a job run
        // state below 9 and no pending transfer, the session becomes active at once. With no
        // active session but a non-empty queue, the queue is dropped from memory and from the
        // store and the job run state is reset before the session starts. Otherwise the session is
        // appended and the queue is saved. Delivery-status sessions start at once in both of the
        // later cases.
        Log.v(LOG_TAG, "********** addSession called ***********");

        if (sessionInfo == null) {
            throw new ApplicationException("Invalid parameter for addSession.", 201);
        }

        // If there is no active DMSession  & there is DM session recovery in progress, remove it.
        if (DMENativeInterface.numberOfSessions() == 0 &&
            activeSessionInfo != null &&
            sessionInfo.getSessionType() != DMEConstants.IPTH_SESSION_TYPE_RECOVERY &&
            activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_RECOVERY) {

            // A leftover recovery session with no engine session behind it is finished first. That
            // call can start the next queued session through ActiveCareService before this one is
            // placed.
            Log.v(LOG_TAG, "DM active recovery session need to be removed : ");
            ApplicationManager appMgr = (ApplicationManager)mApplicationContext.getApplicationContext();
            appMgr.actionSessionFinished();

        }

        // If an active session in recovery mode is going on, sessionInfo will be ignored.
        if (sessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_RECOVERY &&
            activeSessionInfo != null) {
            // A recovery request never displaces a current session. It is dropped, and only the
            // current session is logged.
            Log.v(LOG_TAG, "sessionInfo.getsessionType() == SessionInfo.IPTH_SESSION_TYPE_RECOVERY && this.activeSessionInfo != null");
            activeSessionInfo.activeSessionDescription();
            return;
        }

        if (sessionsQueue == null) {
            Log.v(LOG_TAG, "sessionsQueue == null");
            sessionsQueue = new Vector<SessionInfo>();
        }

        // For a session to start directly, the job run state of client "200" must be below 9 and
        // no transfer may be pending. Otherwise the session waits in the queue.
        QDMAJobManager jobManager = new QDMAJobManager();
        if ((sessionsQueue.isEmpty() && activeSessionInfo == null) &&
             (jobManager.getQDMAJobRunState("200") < 9) &&
             (getCheckRunningQDMATransfer() == false)) {
            Log.v(LOG_TAG, "(sessionsQueue.isEmpty() && this.activeSessionInfo == null) &&" +
                "(xtar is not run state)");
            initialActiveSession(sessionInfo);
        } else if ((activeSessionInfo == null) &&
                   (jobManager.getQDMAJobRunState("200") < 9) &&
                   (getCheckRunningQDMATransfer() == false)) {
            // No active session and job is not running, start session directly.
            if (sessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS) {
                Log.v(LOG_TAG, "if sessionType is IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS, " +
                    "will be skipped remove queue!! ");
                initialActiveSession(sessionInfo);
                return;
            }
            try {
                Log.v(LOG_TAG, "Clean session queue forcefully.");
                PersistentStore.remove(serialVersionUIDForSessionsQueue);
                sessionsQueue = null;
                jobManager.setQDMAJobRunState("200", 0);
            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }
            Log.i(LOG_TAG, "no active session, no need to add session to q. ");
            initialActiveSession(sessionInfo);
        } else {
            Log.d(LOG_TAG, "addSession, data for new session is=" + sessionInfo.getData());
            // A delivery-status session becomes active even while another session is active or
            // queued, replacing activeSessionInfo without being queued.
            if (sessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS) {
                Log.v(LOG_TAG,"if sessionType is IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS, " +
                    "will be skipped remove queue ");
                initialActiveSession(sessionInfo);
                return;
            }
            // The queue is saved right away so that queued sessions survive a process restart.
            sessionsQueue.add(sessionInfo);
            Log.v(LOG_TAG, "Session added to queue.");
            Log.i(LOG_TAG, "save session queue to persistent store...");

            // Storing the sessionsQeue perstently
            if (PersistentStore.get(serialVersionUIDForSessionsQueue) == null) {
                // First time the object will be stored.
                PersistentStore.add(serialVersionUIDForSessionsQueue, sessionsQueue);
            } else {
                PersistentStore.replace(serialVersionUIDForSessionsQueue, sessionsQueue);
            }
            Log.i(LOG_TAG, "save session queue to DONE");
        }

    }

    /**
     * Returns total number of queued sessions.
     */
    public int getQueuedSessionsCount() {
        if (sessionsQueue == null) {
            return 0;
        }
        return sessionsQueue.size();
    }

    /**
     * This method will initialize the variable activeSessionInfo.
     */
    private void initialActiveSession(SessionInfo sessionInfo) throws ApplicationException {
        Log.v(LOG_TAG, "initActiveSession called.");

        // Builds a fresh session from the request's data, type, start ID and initiator. It is kept
        // only in memory until updateActiveSession or updateDMSessionInfo stores it.
        activeSessionInfo = new ActiveSessionInfo();
        activeSessionInfo.setActiveSessionInfo(sessionInfo.getData(),
            sessionInfo.getSessionType(),
            0,
            sessionInfo.getServiceStartID(),
            sessionInfo.getSessionInitiator());

    }

    /**
     * Retrives the Active Session info.
     */
    public static ActiveSessionInfo getActiveSession() {
        // Hands out a clone rather than the shared object. A caller that changes it must pass it
        // back through updateActiveSession for the change to take effect and be saved.
        if (activeSessionInfo != null) {
            return (ActiveSessionInfo) activeSessionInfo.clone();
        }
        return null;
    }

    /**
     * This method is intended to used to change state of session from one state to other state.
     * @throws ApplicationException.
     */
    public synchronized int updateActiveSession(ActiveSessionInfo updatedActiveSessionInfo) throws ApplicationException  {

        // Runs on the engine thread and can block for a long time inside the handlers: during a
        // phone call, a download confirmation or an update confirmation. Because the method is
        // synchronized, other callers wait meanwhile.
        if (updatedActiveSessionInfo == null) {
            throw new ApplicationException("Invalid parameters for updateActiveSession.");
        }

        int nextAction =     updatedActiveSessionInfo.getAction();
        int nextState =      updatedActiveSessionInfo.getState();
        int previousAction = activeSessionInfo.getAction();
        int previousState =  activeSessionInfo.getState();

        // An unknown (-1) previous action or state is treated as zero.
        if (previousAction == -1) {
            previousAction = 0;
        }

        if (previousState == -1) {
            previousState = 0;
        }

        // Throws before anything is stored when the next action or state is out of range, so the
        // saved session never holds an invalid pair from this path.
        validateUpdatedSession(nextAction, nextState, previousAction, previousState);

        Log.v(LOG_TAG, "nextAction,previousAction,nextState,previousState :" + nextAction + "," + previousAction + "," + nextState + "," + previousState);

        // Check the state and update the value of activeSessionInfo.
        activeSessionInfo = (ActiveSessionInfo) updatedActiveSessionInfo.clone();

        try {
            // The clone is stored before the handlers run, so a process restart mid-handler
            // resumes from the new state. add is used here, not the add-or-replace check used
            // elsewhere.
            PersistentStore.add(ActiveSessionInfo.serialVersionUID, activeSessionInfo);
        } catch (ApplicationException e) {
            Log.v(LOG_TAG, e.toString());
        }

        // The result is what the engine gets back: 1 normally, 3 when the update was rejected or
        // cancelled, or, after a descriptor arrives, the user's choice from confirmDownload.
        return stateChangeAction(nextAction, nextState, previousAction, previousState);
    }

    /**
     * Checks only the next pair. The action must be 1 to 4, and the state's upper bound depends on
     * the action (5, 7 or 9, each starting at 1); action 4 accepts any state. Example: a download
     * action with state 8 throws, because its bound is 7.
     */
    private void validateUpdatedSession(int nextAction, int nextState,
                                        int previousAction, int previousState) throws ApplicationException {
        if (nextAction < 1 ||
            nextAction > 4) {
            throw new ApplicationException("WRONG State change requtest for updateActiveSession.");
        }

        if (nextAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) {
            if (nextState < 1 ||
                nextState > 5) {
                throw new ApplicationException("WRONG State change requtest for updateActiveSession.");
            }
        } else if (nextAction == ActiveSessionInfo.ACTION_DWNLD) {
            if (nextState < 1 ||
                nextState > 7) {
                throw new ApplicationException("WRONG State change requtest for updateActiveSession.");
            }
        } else if (nextAction == ActiveSessionInfo.ACTION_UPDATE) {
            if (nextState < 1 ||
                nextState > 9) {
                throw new ApplicationException("WRONG State change requtest for updateActiveSession.");
            }
        }
    }

    /**
     * This method is used to start handling a state change action for a particular type. It will into various action handler method depending on
     * session type.
     *
     * @exception ApplicationException - This thrown back in case of state change failure.
     *
     * @param nextAction - The action now to be carried out.
     *
     * @param nextState - The state now to be transtioned.
     *
     * @param previousAction - current or active action before that carried out.
     *
     * @param previousState - current or active state before that carried out.
     *
     * @return the result of the FOTA state change action.
     *
     */
    private int stateChangeAction(int nextAction, int nextState,int previousAction, int previousState) throws ApplicationException {

        // Only logs the session type; every type goes through the FOTA handler.
        if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA) {
            Log.v(LOG_TAG, "****  IPTH_SESSION_TYPE_USER_INITATED_FOTA  ****");
        } else if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA) {
            Log.v(LOG_TAG, "****  IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA  ****");
        } else if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_RECOVERY) {
            Log.v(LOG_TAG, "****  IPTH_SESSION_TYPE_RECOVERY  ****");
        } else if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_WAPPUSH) {
            Log.v(LOG_TAG, "****  IPTH_SESSION_TYPE_WAPPUSH  ****");
        } else if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION) {
            Log.v(LOG_TAG, "****  IPTH_SESSION_TYPE_NOTIFICATION  ****");
        } else {
            Log.v(LOG_TAG, "****  MORE CASES  ****");
        }

        return  stateChangeActionForFOTA(nextAction, nextState, previousAction, previousState);
    }

    // returns the package information.
    public PkgInfo getPackageInfo() {
        // Reuses the stored record with the current app version written in. When nothing is
        // stored, a new record is built with the version and the current time, but it is not saved
        // here.
        try {
            mPkgInfo = (PkgInfo) PersistentStore.get(PkgInfo.serialVersionUID);
        } catch (ApplicationException appException) {
            mPkgInfo = null;
            Log.v(LOG_TAG, appException.toString());
        }

        String strVersion;

        try {
            PackageInfo packageInfo    = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion                 = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strVersion = "Could not load Version!";
        }

        if (mPkgInfo == null) {
            mPkgInfo = new PkgInfo();
            mPkgInfo.setPackageInfo(strVersion,
                4,
                new Date(System.currentTimeMillis()),
                -1,
                null,
                -1);
        } else {
            mPkgInfo.setClientVersion(strVersion);
        }

        return  mPkgInfo;
    }

    private int stateChangeActionForFOTA(int nextAction, int nextState,int previousAction, int previousState) throws ApplicationException {

        // nextAction was already checked to lie between 1 and 4, so the label lookup stays inside
        // the table.
        Log.v(LOG_TAG, "ACTION : " + ACTIVE_SESSION_ACTION[nextAction]);

        if (nextAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) {
            actionCheckForUpdate(nextAction, nextState, previousAction, previousState);
        } else if (nextAction == ActiveSessionInfo.ACTION_DWNLD) {
            return actionDownload(nextAction, nextState, previousAction, previousState);
        } else if (nextAction == ActiveSessionInfo.ACTION_UPDATE) {

            actionUpdate(nextAction, nextState, previousAction, previousState);

            Log.v(LOG_TAG,"mUpdateScreenEventValue  : " + mUpdateScreenEventValue);
            // Turns the user's answer into the result of updateActiveSession: accept (1) gives 1,
            // reject or cancel (2, 3) gives 3. The value is reset to -1 so the next confirmation
            // round waits again. Any other value is also reset and falls through to the default 1.
            if (mUpdateScreenEventValue == 1) {
                Log.v(LOG_TAG,"mUpdateScreenEventValue  : " + mUpdateScreenEventValue);
                mUpdateScreenEventValue = -1;
                return 1;
            } else if (mUpdateScreenEventValue == 2 ||
                       mUpdateScreenEventValue == 3) {
                Log.i(LOG_TAG,"mUpdateScreenEventValue  : " + mUpdateScreenEventValue);
                mUpdateScreenEventValue = -1;
                return 3;
            } else {
                Log.v(LOG_TAG,"Did not expect to reach here...");
                Log.v(LOG_TAG,"mUpdateScreenEventValue  : " + mUpdateScreenEventValue);
                mUpdateScreenEventValue = -1;
            }
        } else if (nextAction == ActiveSessionInfo.ACTION_UPDATE_FINISHED) {
            actionUpdateFinished(nextAction, nextState, previousAction, previousState);
        } else {
            throw new ApplicationException("WRONG ACTION for FOTA.");
        }

        return 1;
    }



    /**
     * Handles check-for-update results. A finished check (CHECKING to ERROR or UP_TO_DATE) posts a
     * notification when no screen is current and stops there. With a screen up, it broadcasts the
     * result for user-started checks and, on error, saves a PkgInfo with status 2. A user cancel
     * sends message 1 to ActiveCareService.
     */
    private void actionCheckForUpdate(int nextAction, int nextState, int previousAction, int previousState) throws ApplicationException {

        // A previous value of -1 arrives here as 0 and is logged as STATE_RUNNABLE.
        Log.v(LOG_TAG, "Previous State : " + ACTION_CHECK_FOR_UPDATE_STATES[previousState]);
        Log.v(LOG_TAG, "Next State : " + ACTION_CHECK_FOR_UPDATE_STATES[nextState]);

        if ( previousState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_CHECKING &&
            (nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_ERROR ||
             nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE)) {
            if (currentActivity == null) {
                if (nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_ERROR) {
                    errorNotification = new ErrorNotification(BackgroundActivity.DIALOG_ERROR_ALERT_DURING_BACKGROUND_UI_FOTA, R.string.STR_ERROR_DURING_CHECK_FOR_UPDATE);
                } else if (nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE) {
                    errorNotification = new ErrorNotification(BackgroundActivity.DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA, R.string.STR_NO_UPDATE_AVLBL);
                }
                // No user confirmation is needed for the error notification.
                appHandler.post(errorNotification);
                return;
            }

            if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA) {

                Intent intent = new Intent(CHECK_FOR_UPDATE_RESULT_EVENT);
                intent.putExtra("State", nextState);
                intent.putExtra("Action", nextAction);

                sendBroadcast(intent);
            }

            if (nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_ERROR) {
                try {

                    mPkgInfo = new PkgInfo();
                    mPkgInfo.setPackageInfo(null, 2, new Date(System.currentTimeMillis()), activeSessionInfo.getErrorCode(),activeSessionInfo.getDescription(), activeSessionInfo.getPkgSize());

                    PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
                } catch (ApplicationException appException) {
                    Log.v(LOG_TAG, appException.toString());
                }
            }
        } else if (nextState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_USER_CANCELLED) {
            Log.v(LOG_TAG, "Cancel session from user");
            Message msg = new Message();
            msg.what = 1;
            Handler handler = ActiveCareService.getServiceHandler();
            // The message is dropped when ActiveCareService has no handler.
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Handles download transitions. It returns 1 unless the descriptor step asks the user, in
     * which case it returns the user's choice. States must advance: a same or earlier next state
     * throws unless the previous state was DONE.
     */
    private int actionDownload(int nextAction, int nextState, int previousAction, int previousState) throws ApplicationException {
        int ret = 1;

        // The first step into downloading only resets the fee notice flag. It returns before the
        // state-order check, which would otherwise compare states that belong to two different
        // actions.
        if ((previousAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) &&
            (nextAction == ActiveSessionInfo.ACTION_DWNLD) &&
            (nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_STARTED)) {

            Log.v(LOG_TAG, "Current State : " + ACTION_DWNLD_STATES[nextState]);

            // reset the fee notice flag
            setFeeNoticeFlag(false);

            return ret;
        }

        Log.v(LOG_TAG, "Previous State : " + ACTION_DWNLD_STATES[previousState]);
        Log.v(LOG_TAG, "Next State : " + ACTION_DWNLD_STATES[nextState]);

        if ((activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_RECOVERY) &&
                (previousState != nextState)) {

            // The user's fee acknowledgement is kept in device protected storage, which is
            // readable before the first unlock; it reads 0 when nothing was ever stored.
            int mUserAck = mApplicationContext.createDeviceProtectedStorageContext().getSharedPreferences("fee_notice", 0).getInt("userack", 0);

            // In a recovery session, roaming cancels an ongoing download and returns. A paused
            // download with no acknowledgement is told to pause. Only on mobile data does it then
            // show the fee notice and return; otherwise it goes on to the checks below.
            if (previousAction == ActiveSessionInfo.ACTION_DWNLD &&
                    NetworkStat.isRoaming()) {
                Log.i(LOG_TAG, "device in roaming, cancel the downloading..");
                DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_CANCEL,
                    DMENativeInterface.aCancelFumoCallback);
                return ret;

            } else if (previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_PAUSED &&
                mUserAck == 0) {

                Log.i(LOG_TAG, "post event IPTH_EVENT_PROGRESSBAR_PAUSE recovery mode");
                DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE,
                    DMENativeInterface.aCancelFumoCallback);

                if (NetworkStat.isMobileDataNetworkAvail(mApplicationContext) == true) {

                    Log.i(LOG_TAG, "Invoking Fee Notice dialog.");

                    showBlurActivity(BackgroundActivity.DIALOG_FEE_NOTICE);

                    return ret;
                }

            }

        }

        // Example: a repeat of the current state, or a step back, throws unless the previous state
        // is DONE, which is what lets DONE move to ERROR.
        if (previousState == nextState ||
            previousState > nextState ) {
            if (previousState != ActiveSessionInfo.ACTION_DWNLD_STATE_DONE) {
                Log.i(LOG_TAG,"NO action taken for state change request.");
                throw new ApplicationException("WRONG STATE change info ACTION_DWNLD.");
            }
        }

        if (nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_CANCELLED) {
           Log.v(LOG_TAG, "Cancel session from user");

           Message msg = new Message();
           // With a data network, the service handler gets message 1. Without one, the session is
           // ended here (progress service stopped, engine exited, session finished) and message 2
           // is sent.
           if (NetworkStat.isDataNetworkAvail(mApplicationContext)) {
               msg.what = 1;
           } else {
               msg.what = 2;
               mApplicationContext.stopService(new Intent(mApplicationContext, NotifyingDownloadProgressBarService.class));
               DMENativeInterface.exitEngine();
               actionSessionFinished();
           }
           Handler handler = ActiveCareService.getServiceHandler();
            if (handler != null) {
               handler.sendMessage(msg);
            }
        } else if ((previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_STARTED ||
                    previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_DONE) &&
                    nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_ERROR) {

            // For errors from STARTED or DONE, a user-started session with MainScreen up learns
            // the result through the broadcast. Other sessions get the error UI, except
            // device-started ones, which get none. A PkgInfo with status 2 is saved in all three
            // cases.
            if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA &&
                ((currentActivity != null) && (currentActivity instanceof MainScreen))) {
                Intent intent = new Intent(CHECK_FOR_UPDATE_RESULT_EVENT);
                intent.putExtra("State", nextState);
                intent.putExtra("Action", nextAction);
                sendBroadcast(intent);
            } else if (activeSessionInfo.getSessionType() != DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA) {
                manageDownloadError();
            }

            try {
                mPkgInfo = new PkgInfo();
                mPkgInfo.setPackageInfo(null, 2, new Date(System.currentTimeMillis()), activeSessionInfo.getErrorCode(), activeSessionInfo.getDescription(), activeSessionInfo.getPkgSize());
                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }


        } else if (previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_STARTED &&
            nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED) {

            Intent intent = new Intent(CHECK_FOR_UPDATE_RESULT_EVENT);
            intent.putExtra("State", nextState);
            intent.putExtra("Action", nextAction);
            sendBroadcast(intent);

            try {

                mPkgInfo = new PkgInfo();
                mPkgInfo.setPackageInfo(null,
                    3,
                    new Date(System.currentTimeMillis()),
                    activeSessionInfo.getErrorCode(),
                    activeSessionInfo.getDescription(),
                    activeSessionInfo.getPkgSize());

                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }

            int sessionInitiator = activeSessionInfo.getSessionInitiator();
            Log.v(LOG_TAG, "sessionInitiator :" + sessionInitiator);
            Log.v(LOG_TAG, "PkgSeverity :" + activeSessionInfo.getPkgSeverity());
            Log.v(LOG_TAG, "sessionType :" + activeSessionInfo.getSessionType());

            // The confirm flag is set and the UI semaphore taken before MainScreen is removed.
            // This thread blocks here while another holder keeps the permit.
            if (currentActivity != null && currentActivity instanceof MainScreen) {
                MainScreen mainScreen = (MainScreen) currentActivity;
                Log.v(LOG_TAG, "Application manager removes main screen.For FOTA reached download state.");
                MainScreen.setConfirmScreenFlag();
                acquireUIFlowSemaphore();
                mainScreen.remove();
            }

            Log.v(LOG_TAG, "Confirm download from user for fota session.");

            // Blocks until the user answers on the confirm screen or notification; that answer
            // becomes the engine's result.
            ret = this.confirmDownload();

        } else if (previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED) {

            // Any step out of DESCRIPTOR_RECEIVED is only broadcast, so open screens can follow
            // it.
            Intent intent = new Intent(CHECK_FOR_UPDATE_RESULT_EVENT);
            intent.putExtra("State", nextState);
            intent.putExtra("Action", nextAction);
            sendBroadcast(intent);

        } else if ((previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_PRGRS ||
                    previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_PAUSED) &&
                    nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_ERROR) {
            // Errors during progress or after a pause close the progress screen before the error
            // UI appears, then save a PkgInfo with status 2.
            if (currentActivity != null) {

                if (currentActivity instanceof DownloadProgressInfo) {
                    DownloadProgressInfo downloadProgressInfo = (DownloadProgressInfo) currentActivity;
                    downloadProgressInfo.remove();
                }
            }

            manageDownloadError();

            try {

                mPkgInfo = new PkgInfo();
                mPkgInfo.setPackageInfo(null, 2, new Date(System.currentTimeMillis()), activeSessionInfo.getErrorCode(), activeSessionInfo.getDescription(), activeSessionInfo.getPkgSize());
                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);

            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }
        } else if ((previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_PRGRS ||
                    previousState == ActiveSessionInfo.ACTION_DWNLD_STATE_PAUSED) &&
                    nextState == ActiveSessionInfo.ACTION_DWNLD_STATE_DONE) {
            // A finished download only closes the progress screen.
            if (currentActivity != null) {

                if (currentActivity instanceof DownloadProgressInfo) {
                    DownloadProgressInfo downloadProgressInfo = (DownloadProgressInfo) currentActivity;
                    downloadProgressInfo.remove();
                }
            }

        }

        return ret;
    }

    /**
     * Runs on an engine thread. It posts the confirm UI to the main thread and waits on a
     * SynchronousQueue until ConfirmDownloadHandler's receiver offers the result code; if the wait
     * throws, 1 is returned. It must not run on the main thread, which has to run the posted
     * handler that produces the answer.
     */
    private int confirmDownload() {
        int ret = 1;

        phoneCallCheck();
        // Saved before the prompt, because the confirm screen replaces currentActivity while it is
        // up. Restoring it afterwards through setCurrentActivity also applies that method's
        // clean-up rules.
        Activity curAct = currentActivity;

        try {
            SynchronousQueue<Integer> que = new SynchronousQueue<Integer>();
            appHandler.post(new ConfirmDownloadHandler(que));

            ret = que.take().intValue();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(LOG_TAG, "setCurrentActivity called from confirmDownload..");
        setCurrentActivity(curAct);

        return ret;
    }

    /**
     * Shows a download error once any phone call is over. MainScreen is removed first. A
     * notification is posted when another app is in front; otherwise the blur dialog opens over
     * the home screen or this app's screens. Error code 401 shows nothing.
     */
    private void manageDownloadError() {
        MainScreen mainScreen = null;

        phoneCallCheck();

        if (currentActivity != null) {

            if (currentActivity instanceof MainScreen) {
                mainScreen = (MainScreen) currentActivity;
            }
        }

        if (mainScreen != null) {
            Log.v(LOG_TAG, "Application manager removes main screen.");
            mainScreen.remove();
        }

        if (activeSessionInfo != null && activeSessionInfo.getErrorCode() == 401) {
            Log.i(LOG_TAG, "download is canceled by user, not to display the download error message...");
            return;
        }

        if (ForegroundScreen.isApplicationScreenInFront(mApplicationContext) == false &&
                ForegroundScreen.isHomeScreen(mApplicationContext) == false) {
            errorNotification = new ErrorNotification(BackgroundActivity.DIALOG_ERROR_ALERT_DURING_DOWNLOAD, R.string.STR_DOWNLOAD_ERROR_504);
            appHandler.post(errorNotification);
        } else {
            showBlurActivity(BackgroundActivity.DIALOG_ERROR_ALERT_DURING_DOWNLOAD);
        }
    }

    /**
     * Follows the same pattern as manageDownloadError for a failed package check, but it removes
     * BackgroundActivity and first sends the update-screen event with option 3.
     */
    private void manageVerifyError() {
        BackgroundActivity backScreen = null;

        phoneCallCheck();

        if (currentActivity != null) {

           if (currentActivity instanceof BackgroundActivity) {
                backScreen = (BackgroundActivity) currentActivity;
            }
        }

        if (backScreen != null) {
            Log.v(LOG_TAG, "Application manager removes main screen.");
            backScreen.remove();
        }
        Log.i(LOG_TAG, "manageVerifyError sendBroadcast");
        // Send update screen event so listener will get unblocked.
        Intent intent = new Intent("com.qualcomm.qti.qdma.UPDATE_SCREEN_EVENT");
        // The receiver records option 3 and, if actionUpdate is waiting, marks the session
        // cancelled and wakes it.
        intent.putExtra("UpdateScreenUserSelectedOption", 3);
        sendBroadcast(intent);

        // If current activity is not the main activity.
        if (ForegroundScreen.isApplicationScreenInFront(mApplicationContext) == false &&
            ForegroundScreen.isHomeScreen(mApplicationContext) == false) {

            Log.v(LOG_TAG,"Application manager verifyErrorNotification.");
            errorNotification = new ErrorNotification(BackgroundActivity.DIALOG_ERROR_ALERT_DURING_VERIFY,
                R.string.STR_VERIFY_ERROR_402);
            appHandler.post(errorNotification);
        } else {
            Log.v(LOG_TAG,"Application manager showBlurActivity DIALOG_ERROR_ALERT_DURING_VERIFY.");
            showBlurActivity(BackgroundActivity.DIALOG_ERROR_ALERT_DURING_VERIFY);
        }

    }

    // show a blur activity
    public void showBlurActivity (int dialogID) {
        // Opens the dialog given by dialogID in BackgroundActivity, or in UnLockerActivity while
        // the screen is locked. The new-task flag is required because the start comes from the
        // application context, not from an activity.
        Intent launchErrorAlert;

           if (ScreenOn.isItLocked(mApplicationContext)) {
               launchErrorAlert = new Intent(mApplicationContext, UnLockerActivity.class);
           } else {
               launchErrorAlert = new Intent(mApplicationContext, BackgroundActivity.class);
           }
           launchErrorAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           launchErrorAlert.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY", dialogID);
           mApplicationContext.startActivity(launchErrorAlert);
    }

    /**
     * Blocks the calling thread while fPhoneCall is set, until the phone state listener reports an
     * idle call. It must not be called on the main thread, whose Looper delivers the listener's
     * callback; a wait there could never be woken.
     */
    public void phoneCallCheck() {
        if (!isPhoneCallActive()) {
            return;
        }

        try {
            mPhoneCall = new ReentrantLock();

            mPhoneCallEvent = mPhoneCall.newCondition();

            mPhoneCall.lock();

            TelephonyManager telephony =
                (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Listening starts only while this thread holds the lock. An idle report therefore
            // cannot signal before await begins, because the listener must take the same lock,
            // which await releases.
            telephony.listen(appMgrPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

            Log.v(LOG_TAG, "Waiting for phone call to finish.");

            // wait for signal phone is available
            mPhoneCallEvent.await();

            Log.v(LOG_TAG, "Phone call wait finished.");

            // The listener is removed once this thread wakes, before the finally block nulls the
            // lock and condition the listener uses.
            telephony.listen(appMgrPhoneStateListener,
                PhoneStateListener.LISTEN_NONE);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        } finally {
            mPhoneCall.unlock();
            mPhoneCall = null;
            mPhoneCallEvent = null;
        }
    }

    /**
     * Handles update transitions. A verify failure right after download shows the verify error.
     * Entering confirmation from download, or again in a recovery session, shows the confirm UI
     * and then blocks until the user answers. From STARTED, failure or success shows the matching
     * result dialog, stores its ID and saves a PkgInfo with status 2 or 1.
     */
    private void actionUpdate(int nextAction, int nextState, int previousAction, int previousState) throws ApplicationException {

        Log.v(LOG_TAG, "Previous State : " + ACTION_UPDATE_STATES[previousState]);
        Log.v(LOG_TAG, "Next State : " + ACTION_UPDATE_STATES[nextState]);

        if (previousAction == ActiveSessionInfo.ACTION_DWNLD &&
            nextAction == ActiveSessionInfo.ACTION_UPDATE &&
            nextState == ActiveSessionInfo.ACTION_UPDATE_STATE_PKG_VERIFY_FAILED) {

            if (currentActivity != null) {

                if (currentActivity instanceof BackgroundActivity) {
                    Log.v(LOG_TAG, "BackgroundActivity for update session in progress removed by Application Manager.");
                    BackgroundActivity backgroundActivity = (BackgroundActivity) currentActivity;
                    backgroundActivity.remove();
                }
            }

            Log.v(LOG_TAG, "Invoking Verify failed alert.");
            manageVerifyError();

            return;
        } else if (previousAction == ActiveSessionInfo.ACTION_DWNLD ||
            (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_RECOVERY
            && previousAction == ActiveSessionInfo.ACTION_UPDATE
            && nextAction == ActiveSessionInfo.ACTION_UPDATE
            && nextState == ActiveSessionInfo.ACTION_UPDATE_STATE_WAITING_FOR_CNFRM)) {

                String action = null;
                // A confirmation reached while ActiveCareService is handling the boot intent shows
                // no UI. The intent action is reset, but the thread still waits below for an
                // answer.
                ActiveCareService activeCareService = ActiveCareService.get();
                if (activeCareService != null && activeCareService instanceof ActiveCareService) {
                        action = activeCareService.getIntentAction();
                }

                // Check if action is not DEVICE_BOOT...
                if (action != null && action.equals("com.qualcomm.qti.qdma.DEVICE_BOOTED")) {
                    Log.v(LOG_TAG, "Skip launching UI for update confirm for " + action);
                    activeCareService.resetIntentAction();
                } else {
                    phoneCallCheck();

                    MainScreen mainScreen = null;
                    BackgroundActivity backScreen = null;
                    DownloadProgressInfo downloadProgressInfo = null;

                    // Each branch goes by the front activity. When neither this app nor the home
                    // screen is in front, the activity is removed and the install countdown
                    // notification is posted. Otherwise the activity is removed and UpdateScreen
                    // is launched.
                    if (currentActivity != null && currentActivity instanceof MainScreen) {
                        mainScreen = (MainScreen) currentActivity;


                        if (ForegroundScreen.isApplicationScreenInFront(mApplicationContext) == false &&
                            ForegroundScreen.isHomeScreen(mApplicationContext) == false) {
                            mainScreen.remove();
                            Log.v(LOG_TAG, "Launch update confirm notification.");
                            installUpdateUserConfirmNotification = new InstallUpdateUserConfirmNotification();
                            appHandler.post(installUpdateUserConfirmNotification);
                        } else {
                            // Remove PRogressScreen.
                            if (mainScreen != null) {
                                mainScreen.remove();
                            }

                            launchUpdateScreen();
                        }
                    }

                    if (currentActivity != null && currentActivity instanceof DownloadProgressInfo) {
                        downloadProgressInfo = (DownloadProgressInfo) currentActivity;

                        if (ForegroundScreen.isApplicationScreenInFront(mApplicationContext) == false &&
                            ForegroundScreen.isHomeScreen(mApplicationContext) == false) {
                            downloadProgressInfo.remove();
                            Log.v(LOG_TAG, "Launch update confirm notification.");
                            installUpdateUserConfirmNotification = new InstallUpdateUserConfirmNotification();
                            appHandler.post(installUpdateUserConfirmNotification);
                        } else {
                            // Remove DownloadProgressInfo.
                            if (downloadProgressInfo != null) {
                                downloadProgressInfo.remove();
                            }

                            launchUpdateScreen();
                        }
                    } else if (currentActivity != null && currentActivity instanceof BackgroundActivity) {
                        Log.v(LOG_TAG, "BackgroundActivity removed by Application Manager.");
                        backScreen = (BackgroundActivity) currentActivity;

                        if (ForegroundScreen.isApplicationScreenInFront(mApplicationContext) == false &&
                            ForegroundScreen.isHomeScreen(mApplicationContext) == false) {
                            backScreen.remove();
                            Log.v(LOG_TAG, "Launch update confirm notification.");
                            installUpdateUserConfirmNotification = new InstallUpdateUserConfirmNotification();
                            appHandler.post(installUpdateUserConfirmNotification);
                        } else {
                            backScreen.remove();
                            launchUpdateScreen();
                        }
                    } else if (currentActivity == null) {

                            // No current activity at this moment.
                            if (ForegroundScreen.isHomeScreen(mApplicationContext)) {
                                launchUpdateScreen();
                            } else {
                                Log.v(LOG_TAG, "Launch update confirm notification.");
                                installUpdateUserConfirmNotification = new InstallUpdateUserConfirmNotification();
                                appHandler.post(installUpdateUserConfirmNotification);
                            }
                    }
                }

                /*
                 * Block till the user response from the update screen is obtained.
                 */
                try {
                    // Waits only while no answer, or only a deferral, has been recorded. The check
                    // runs under the lock the receiver takes before it signals, so an answer that
                    // arrived earlier is picked up without waiting and a later one cannot be
                    // missed. Any other value skips the wait, which is why
                    // stateChangeActionForFOTA resets the value to -1 after reading it.
                    mUpdateScreenLock.lock();
                    if (mUpdateScreenEventValue == -1 || mUpdateScreenEventValue == 0) {
                        Log.v(LOG_TAG, "Block DME thread for Update confirm form user.");
                        // The condition is created only when a wait is needed. From then on, the
                        // receiver treats later answers as having a waiter and signals it.
                        mUpdateScreenEvent = mUpdateScreenLock.newCondition();
                        Log.v(LOG_TAG, "Waiting for update screen response.");
                        mUpdateScreenEvent.await();
                    }

                    // Accepting moves the saved session to STARTED and drops the countdown
                    // notification. Reject and cancel return without saving, and
                    // stateChangeActionForFOTA turns them into result 3.
                    if (mUpdateScreenEventValue == 1) {
                        activeSessionInfo.setState(ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED);
                        // The stored clone carries the STARTED state, so a restart during the
                        // install finds the update in progress.
                        PersistentStore.replace(ActiveSessionInfo.serialVersionUID, (ActiveSessionInfo)activeSessionInfo.clone());

                        if (installUpdateUserConfirmNotification != null) {
                            installUpdateUserConfirmNotification.stop();
                            installUpdateUserConfirmNotification = null;
                        }

                        Log.v(LOG_TAG, "Return to DME for apply update.");
                        return ;
                    } else if (mUpdateScreenEventValue == 2) {

                        Log.v(LOG_TAG, "else if block for UPDATE_SCREEN_USER_REJECTED");

                        return ;
                    } else if (mUpdateScreenEventValue == 3) {
                        return ;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                } finally {
                    try {

                        if (mUpdateScreenLock != null) {
                            mUpdateScreenLock.unlock();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (previousState ==  ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED &&
            nextState  ==  ActiveSessionInfo.ACTION_UPDATE_STATE_FAILED) {

            if (currentActivity != null) {

                if (currentActivity instanceof BackgroundActivity) {
                    Log.v(LOG_TAG, "BackgroundActivity for update session in progress removed by Application Manager.");
                    BackgroundActivity backgroundActivity = (BackgroundActivity) currentActivity;
                    backgroundActivity.remove();
                }
            }

            Log.v(LOG_TAG, "Invoking Update failed alert.");
            // The alert ID is stored before the dialog opens; setCurrentActivity(null) removes it
            // later when BackgroundActivity was in front.
            BackgroundActivity.persistUserResponseUpdateAlertID(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_FAILURE);

            showBlurActivity(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_FAILURE);

            try {

                mPkgInfo = new PkgInfo();
                mPkgInfo.setPackageInfo(null, 2,
                    new Date(System.currentTimeMillis()),
                    activeSessionInfo.getErrorCode(),
                    activeSessionInfo.getDescription(),
                    activeSessionInfo.getPkgSize());

                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }

        } else if (previousState == ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED &&
            nextState == ActiveSessionInfo.ACTION_UPDATE_STATE_SUCCESS) {

            if (currentActivity != null) {

                if (currentActivity instanceof BackgroundActivity) {
                    Log.v(LOG_TAG, "BackgroundActivity for update session in progress removed by Application Manager.");
                    BackgroundActivity backgroundActivity = (BackgroundActivity) currentActivity;
                    backgroundActivity.remove();
                }
            }


            // Launch ALERT.
            Log.v(LOG_TAG, "Invoking Update success alert.");

            BackgroundActivity.persistUserResponseUpdateAlertID(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_SUCCESS);

            showBlurActivity(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_SUCCESS);

            try {
                // Same as the failure path, but records PkgInfo status 1.
                mPkgInfo = new PkgInfo();
                mPkgInfo.setPackageInfo(null, 1,
                    new Date(System.currentTimeMillis()), activeSessionInfo.getErrorCode(),
                    activeSessionInfo.getDescription(), activeSessionInfo.getPkgSize());

                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
            } catch (ApplicationException appException) {
                Log.v(LOG_TAG, appException.toString());
            }
        }
    }

    /**
     * Opens UpdateScreen in waiting-for-confirmation mode, the same mode the install
     * notification's intent carries.
     */
    private void launchUpdateScreen() {
        Log.v(LOG_TAG, "Launch update screen.");
        UpdateScreenLauncher.showUpdateScreen(mApplicationContext,
         "INPUT_UPDATE_SCREEN_PKG_SUB_ACTION",
         "VALUE_INPUT_UPDATE_SCREEN_WAITING_FOR_CNFRM");
        computeStartTimeIfZero();
    }

    /**
     * Saves a PkgInfo with status 2 only when the completion code is neither 200 nor -1. It
     * broadcasts for user-started sessions and then ends the session, which may start the next
     * queued one.
     */
    private void actionUpdateFinished(int nextAction, int nextState, int previousAction, int previousState) throws ApplicationException {

        Log.v(LOG_TAG, "ACTION_UPDATE_FINISHED state change action.");

        // Handle IPC for reporting status.
        try {
            if (mPkgInfo != null) {
                mPkgInfo = null;
            }

            mPkgInfo = new PkgInfo();

            int completionCode = activeSessionInfo.getErrorCode();
            if (completionCode != 200 &&
                completionCode != -1) {
                mPkgInfo.setPackageInfo(null, 2, new Date(System.currentTimeMillis()), completionCode, activeSessionInfo.getDescription(), activeSessionInfo.getPkgSize());
                PersistentStore.add(PkgInfo.serialVersionUID, mPkgInfo);
            }

            if (activeSessionInfo.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA) {

                Intent intent = new Intent(CHECK_FOR_UPDATE_RESULT_EVENT);
                intent.putExtra("State", nextState);
                intent.putExtra("Action", nextAction);
                sendBroadcast(intent);
            }

            actionSessionFinished();

        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * Each notification create or update is wrapped in this pair: it takes a ScreenOn hold through
     * accuireWithCPU at DIM level, and releaseScreen drops it.
     */
    private void accuireScreen() {
        mScreenOn = new ScreenOn();
        mScreenOn.accuireWithCPU(ScreenOn.DIM);
    }

    private void releaseScreen() {
        if (mScreenOn != null) {
            mScreenOn.release();
        }

        mScreenOn = null;
    }

    /**
     * Maps an error code to its user text. 402 and 404 share the verify error text. Any unlisted
     * code, for example 400, gets the unknown error text.
     */
    public String getStringForErrorCode(int code) {

        Log.v(LOG_TAG, "Error code : " + code);

        if (code == 402 ||
            code == 404) {
            return  getString(R.string.STR_VERIFY_ERROR_402);
        } else if (code == 406) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_406_AUTHENTICATION_FAILED);
        } else if (code == 407) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_407_DOWNLOAD_TIMEOUT);
        } else if (code == 412) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_412_SERVER_UNAVAILABLE);
        } else if (code == 409) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_409_UNDEFINED_ERROR);
        } else if (code == 500) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_500_SERVER_ERROR);
        } else if  (code == 501) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_501_OUT_OF_MEMORY);
        } else if (code == 502) {
            return  getString(R.string.STR_INSTALL_ERROR_502_OUT_OF_MEMORY);
        } else if (code == 503) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_503_NETWORK_ERR);
        } else if (code == 504) {
            return  getString(R.string.STR_DOWNLOAD_ERROR_504);
        } else {
          return  getString(R.string.STR_UNKNOWN_ERROR);
        }
    }

    /**
     * Non-null only while a download confirmation is pending, between ConfirmDownloadHandler.run
     * and its stop.
     */
    public ResultReceiver getConfirmDownloadResult() {
        return mConfirmDownloadResult;
    }

    public boolean isDMEWaitingForUpdateConfirmation() {
        return ((mUpdateScreenEvent != null) ? true : false);
    }

    public static void setPhoneCallActive(boolean afPhoneCall) {
        fPhoneCall = afPhoneCall;
    }

    public static boolean isPhoneCallActive() {
        Log.d(LOG_TAG, "----->isPhoneCallActive::fPhoneCall value is : " + fPhoneCall);
        return (fPhoneCall ? true : false);
    }

    public void setDMEInitialzedFlag(boolean fDMEInitialized ) {
        this.fDMEInitialized = fDMEInitialized;
    }

    public boolean isDMEInitialzed() {
        return fDMEInitialized;
    }

    /**
     * Receives the update screen's answer on the main thread and hands it to the engine thread
     * waiting in actionUpdate.
     */
    private class ListenForUpdateScreenEvents extends BroadcastReceiver  {

        /**
         * This method is getting called whenever an Intent with action matching the action this
         * method is listening for. There is only one such is the update screen event.
         *
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent != null && intent.getAction().equals("com.qualcomm.qti.qdma.UPDATE_SCREEN_EVENT")) {
                    Log.v(LOG_TAG," **** Update SCREEN RESPONDED **** ");
                    // The value is stored before the lock is taken, so even with no waiter it
                    // remains for the next check in actionUpdate. That check skips the wait when
                    // the value is 1, 2 or 3.
                    mUpdateScreenEventValue = intent.getIntExtra("UpdateScreenUserSelectedOption", -1);
                    Log.v(LOG_TAG, "mUpdateScreenEventValue = " + mUpdateScreenEventValue);
                    Log.v(LOG_TAG,"Boolean value : fDMEInitialized = " + fDMEInitialized);
                    // With the engine not initialised, ActiveCareService is started with the
                    // initialise action and the boot is marked processed instead of signalling any
                    // waiter.
                    if (fDMEInitialized == false) {
                        Log.v(LOG_TAG,"DME is not initialized, start the service .");
                        Intent in =  new Intent(INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING,
                           null, ApplicationManager.mApplicationContext, ActiveCareService.class);

                        ComponentName name = ApplicationManager.mApplicationContext.startService(in);
                        Log.v(LOG_TAG, "ActiveCareService start result : " + name.toString());
                        setBootProcessed(true);

                    } else {

                        if (mUpdateScreenLock.isHeldByCurrentThread()){
                            Log.v(LOG_TAG, "isHeldByCurrentThread == true");
                        }else{
                            Log.v(LOG_TAG, "isHeldByCurrentThread == false");
                        }
                        if (mUpdateScreenLock.isLocked()){
                            Log.v(LOG_TAG, "isLocked == true");
                        }else{
                            Log.v(LOG_TAG, "isLocked == false");
                        }
                        if (mUpdateScreenLock.isFair()){
                            Log.v(LOG_TAG, "isFair == true");
                        }else{
                            Log.v(LOG_TAG, "isFair == false");
                        }

                        Log.v(LOG_TAG, "ListenForUpdateScreenEvents::onReceive::mUpdateScreenLock is: " + String.valueOf(mUpdateScreenLock));
                        mUpdateScreenLock.lock();
                        Log.v(LOG_TAG, "mUpdateScreenLock.lock was OK");

                        Log.v(LOG_TAG, "mUpdateScreenEventValue = " + mUpdateScreenEventValue);
                        Log.v(LOG_TAG, "activeSessionInfo="+String.valueOf(activeSessionInfo));
                        if (mUpdateScreenEvent == null) {
                            Log.v(LOG_TAG, "mUpdateScreenEvent is null");
                            // Nobody is waiting for the response, so return silently.
                            return ;
                        }

                        // A deferral (0) only marks the session deferred without signalling, so
                        // the engine thread keeps waiting. 1 sets STARTED, and 2 or 3 set
                        // CANCELLED; each of those wakes the waiter.
                        if (mUpdateScreenEventValue == 0) {
                            Log.v(LOG_TAG,"Update SCreen responded with = ACTION_UPDATE_STATE_DEFFERED");
                            activeSessionInfo.setState(ActiveSessionInfo.ACTION_UPDATE_STATE_DEFFERED);
                        } else if (mUpdateScreenEventValue == 2 ||
                            mUpdateScreenEventValue == 3) {
                            Log.v(LOG_TAG,"Update SCreen responded with = ACTION_UPDATE_STATE_CANCELLED");
                            activeSessionInfo.setState(ActiveSessionInfo.ACTION_UPDATE_STATE_CANCELLED);

                            mUpdateScreenEvent.signalAll();
                        } else if(mUpdateScreenEventValue == 1) {
                            Log.v(LOG_TAG,"Update SCreen responded with = ACTION_UPDATE_STATE_STARTED");
                            activeSessionInfo.setState(ActiveSessionInfo.ACTION_UPDATE_STATE_STARTED);
                            mUpdateScreenEvent.signalAll();
                        } else {
                            Log.v(LOG_TAG,"ListenForUpdateScreenEvents::onReceive: Did Not Expect To Reach Here...");
                        }
                    }
                } else {
                   Log.v(LOG_TAG,"ListenForUpdateScreenEvents::onReceive: Else Block: Do nothing...");
                }
            } catch (Exception e) {
                Log.v(LOG_TAG,"---> An EXCPETION happened. Below is the call stack trace:");
                e.printStackTrace();
            } finally {

                Log.v(LOG_TAG, "Before mUpdateScreenLock.unlock()");

                try {
                    if (mUpdateScreenLock != null) {
                        mUpdateScreenLock.unlock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.v(LOG_TAG, "After mUpdateScreenLock.unlock()");
            }
        }
    }

   /**
    * Changes only the in-memory session; it is saved with the next updateActiveSession or
    * updateDMSessionInfo.
    */
   public void saveNetworkInfo(int networkInfo) {
       activeSessionInfo.setDownloadNetwork(networkInfo);
   }

    /**
     * Posted to the main thread when the user must confirm an install while another app is in
     * front. It shows a notification that opens UpdateScreen and counts down the configured time.
     */
    private class InstallUpdateUserConfirmNotification implements Runnable {
        CustomizedNotification mCustomizedNotification = null;
        /**
         * Durations are configured in seconds and narrowed to short, so they must stay below
         * 32768.
         */
        private short mDuration = (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(), R.string.STR_INSTALL_UPDATE_NOTIFICATION_DURATION_IN_SECONDS);
        private short mDurationTimerTick = (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(),R.string.STR_ERROR_UPDATE_NOTIFICATION_TIMER_TICK_DURATION_IN_SECONDS);
        NotificationDuration mNotificationDuration =null;

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                mCustomizedNotification = new CustomizedNotification();

                Intent updateConfirmIntent = new Intent(mApplicationContext, UpdateScreen.class);
                updateConfirmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                updateConfirmIntent.putExtra("INPUT_UPDATE_SCREEN_PKG_SUB_ACTION",
                    "VALUE_INPUT_UPDATE_SCREEN_WAITING_FOR_CNFRM");

                computeStartTimeIfZero();

                // Convert seconds to minutes for the display
                int minutes = (mDuration-1)/60;
                int seconds = (mDuration-1)%60;
                // One second is taken off before formatting. Example: a configured 120 gives 119 /
                // 60 = 1 minute and 119 % 60 = 59 seconds in the ticker text.
                String tickerText = String.format(getString(
                    R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTES_SEC), minutes, seconds);
                accuireScreen();
                Resources r = mApplicationContext.getResources();
                int flashLightcolor = r.getColor(R.color.Red1);
                mCustomizedNotification.create(flashLightcolor,R.drawable.icon,
                    tickerText, getString(R.string.STR_MAIN_SCREEN_TITLE),
                    getString(R.string.STR_NEW_UPDATE_NOTIFICATION_TEXT),
                    1, updateConfirmIntent, 1);
                releaseScreen();

                ApplicationManager theAppMgr =
                    (ApplicationManager) mApplicationContext.getApplicationContext();
                // The countdown is started with values in seconds; NotificationDuration turns them
                // into milliseconds.
                mNotificationDuration = new NotificationDuration(mDuration , mDurationTimerTick,
                    theAppMgr);
                mNotificationDuration.start();
            } catch (ApplicationException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        /**
         * Called from setCurrentActivity, on acceptance in actionUpdate and when the countdown
         * ends. Each part is nulled, so a second call does nothing.
         */
        private void stop() {

            if (mNotificationDuration != null) {
                mNotificationDuration.cancel();
                mNotificationDuration = null;
            }

            if (mCustomizedNotification != null) {
                mCustomizedNotification.remove();
                mCustomizedNotification = null;
            }
        }

        private class NotificationDuration extends CountDownTimer {
            private ApplicationManager mAppMgr;

            long mSeconds = -1;
            long mMinutes = -1;
            Thread mThread = new Thread(new Runnable() {
                public void run() {
                    Log.v(LOG_TAG,"Waiting for home screen thread started...");
                    ForegroundScreen.checkForHomeScreenOnly(mAppMgr);
                    UpdateScreenLauncher.showUpdateScreen(mAppMgr);
                }
            });

            /**
             * Both arguments are in seconds. Example: 300 and 1 give a 300000 ms countdown with a
             * tick every 1000 ms.
             */
            public NotificationDuration(long millisInFuture, long countDownInterval, ApplicationManager aAppMgr) {
                super(millisInFuture * 1000, countDownInterval * 1000);
                mAppMgr = aAppMgr;
            }

            @Override
            public void onFinish() {

               // When time runs out, the notification goes away and UpdateScreen is shown
               // directly.
               stop();

               Log.v(LOG_TAG,"ApplicationManager::onFinish++");
               UpdateScreenLauncher.showUpdateScreen(mApplicationContext);
               Log.d(LOG_TAG,"ApplicationManager::onFinish--");

               Log.v(LOG_TAG, " InstallUpdateUserConfirmNotification elapsed.");
            }

            /*
             * Updates the notification with the remaining time for mandatory packages.
             */
            private void doOnTickForMandatoryPackage(long millisUntilFinished) {

                String tickerText = null;

                // Example: 95000 ms left gives 95 s, so 1 minute and 35 seconds and the
                // one-minute-with-seconds text. 60000 ms gives the minute-only text, and 30000 ms
                // gives the seconds-only text.
                mSeconds = (millisUntilFinished/1000 % 60);
                mMinutes = (millisUntilFinished/1000 / 60);


                // Exactly 1 min 0 s uses the minute-only text. 0 min 0 s reaches the log branch
                // with tickerText still null.
                if (mMinutes == 1 && mSeconds > 0) {
                    tickerText = String.format(getString(R.string.STR_NEW_UPDATE_NOTIFICATION_ONE_MIN_SEC), mMinutes, mSeconds);
                } else if (mMinutes > 1) {
                    tickerText = String.format(getString(R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTES_SEC), mMinutes, mSeconds);
                } else if (mMinutes == 1 && mSeconds == 0) {
                    tickerText = String.format(getString(R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTE), mMinutes);
                } else if (mMinutes == 0 && mSeconds > 0) {
                    tickerText = String.format(getString(R.string.STR_NEW_UPDATE_NOTIFICATION_SEC), mSeconds);

                    mCustomizedNotification.update(tickerText, null);
                } else {
                    Log.v(LOG_TAG, " *** WRONG *** InstallUpdateUserConfirmNotification mMinutes : " +  mMinutes + "mSeconds : " + mSeconds);
                }

                accuireScreen();
                mCustomizedNotification.update(tickerText, null);
                releaseScreen();

                Log.v(LOG_TAG, " InstallUpdateUserConfirmNotification mMinutes : " +
                    mMinutes + "mSeconds : " + mSeconds);
            }

            /*
             * Updates the notification text for optional packages.
             */
            private void doOnTickForOptionalPackage(long millisUntilFinished) {
                String tickerText = mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_TEXT);

                // Skips the update once stop has cleared the notification.
                if (mCustomizedNotification != null) {
                    if (tickerText == null) {
                        String notificationText = new String("Software Update is available");
                        tickerText = notificationText;
                    }
                    mCustomizedNotification.update(tickerText, null);
                }
            }

            /*
             * Dispatches the tick depending on the update type.
             */
            private void doOnTick(long millisUntilFinished) {

                    // Only mandatory packages show a countdown; optional and unknown ones keep a
                    // fixed text. getUpdateType is read on every tick, so the choice follows the
                    // current session.
                    if (getUpdateType() != DeferConstants.UPDATE_TYPE_MANDATORY) {
                        doOnTickForOptionalPackage(millisUntilFinished);
                        return;
                    }

                    doOnTickForMandatoryPackage(millisUntilFinished);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                doOnTick(millisUntilFinished);
            }
        }
    }

    /**
     * Shows a short-lived error notification that opens BackgroundActivity with the given dialog.
     * It removes itself when the configured duration ends or when setCurrentActivity stops it.
     */
    private class ErrorNotification implements Runnable {
        CustomizedNotification mCustomizedNotification = null;
        private int mDialogAlert;
        private int mStrErrorCode;
        private short mDuration = (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(), R.string.STR_ALERT_DURATION_IN_SECONDS);
        private short mDurationTimerTick =
            (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(),R.string.STR_ERROR_NOTIFICATION_TIMER_TICK_DURATION_IN_SECONDS);
        NotificationDuration mNotificationDuration =null;

        ErrorNotification(int dialogAlert, int strErrorCode) {
            mDialogAlert = dialogAlert;
            mStrErrorCode = strErrorCode;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                Log.v(LOG_TAG, "run() invoked. ErrorNotification Invoked, String : " + mStrErrorCode);
                mCustomizedNotification = new CustomizedNotification();

                Intent downloadErrorIntent = new Intent(mApplicationContext, BackgroundActivity.class);
                downloadErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                downloadErrorIntent.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY", mDialogAlert);
                accuireScreen();
                int flashLightcolor = mApplicationContext.getResources().getColor(R.color.Red1);
                String notificationMessage;
                // The up-to-date and check-error dialogs have fixed texts. Any other dialog shows
                // the text for the active session's error code, taken from getStringForErrorCode.
                if(mDialogAlert == BackgroundActivity.DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA) {
                    notificationMessage = getString(R.string.STR_INNOPATH_DEVICE_UPTO_DATE_WITHOUT_NEWLINE);
                }else if(mDialogAlert == BackgroundActivity.DIALOG_ERROR_ALERT_DURING_BACKGROUND_UI_FOTA) {
                    notificationMessage = getString(R.string.STR_ERROR_DURING_CHECK_FOR_UPDATE);
                }else {
                    notificationMessage = getStringForErrorCode(activeSessionInfo.getErrorCode());
                }
                mCustomizedNotification.create(flashLightcolor,R.drawable.icon, getString(mStrErrorCode), getString(R.string.STR_MAIN_SCREEN_TITLE), notificationMessage, 1, downloadErrorIntent, 1);
                releaseScreen();

                mNotificationDuration = new NotificationDuration(mDuration , mDurationTimerTick);
                mNotificationDuration.start();
            } catch (ApplicationException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        private void stop() {
            Log.i(LOG_TAG, "stop() invoked.");
            if (mNotificationDuration != null) {
                Log.i(LOG_TAG, "Cancel mNotificationDuration.");
                mNotificationDuration.cancel();
                mNotificationDuration = null;
            }

            if (mCustomizedNotification != null) {
                Log.i(LOG_TAG, "Remove mCustomizedNotification.");
                mCustomizedNotification.remove();
                mCustomizedNotification = null;
            }
        }

        private class NotificationDuration extends CountDownTimer {

            public NotificationDuration(long millisInFuture, long countDownInterval) {
                super(millisInFuture * 1000, countDownInterval * 1000);
            }

            @Override
            public void onFinish() {
                stop();
            }

            /*
             * Refreshes the error notification on every tick.
             */
            private void doOnTick(long millisUntilFinished) {

                    accuireScreen();
                    mCustomizedNotification.update(null, null);
                    releaseScreen();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                doOnTick(millisUntilFinished);
            }
        }
    }

    /**
     * Runs on the main thread for confirmDownload. It shows ConfirmDownloadScreen directly or,
     * when another app is in front, as a notification, and delivers the user's choice back through
     * the SynchronousQueue.
     */
    private class ConfirmDownloadHandler implements Runnable {
        private NotificationDuration mNotificationDuration = null;
        private CustomizedNotification mCustomizedNotification = null;
        private final SynchronousQueue<Integer> que;

        ConfirmDownloadHandler(SynchronousQueue<Integer> syncQue) {
            que = syncQue;
        }

        @Override
        public void run() {
            Intent confirmDownloadIntent = new Intent(mApplicationContext, ConfirmDownloadScreen.class);
            confirmDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The user's choice is handed back to the thread waiting in confirmDownload().
            mConfirmDownloadResult = new ResultReceiver(appHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    try {
                        // offer succeeds only while a thread is blocked in take, as
                        // confirmDownload is while it waits; otherwise the value is dropped.
                        que.offer(Integer.valueOf(resultCode));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The prompt is cleared after every answer, whichever screen gave it.
                    ConfirmDownloadHandler.this.stop();
                }
            };
            confirmDownloadIntent.putExtra("com.qualcomm.qti.qdma.ResultReceiver", mConfirmDownloadResult);

            try {
                // This local hides the field of the same name; it holds the front activity at the
                // moment the prompt is shown.
                Activity currentActivity = getCurrentActivity();
                if (currentActivity != null && currentActivity instanceof BackgroundActivity) {
                    Log.v(LOG_TAG, "Removing background activity active update result dialog.");
                    BackgroundActivity backgroundActivity = (BackgroundActivity) currentActivity;
                    // An update result dialog still open in BackgroundActivity is closed before
                    // the prompt opens.
                    backgroundActivity.removeUpdateResultDialog();
                }

                // The non-short-circuit | calls both checks, though either one being true is
                // enough to start the screen directly.
                if (ForegroundScreen.isHomeScreen(mApplicationContext)
                    | ForegroundScreen.isApplicationScreenInFront(mApplicationContext)) {
                    mApplicationContext.startActivity(confirmDownloadIntent);
                } else {
                    mCustomizedNotification = new CustomizedNotification();
                    accuireScreen();
                    int flashLightcolor = mApplicationContext.getResources().getColor(R.color.Red1);
                    String desc = activeSessionInfo.getDescription();
                    // An empty or null description is replaced by one space before it is used as
                    // the notification text.
                    if (desc == null || desc.length() == 0) {
                        desc = " ";
                    }
                    mCustomizedNotification.create(flashLightcolor, R.drawable.icon,
                        getString(R.string.STR_NEW_SOFTWARE_AVAILABLE),
                        getString(R.string.STR_MAIN_SCREEN_TITLE), desc, 1,
                        confirmDownloadIntent, 1);
                    releaseScreen();
                }
            } catch (ApplicationException appException) {
                Log.e(LOG_TAG, appException.toString());
            }
        }

        /**
         * Clears the notification and the receiver reference, and finishes ConfirmDownloadScreen
         * if it is still the front activity and not already finishing.
         */
        private void stop() {
            if (mNotificationDuration != null) {
                mNotificationDuration.cancel();
                mNotificationDuration = null;
            }

            if (mCustomizedNotification != null) {
                mCustomizedNotification.remove();
                mCustomizedNotification = null;
            }

            if (mConfirmDownloadResult != null) {
                mConfirmDownloadResult = null;
            }

            Activity act = getCurrentActivity();
            if (act instanceof ConfirmDownloadScreen && !act.isFinishing()) {
                act.finish();
            }
        }

        private class NotificationDuration extends CountDownTimer {

            public NotificationDuration(long millisInFuture, long countDownInterval) {
                super(millisInFuture * 1000, countDownInterval * 1000);
            }

            @Override
            public void onFinish() {
                ConfirmDownloadHandler.this.stop();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (mCustomizedNotification != null) {
                    Activity act = getCurrentActivity();
                    if (act instanceof ConfirmDownloadScreen) {
                        mCustomizedNotification.remove();
                        mCustomizedNotification = null;
                    } else {
                        accuireScreen();
                        mCustomizedNotification.update(null, null);
                        releaseScreen();
                    }
                }
            }
        }
    }

    public boolean isActiveSession() {
        if (activeSessionInfo != null) {
            return true;
        }
        return false;
    }

    private void TerminateApplication() {
        StopCheckAndTerminateApplication();
        Log.d(LOG_TAG, ">> isBound()=" + MgmTreeService.isBound());
        if (MgmTreeService.isBound())
            return;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d(LOG_TAG, ">> run() invoked in TamerTask()");
                if ((activeSessionInfo == null) && (sessionsQueue == null || sessionsQueue.size() <= 0)
                    && getCurrentActivity() == null) {
                    DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_TERMINATE, null);
                    DMENativeInterface.exitEngine();
                    ApplicationManager.mApplicationContext
                        .stopService(new Intent(ApplicationManager.mApplicationContext,
                        ActiveCareService.class));
                    Log.v(LOG_TAG, "no more active session and session queue is empty, stop application...");
                    System.runFinalization();
                    System.exit(0);
                }
            }
        };

        mTerminateApplicationTimer = new Timer();
        mTerminateApplicationTimer.scheduleAtFixedRate(task, 60000, 60000);
    }

    /**
     * Cancels the scheduled termination check; does nothing when none is scheduled.
     */
    public static void StopCheckAndTerminateApplication() {
        if (mTerminateApplicationTimer != null) {
            mTerminateApplicationTimer.cancel();
            mTerminateApplicationTimer = null;
        }
    }

    public void checkAndTerminateApplication() {
    }

    /**
     * Drops the active session and its stored copy and cancels the deferral alarm. Unlike
     * actionSessionFinished, it runs no follow-up work and starts no queued session.
     */
    public void actionSessionAborted() {
        Log.i(LOG_TAG, "actionSessionAborted()...");

        try {
            PersistentStore.remove(ActiveSessionInfo.serialVersionUID);
            IDeferPolicy deferPolicy = mDeferrer.getDeferPolicy60();
            if (deferPolicy != null) {
                deferPolicy.cancelAlarm();
                deferPolicy.cleanup();
            }

            activeSessionInfo = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the active session in a fixed order. First, the store and the defer policy are cleaned
     * up. Then a pending transfer takes over and returns early. Otherwise the request policy,
     * periodic check-in and tree service are finalised, job follow-up runs by session type, and
     * the next queued session is started.
     */
    public void actionSessionFinished() {

        int nSessionType = 0;
        if (activeSessionInfo != null) {
            nSessionType = activeSessionInfo.getSessionType();
        }
        Log.i(LOG_TAG, "actionSessionFinished() session type=" + nSessionType);
        // Recorded before the session is cleared; delivery-status sessions are not recorded, see
        // setLastSessionType.
        setLastSessionType(nSessionType);

        try {

            PersistentStore.remove(ActiveSessionInfo.serialVersionUID);
            IDeferPolicy deferPolicy = mDeferrer.getDeferPolicy60();
            if (deferPolicy != null) {
                deferPolicy.cancelAlarm();
                deferPolicy.cleanup();
            }

            activeSessionInfo = null;
            mDSUTrigger = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Starting QDMA transfer service after the session has effectively terminated.

        if ((null != mQDMATransferContants) &&
           (mQDMATransferContants.getCheckQdmaTransfer() == true)) {
            // A flagged transfer runs now, and the rest, including starting queued sessions, is
            // skipped in this call.
            runQDMATransfer();
            return;
        }

        //Finalize Request Policy after session finished
        RequestAcceptPolicy.finish(mApplicationContext);

        // Reschedule the periodic check-in for an all-in-one session or a replaced check-in frequency node.
        if (PeriodicCI.isAllInOneSession() || PeriodicCI.isReplacedCheckInFreqNode()) {
            PeriodicCI.setAllInOneSession(false);
            PeriodicCI.schedule(mApplicationContext);
            PeriodicCI.setReplacedCheckInFreqNode(false);

        }
        MgmTreeService.sessionFinished();
        // A periodic check-in on first boot settles the delivery job, whose client ID comes from
        // the job run state. A cancelled job is reported as cancelled. A job with a pending retry
        // is retried and returns early, leaving the first-boot flag set and the queue untouched.
        // Otherwise the job gets final status 467 and either a new periodic interval or a rerun of
        // its stored request.
        if (nSessionType == DMEConstants.IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION) {
            Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION");

            if (getbFirstBootDLSess() == true) {
                QDMAJobManager jobManager = new QDMAJobManager();
                int[] qdmaJobInfo = jobManager.getQDMAJobRunState();
                Log.i(LOG_TAG, "qdmaJobInfo - Delivery 0:" + qdmaJobInfo[0] + ", 1:" + qdmaJobInfo[1]);
                String clientId = Integer.toString(qdmaJobInfo[0]);
                if (jobManager.getQDMAJobCancel(clientId) < 1) {
                    String clientIdforRetry = jobManager.getQDMAJobRetry();
                    if (null != clientIdforRetry) {
                        int jobStatus = jobManager.getQDMAJobStatus(clientIdforRetry);
                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_LEVEL_RETRY,
                            clientIdforRetry, jobStatus);
                        Log.i(LOG_TAG, "first boot but xtra faild - try to retry");
                        return;
                    }
                    jobManager.setQDMAJobFinalStatus(mApplicationContext, clientId, false,
                        467);
                    jobManager.setQDMAJobRunState(0);
                    if (jobManager.getQDMAJobReqType(mApplicationContext, clientId) > 0) {
                        Log.i(LOG_TAG, "first boot - periodic job done - periodicInterval again .");
                        jobManager.clearQDMAJobRetry();
                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL,
                            clientId, 0);
                    } else {
                        FileDeliveryService.deleteRequestFile(clientId, ".req");
                        Log.i(LOG_TAG, "first boot - on-demand job done, periodicInterval again .");
                        String reqFileStr = QDMAJobService.reStoreReqFile(clientId);
                        if (null != reqFileStr) {
                            QDMAJobService.runQDMAJobReq(jobManager, clientId, reqFileStr,
                                1, 0);
                        }
                    }
                } else {
                    jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_CANCELED,
                        clientId, 200);
                }
            }
            setbFirstBootDLSess(false);
        } else if (nSessionType == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD) {
            // A delivery download looks at the second run-state value. 9 sets final status 467 and
            // restarts the job; 11 only resets the run state and restarts it; any other value
            // leaves the job as it is. Restart means a new periodic interval when the request type
            // is above 0, otherwise a rerun of the stored request.
            Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD");
            QDMAJobManager jobManager = new QDMAJobManager();
            int[] qdmaJobInfo = jobManager.getQDMAJobRunState();
            Log.i(LOG_TAG, "qdmaJobInfo - Delivery 0:" + qdmaJobInfo[0] + ", 1:" + qdmaJobInfo[1]);
            String clientId = Integer.toString(qdmaJobInfo[0]);
            if (jobManager.getQDMAJobCancel(clientId) < 1) {
                if (qdmaJobInfo[1] == 9) {
                    jobManager.setQDMAJobFinalStatus(mApplicationContext, clientId, false,
                        467);
                    Log.i(LOG_TAG, "periodicInterval again .");
                    jobManager.clearQDMAJobRetry();
                    jobManager.setQDMAJobRunState(0);
                    if (jobManager.getQDMAJobReqType(mApplicationContext, clientId) > 0) {
                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL,
                            clientId, 0);
                    } else {
                        String reqFileStr = QDMAJobService.reStoreReqFile(clientId);
                        if (null != reqFileStr) {
                            QDMAJobService.runQDMAJobReq(jobManager, clientId, reqFileStr,
                                1, 0);
                        }
                    }
                } else if (qdmaJobInfo[1] == 11) {
                    Log.i(LOG_TAG, "need to set next periodicInterval - server replaced finalState, "
                        + "clientId:" + clientId);
                    jobManager.setQDMAJobRunState(0);
                    if (jobManager.getQDMAJobReqType(mApplicationContext, clientId) > 0) {
                        Log.i(LOG_TAG, "periodic job done - periodicInterval again .");
                        jobManager.clearQDMAJobRetry();
                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL,
                            clientId, 0);
                    } else {
                        FileDeliveryService.deleteRequestFile(clientId, ".req");
                        Log.i(LOG_TAG, "on-demand job done, periodicInterval again .");
                        String reqFileStr = QDMAJobService.reStoreReqFile(clientId);
                        if (null != reqFileStr) {
                            QDMAJobService.runQDMAJobReq(jobManager, clientId, reqFileStr,
                                1, 0);
                        }
                    }
                }
            } else {
                jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_CANCELED,
                    clientId, 200);
            }
        } else if (nSessionType == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS) {
            // A delivery-status session stops the transfer service, tells the requesting app that
            // the download or upload succeeded, and updates embargoes. Then it retries, restarts
            // or leaves the job. On first boot the job restarts unless the second run-state value
            // is 4; otherwise it restarts only at 9 or above.
            Log.i(LOG_TAG, "actionSessionFinished() IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS");

            // terminate Qdma Transfer service is there is
            terminateQDMATransfService();

            if (mQDMATransferContants != null) {
                // The exec URI decides which result intent is sent; a URI matching neither prefix
                // sends none.
                if (mQDMATransferContants.getExecUri().contains("./Qdma/File/D")) {
                    Log.i(LOG_TAG, "send completed intent to 3rd party app and deliver the file");
                    FileDeliveryService.sessionFinished(mApplicationContext, FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL);

                } else if (mQDMATransferContants.getExecUri().contains("./Qdma/File/U")) {
                    Log.i(LOG_TAG, "send completed intent to 3rd party app about uploading done");
                    FileDeliveryService.sessionFinished(mApplicationContext, FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL);

                }
            }

            QDMAEmbargoesList.updateEmbargoesUpdateDone(mApplicationContext);

            QDMAJobManager jobManager = new QDMAJobManager();
            int[] qdmaJobInfo = jobManager.getQDMAJobRunState();
            Log.i(LOG_TAG, "qdmaJobInfo - delivery_status 0:" + qdmaJobInfo[0] + ", 1:" + qdmaJobInfo[1]);
            String clientId = Integer.toString(qdmaJobInfo[0]);
            if (jobManager.getQDMAJobCancel(clientId) < 1) {
                String clientIdforRetry = jobManager.getQDMAJobRetry();
                if (null != clientIdforRetry) {
                    int jobStatus = jobManager.getQDMAJobStatus(clientIdforRetry);
                    jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_LEVEL_RETRY,
                        clientIdforRetry, jobStatus);
                    Log.i(LOG_TAG, "dl failed exist - need to retry .");
                } else {
                    if (getbFirstBootDLSess() == true) {
                        if (qdmaJobInfo[1] != 4) {
                            jobManager.setQDMAJobRunState(0);
                            if (jobManager.getQDMAJobReqType(mApplicationContext, clientId) > 0) {
                                Log.i(LOG_TAG, "first boot - periodic job done - periodicInterval again .");
                                jobManager.clearQDMAJobRetry();
                                jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL,
                                    clientId, 0);
                            } else {
                                FileDeliveryService.deleteRequestFile(clientId, ".req");
                                Log.i(LOG_TAG, "first boot - on-demand job done, periodicInterval again .");
                                String reqFileStr = QDMAJobService.reStoreReqFile(clientId);
                                if (null != reqFileStr) {
                                    QDMAJobService.runQDMAJobReq(jobManager, clientId, reqFileStr,
                                        1, 0);
                                }
                            }
                        }
                        setbFirstBootDLSess(false);
                    } else if (qdmaJobInfo[1] >= 9) {
                        if (jobManager.getQDMAJobReqType(mApplicationContext, clientId) > 0) {
                            Log.i(LOG_TAG, "periodic job succeed, periodicInterval again .");
                            jobManager.clearQDMAJobRetry();
                            jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL,
                                clientId, 0);
                        } else {
                            FileDeliveryService.deleteRequestFile(clientId, ".req");
                            Log.i(LOG_TAG, "on-demand job succeed, periodicInterval again .");
                            String reqFileStr = QDMAJobService.reStoreReqFile(clientId);
                            jobManager.setQDMAJobRunState(clientId, 0);
                            if (null != reqFileStr) {
                                QDMAJobService.runQDMAJobReq(jobManager, clientId, reqFileStr,
                                    1, 0);
                            }
                        }
                    }
                }
            } else {
                jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_CANCELED,
                    clientId, 200);
            }
            setbFirstBootDLSess(false);
        }

        if (sessionsQueue == null || sessionsQueue.size() == 0) {
            Log.i(LOG_TAG, "(sessionsQueue is null OR sessionsQueue.size() == 0)");
            // With nothing queued, ActiveCareService's handler gets message 1007.
            Message msg = new Message();
            msg.what = 1007;
            Handler handler = ActiveCareService.getServiceHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            }

            if (BackgroundActivity.isActive == false) {
              Log.v(LOG_TAG, "call checkAndTerminateApplication() from actionSessionFinished..");

                checkAndTerminateApplication();
            }
        }

        if ((sessionsQueue != null) && (sessionsQueue.size() > 0)) {
            Log.i(LOG_TAG, "(sessionsQueue is NOT null && sessionsQueue.size() > 0)");
            // The head of the queue is removed and the shortened queue saved before the session
            // starts, so a restart does not run it twice.
            SessionInfo nextSessionFromQueue = sessionsQueue.remove(0);

            try {

                // Storing the sessionsQeue perstently
                Log.i(LOG_TAG, "save session queue to persistent store after session[0] removed from q ");
                if (PersistentStore.get(serialVersionUIDForSessionsQueue) == null) { // First time the object will be stored.
                    PersistentStore.add(serialVersionUIDForSessionsQueue, sessionsQueue);
                } else {
                    PersistentStore.replace(serialVersionUIDForSessionsQueue, sessionsQueue);
                }
                Log.i(LOG_TAG, "save session queue to persistent store DONE ");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Push, notification and bootstrap sessions, and any type without its own branch, get
            // their raw data as extras. The FOTA, periodic check-in and file delivery types start
            // with their action alone and return.
            Intent intent = new Intent(mApplicationContext, ActiveCareService.class);
           if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_WAPPUSH) {
               intent.setAction("com.qualcomm.qti.qdma.WAP_PUSH_RECEIVED");
           } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION) {
                intent.setAction("com.qualcomm.qti.qdma.NOTIFICATION_RECEIVED");
           } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_BOOTSTRAP) {
                  intent.setAction("com.qualcomm.qti.qdma.BOOTSTRAP_RECEIVED");
           } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA) {

                Log.i(LOG_TAG, "Special case for starting UI FOTA from queue. For DM seesion restart and network intelligence.");

                intent.setAction("com.qualcomm.qti.qdma.USER_INITATED_FOTA");

                mApplicationContext.startService(intent);

                return;
            }
            else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA) {
                Log.i(LOG_TAG, "Special case for starting CI FOTA from queue. For DM seesion restart.");
                intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FOTA");

                mApplicationContext.startService(intent);

                return;
            } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION) {
                Log.i(LOG_TAG, "Special case for starting Periodic CI from queue. For DM seesion restart.");
                intent.setAction("com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION");
                mApplicationContext.startService(intent);
                return;
            } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD) {
                Log.i(LOG_TAG, "Special case for starting FileDelivery - DL from queue. For DM seesion restart.");
                intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION");
                mApplicationContext.startService(intent);
                return;
            } else if (nextSessionFromQueue.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_UPLOAD) {
                Log.i(LOG_TAG, "Special case for starting FileDelivery - UP from queue. For DM seesion restart.");
                intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_UPLOAD_ACTION");
                mApplicationContext.startService(intent);
                return;
            } else {

                Log.i(LOG_TAG, " nextSessionFromQueue.getsessionType() : " + nextSessionFromQueue.getSessionType());
            }

            Log.i(LOG_TAG, "actionSessionFinished, data for next session is=" + nextSessionFromQueue.getData());

            intent.putExtra("data",nextSessionFromQueue.getData());
            intent.putExtra("data_ext", true);
            mApplicationContext.startService(intent);
        }
    }

    public boolean isPackageExpired(boolean aIsReboot) {
        return mDeferrer.isPackageExpired(aIsReboot);
    }

    public void deferCleanUp() {
        if (mDeferrer != null) {
            try {
                mDeferrer.deferCleanUp();
            } catch (ACDeferException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signals the phoneCallCheck waiter once the call state is idle while fPhoneCall is still set.
     * It relies on mPhoneCall and mPhoneCallEvent, which phoneCallCheck sets before registering
     * the listener and nulls only after unregistering it.
     */
    private class AppMgrPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state == TelephonyManager.CALL_STATE_IDLE && isPhoneCallActive()) {
                try {
                    mPhoneCall.lock();
                    mPhoneCallEvent.signalAll();
                } finally {
                    mPhoneCall.unlock();
                }
            }
        }
    }

    private void removeSDMAlertActivity () {
        Log.d(LOG_TAG,"Sending intent to SDM alertacitivity. It should get removed for phone call interrupt.");
        Intent intent = new Intent("com.qualcomm.qti.qdma.REMOVE_DMALERT_ACTIVITY");
        sendBroadcast(intent);
    }

    public void setFlagRestartFOTA(boolean flag) {
        Log.i (LOG_TAG, "setFlagRestartFOTA invoked with :" + flag);
        this.fRestartFOTA = flag;
    }

    public boolean getFlagRestartFOTA() {
        return this.fRestartFOTA;
    }

    /**
     * Puts the interrupted FOTA session back at the head of the queue and saves the queue, then
     * ends or interrupts the current session so the restored one runs again. A server-started
     * session keeps its original data and type; other sessions are rebuilt from the given type
     * with no data. ON_BOOT_ACTION checks the data network (with a 180 argument) and finishes the
     * session, which pops the head. AFTER_PHONE_CALL_INTTERUPT asks ActiveCareService to terminate
     * with message 2.
     */
    public void restartFOTA(int whenToRestart, int sessionType, int sessionInitiator ) {
        Log.i(LOG_TAG, "Restart FOTA because of DM session interrupt.");
        Log.i(LOG_TAG, "Restart FOTA SessionInfo, SessionType :" + sessionType +
            "SessionInitiator :" + sessionInitiator);
        Log.v(LOG_TAG, "restartFOTA," + "SessionInitiator :" + sessionInitiator + "SessionType : " +
            sessionType);

        SessionInfo sessionInfo = new SessionInfo();

        try {

            if (activeSessionInfo.getSessionInitiator() == DMEConstants.DM_SESSION_INITIATOR_SERVER) {
                Log.v(LOG_TAG, "restartFOTA," + "SessionData :" + activeSessionInfo.getData());
                sessionInfo.setSessionInfo(activeSessionInfo.getData(),
                    activeSessionInfo.getSessionType(),
                    -1,
                    sessionInitiator);
            } else {
                sessionInfo.setSessionInfo(null,
                    sessionType,
                    -1,
                    sessionInitiator);
            }

            if (sessionsQueue == null) {
                Log.v(LOG_TAG, "restartFOTA," + "sessionsQueue == null");
                sessionsQueue = new Vector<SessionInfo>();
            }

            // Inserted at index 0 so it runs before any other queued session.
            sessionsQueue.insertElementAt(sessionInfo, 0);

            Log.i(LOG_TAG, "save session queue to persistent store...");

            if (PersistentStore.get(serialVersionUIDForSessionsQueue) == null) {
                // First time the object will be stored.
                PersistentStore.add(serialVersionUIDForSessionsQueue, sessionsQueue);
            } else {
                PersistentStore.replace(serialVersionUIDForSessionsQueue, sessionsQueue);
            }

            Log.i(LOG_TAG, "restartUIFOTA,save session queue DONE");

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception from addSession." + e.toString());
        }

        if (ApplicationManager.ON_BOOT_ACTION == whenToRestart) {
            NetworkStat.isDataNetworkAvail(ApplicationManager.getContext(), true,
                180L);
            actionSessionFinished();
        } else if (ApplicationManager.AFTER_PHONE_CALL_INTTERUPT == whenToRestart) {
            terminateSession();
        }
    }

    private void terminateSession() {
        Log.v(LOG_TAG,"Terminate ongoing session, for interrupt during DM session.");

        Message msg = new Message();
        msg.what = 2;
        Handler handler = ActiveCareService.getServiceHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Answers whether an interrupted DM session should resume. With no active session, a stored
     * recovery record is turned into the active session, the record is deleted and true is
     * returned. With an active session, the record is deleted and true is returned only for DM
     * state 1 to 5 with action -1, or, for a user initiator, action 1 as well.
     */
    public boolean isItDMSessionRecovery() {
        Log.i(LOG_TAG, "isItDMSessionRecovery, Invoked.?");

        if (activeSessionInfo == null) {

            Log.v(LOG_TAG, "activeSessionInfo == null");
            SessionInfo persistSessionInfoForDMSessionRecovery =
                (SessionInfo)getSessionInfoForDMSessionRecovery();

            if (persistSessionInfoForDMSessionRecovery != null) {

                int sessionType = 0;
                // The stored action string decides the type; an action other than these five
                // leaves the type at 0.
                if (persistSessionInfoForDMSessionRecovery.getIntentActionForStartingSession().equals("com.qualcomm.qti.qdma.WAP_PUSH_RECEIVED")) {
                    sessionType = DMEConstants.IPTH_SESSION_TYPE_WAPPUSH;
                } else if (persistSessionInfoForDMSessionRecovery.getIntentActionForStartingSession().equals("com.qualcomm.qti.qdma.USER_INITATED_FOTA")) {
                    sessionType = DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA;
                } else if (persistSessionInfoForDMSessionRecovery.getIntentActionForStartingSession().equals("com.qualcomm.qti.qdma.DEVICE_INITIATED_FOTA")) {
                    sessionType = DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA;
                } else if (persistSessionInfoForDMSessionRecovery.getIntentActionForStartingSession().equals("com.qualcomm.qti.qdma.NOTIFICATION_RECEIVED")) {
                    sessionType = DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION;
                } else if (persistSessionInfoForDMSessionRecovery.getIntentActionForStartingSession().equals("com.qualcomm.qti.qdma.BOOTSTRAP_RECEIVED")) {
                    sessionType = DMEConstants.IPTH_SESSION_TYPE_BOOTSTRAP;
                }

                activeSessionInfo = new ActiveSessionInfo();
                try {
                    activeSessionInfo.setActiveSessionInfo(persistSessionInfoForDMSessionRecovery.getData(),
                        sessionType,
                        0,
                        -1,
                        persistSessionInfoForDMSessionRecovery.getSessionInitiator());

                } catch(Exception e) {
                    Log.w(LOG_TAG, "isItDMSessionRecovery, " + e.toString());
                }

                // The record is consumed once used, so a later call does not apply it again.
                removeSessionInfoForDMSessionRecovery();
                return true;
            }
        } else if (activeSessionInfo != null) {

            int dmSessionState = activeSessionInfo.getDMSessionState();
            int activeSessionInitiator = activeSessionInfo.getSessionInitiator();
            int activeSessionAction = activeSessionInfo.getAction();

            Log.i(LOG_TAG, "activeSessionInitiator = " + activeSessionInitiator);

            SessionInfo persistSessionInfoForDMSessionRecovery =
                (SessionInfo)getSessionInfoForDMSessionRecovery();

            if (persistSessionInfoForDMSessionRecovery != null) {
                removeSessionInfoForDMSessionRecovery();
            }

            // Example: a server-started session saved with DM state 3 and action -1 resumes as DM
            // recovery; the same session with action 1 does not.
            if (activeSessionAction == -1 &&
                dmSessionState >= 1 &&
                dmSessionState <= 5 &&
                activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_SERVER) {

                Log.i(LOG_TAG, "isItDMSessionRecovery, true for SDM or NI request.");

                return true;

            } else if ((activeSessionAction == 1 || activeSessionAction == -1 ) &&
                dmSessionState >= 1 &&
                dmSessionState <= 5 &&
                activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_USER) {

                Log.i(LOG_TAG, "isItDMSessionRecovery, true for UI FOTA.");

                return true;

            } else if (activeSessionAction == -1 &&
                dmSessionState >= 1 &&
                dmSessionState <= 5 &&
                activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_DEVICE) {

                Log.i(LOG_TAG, "isItDMSessionRecovery, true for CI FOTA.");

                return true;

            } else if (activeSessionInfo == null &&
                       getSessionInfoForDMSessionRecovery() == null) {

                Log.w(LOG_TAG, "isItDMSessionRecovery, NO.");

                return false;
            }

            Log.w(LOG_TAG, "isItDMSessionRecovery, Which case?");
            return false;
        } else {
            Log.i(LOG_TAG, "isItDMSessionRecovery, activeSessionInfo is NULL.");
        }

        Log.i(LOG_TAG, "isItDMSessionRecovery, return false.");
        return false;
    }

    /**
     * Stores what is needed to restart a DM session after the process dies. For a server push, it
     * keeps the push data, header and MIME type, with the action chosen by MIME type. For device
     * or user starts, it keeps only the matching FOTA action. isItDMSessionRecovery maps these
     * actions back to session types.
     */
    public void persistSessionInfoForDMSessionRecovery(int sessionInitiator,
        Intent wapPushReceiverIntent) {

        Log.v(LOG_TAG, "persistSessionInfoForDMSessionRecovery invoked.");

        SessionInfo sessionInfo = null;

        if (sessionInitiator == DMEConstants.DM_SESSION_INITIATOR_SERVER) {

            Log.v(LOG_TAG, "persistSessionInfoForDMSessionRecovery, DM_SESSION_INITIATOR_SERVER.");

            if (wapPushReceiverIntent == null) {
                Log.w(LOG_TAG, "persistSessionInfoForDMSessionRecovery, wapPushReceiverIntent is NULL.");
                return;
            }

            byte[] wapPushMessageData = wapPushReceiverIntent.getByteArrayExtra("data");
            String wapPushMessageAction = wapPushReceiverIntent.getAction();
            String wapPushMessageMimeType = wapPushReceiverIntent.getType();
            byte[] wapPushMessageHeader = wapPushReceiverIntent.getByteArrayExtra("header");

            // The push data and action are required; the header and MIME type may be null.
            if ((wapPushMessageData == null) || (wapPushMessageAction == null)) {
                Log.w(LOG_TAG, "persistSessionInfoForDMSessionRecovery, wapPushMessageData == null || wapPushMessageAction == null.");
                return;
            }

            if (!("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(wapPushMessageAction))) {

                Log.w(LOG_TAG, "persistSessionInfoForDMSessionRecovery, wapPushMessageAction is WRONG action :." + wapPushMessageAction);
                return;
            }

            // Notification MIME types become NOTIFICATION_RECEIVED. Connectivity and DM wbxml
            // types become BOOTSTRAP_RECEIVED and must pass the parser's integrity check, or
            // nothing is stored. Unknown types are kept as a plain push.
            if ("application/vnd.syncml.notification".equals(wapPushMessageMimeType) ||
                "x-application/vnd.innopath.notification".equals(wapPushMessageMimeType)) {
                wapPushMessageAction = "com.qualcomm.qti.qdma.NOTIFICATION_RECEIVED";
            } else if ("application/vnd.wap.connectivity-wbxml".equals(wapPushMessageMimeType) ||
                       "application/vnd.syncml.dm+wbxml".equals(wapPushMessageMimeType) ||
                       "x-application/vnd.innopath.dm+wbxml".equals(wapPushMessageMimeType)) {

                wapPushMessageAction = "com.qualcomm.qti.qdma.BOOTSTRAP_RECEIVED";

                // Bootstrap message, parse it...
                WAPPushParser wapMsg = new WAPPushParser(mApplicationContext, wapPushMessageHeader, wapPushMessageData);
                if (!wapMsg.isIntegrity()) {
                    Log.w(LOG_TAG, "persistSessionInfoForDMSessionRecovery, Bad bootstrap message, ignore.");
                    return;
                }
            } else {
                Log.e(LOG_TAG, "persistSessionInfoForDMSessionRecovery,WAP push of unknown MIME type");
                wapPushMessageAction = "com.qualcomm.qti.qdma.WAP_PUSH_RECEIVED";
            }

            sessionInfo = new SessionInfo();

            sessionInfo.setSessionInfo(wapPushMessageData, DMEConstants.DM_SESSION_INITIATOR_SERVER,
                wapPushMessageAction, wapPushMessageHeader, wapPushMessageMimeType);

        } else if (sessionInitiator == DMEConstants.DM_SESSION_INITIATOR_DEVICE) {

            Log.v(LOG_TAG, "persistSessionInfoForDMSessionRecovery, DM_SESSION_INITIATOR_DEVICE.");

            sessionInfo = new SessionInfo();

            sessionInfo.setSessionInfo(null, DMEConstants.DM_SESSION_INITIATOR_DEVICE,
                "com.qualcomm.qti.qdma.DEVICE_INITIATED_FOTA", null, null);

        } else if (sessionInitiator == DMEConstants.DM_SESSION_INITIATOR_USER) {

            Log.v(LOG_TAG, "persistSessionInfoForDMSessionRecovery, DM_SESSION_INITIATOR_USER.");

            sessionInfo = new SessionInfo();

            sessionInfo.setSessionInfo(null, DMEConstants.DM_SESSION_INITIATOR_USER,
                "com.qualcomm.qti.qdma.USER_INITATED_FOTA", null, null);
        } else {
            Log.w(LOG_TAG, "persistSessionInfoForDMSessionRecovery, which session initiator ?.");
            return;
        }

        try {

            if (PersistentStore.get(serialVersionUIDForSessionInfoForDMSessionRecovery) == null) {
                PersistentStore.add(serialVersionUIDForSessionInfoForDMSessionRecovery, sessionInfo);
            } else {
                PersistentStore.replace(serialVersionUIDForSessionInfoForDMSessionRecovery, sessionInfo);
            }

            Log.v(LOG_TAG, "persistSessionInfoForDMSessionRecovery, session data saved.");
        } catch (Exception e) {
            Log.w(LOG_TAG,"persistSessionInfoForDMSessionRecovery, persist failed." + e.toString());
        }
    }

    public void removeSessionInfoForDMSessionRecovery() {
        Log.v(LOG_TAG, "removeSessionInfoForDMSessionRecovery, Invoked.");

        try {
            PersistentStore.remove(serialVersionUIDForSessionInfoForDMSessionRecovery);
        } catch (Exception e) {
            Log.w(LOG_TAG,"removeSessionInfoForDMSessionRecovery, remove failed." + e.toString());
        }
    }

    /**
     * Returns null when nothing is stored or when the read fails.
     */
    public Object getSessionInfoForDMSessionRecovery() {
        Log.v(LOG_TAG, "getSessionInfoForDMSessionRecovery, Invoked.");

        Object obj = null;
        try {
            obj = PersistentStore.get(serialVersionUIDForSessionInfoForDMSessionRecovery);
        } catch (Exception e) {
            Log.w(LOG_TAG,"getSessionInfoForDMSessionRecovery, remove failed." + e.toString());
        }

        return obj;
    }

    /**
     * Puts a one-byte token on ConfirmDownloadScreen's UI flow queue; a failure is only logged.
     */
    public void addTokenToSyncQue() {
        byte[] b = {0};
        try {
           ConfirmDownloadScreen.getUIFlowQue().put(b);
        } catch (Exception e){
            Log.v(LOG_TAG, "put to flow sync que exception:" + e.toString());
        }
    }

    /**
     * Blocks until the single permit is free. If the wait is interrupted, the caller continues
     * without holding the permit.
     */
    public void acquireUIFlowSemaphore () {
        try {
            semaphore.acquire();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception happened when acquring semaphore...");
        }
    }

    public void releaseUIFlowSemaphore () {
        semaphore.release();
    }

    /**
     * Start QDMATransferService.
     */
    public static void startQDMATransferService() {
        // Starts the transfer service only if this class has no record of it running;
        // terminateQDMATransfService clears that record.
        Log.i(LOG_TAG, "startQDMATransferService, Invoked.");
        if (mQDMATrnsfSevice == null) {
            mQDMATrnsfSevice = mApplicationContext.startService(new Intent(mApplicationContext, QDMATransferService.class));
        }
    }

    /**
     * Terminate QDMATransferService.
     */
    public static void terminateQDMATransfService() {
        // Stops the service by the component name returned at start, then always clears the
        // record, even when stopService reports that the service was not running.
        Log.i(LOG_TAG, "terminateQDMATransfService() Invoked");
        if (mQDMATrnsfSevice != null) {
            Intent intent = new Intent();
            intent.setComponent(mQDMATrnsfSevice);
            if (mApplicationContext.stopService(intent) == true) {
                Log.i(LOG_TAG, "terminateQDMATransfService() succeed");
            } else {
                Log.e(LOG_TAG, "terminateQDMATransfService() failed");
            }
        }

        mQDMATrnsfSevice = null;
    }

    /**
     * Create and initialize QDMATransferContants.
     */
    public static void startQDMATransferContants(String execUri, String idxs, String dmCorr, String uuid) {
        // Replaces any earlier transfer parameters; runQDMATransfer and the check flag then refer
        // to the new set.
        mQDMATransferContants  = new QDMATransferContants(mApplicationContext);
        mQDMATransferContants.QDMATransferContantsSet(execUri, idxs, dmCorr, uuid);
    }

    public static void runQDMATransfer () {
        if (null != mQDMATransferContants) {
            mQDMATransferContants.runQDMATransfer();
        }
    }

    public static void setCheckRunningQDMATransfer (boolean value) {
        if (null != mQDMATransferContants) {
            mQDMATransferContants.setCheckQdmaTransfer(value);
        }
    }

    /**
     * False while no transfer parameters exist.
     */
    public static boolean getCheckRunningQDMATransfer () {
        boolean ret = false;
        if (null != mQDMATransferContants) {
            ret = mQDMATransferContants.getCheckQdmaTransfer();
        }
        Log.d(LOG_TAG, "getCheckRunningQDMATransfer = " + ret);
        return ret;
    }

    public boolean getBootUpJobReq() {
        Log.d(LOG_TAG, "getBootUpJobReq : " + fBootUpJobReq);
        return fBootUpJobReq;
    }

    public void setBootUpJobReq (boolean value) {
        Log.d(LOG_TAG, "setBootUpJobReq : " + value);
        fBootUpJobReq = value;
    }

    public boolean getbFirstBootDLSess() {
        Log.d(LOG_TAG, "getbFirstBootDLSess : " + fbFirstBootDLSess);
        return fbFirstBootDLSess;
    }

    public void setbFirstBootDLSess (boolean value) {
        Log.d(LOG_TAG, "setbFirstBootDLSess : " + value);
        fbFirstBootDLSess = value;
    }

    /**
     * Clears the download-begin flag in device protected storage and, when client "200" has a run
     * state of 7 or more, clears that job.
     */
    public void clearJobDlData() {
        Log.i(LOG_TAG, "clearJobDlData ");

        SharedPreferences preferences =
            mApplicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences("prefs_dl",0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dl_begin", false);
        editor.commit();

        QDMAJobManager jobManager = new QDMAJobManager();
        if (jobManager.getQDMAJobRunState("200") >= 7) {
            jobManager.clearQDMAJob("200");
        }
    }

    public int getLastSessionType() {
        Log.d(LOG_TAG, "getLastSessionType : " + lastSessionType);
        return lastSessionType;
    }

    public void setLastSessionType (int type) {
        // Delivery-status sessions are skipped, so the value keeps the previous type.
        if (type != DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS) {
            Log.d(LOG_TAG, "setLastSessionType : " + type);
            lastSessionType = type;
        }
    }

    public boolean isQDMAUINoticeDisplayed() {
        Log.d(LOG_TAG, "isQDMAUINoticeDisplayed : " + isQDMAUiNoticeDisplayed);
        return isQDMAUiNoticeDisplayed;
    }

    public void setQDMAUINoticeDisplayed(boolean value) {
        Log.d(LOG_TAG, "setQDMAUINoticeDisplayed : " + value);
        isQDMAUiNoticeDisplayed = value;
    }

    // sets the isFeeNoticeDisplayed flag
    public void setFeeNoticeFlag(boolean flag) {
        Log.v(LOG_TAG, "set fee notice falg ");
        isFeeNoticeDisplayed = flag;
    }

    public boolean getFeeNoticeFlag() {
        return isFeeNoticeDisplayed;
    }

    /* persistable update information begin */
    public PersistableUpdateInfo getPersistableUpdateInfo() {
        // Returns null when nothing is stored or when the read fails.
        PersistableUpdateInfo thePersistableUpdateInfo = null;

        try {
            thePersistableUpdateInfo =
                (PersistableUpdateInfo) PersistentStore.get(PersistableUpdateInfo.serialVersionUID);
        } catch (ApplicationException appException) {
            thePersistableUpdateInfo = null;
            Log.v(LOG_TAG, appException.toString());
        }

        return thePersistableUpdateInfo;
    }

    public void setPersistableUpdateInfo(PersistableUpdateInfo aObj) {
        try {
            PersistentStore.add(PersistableUpdateInfo.serialVersionUID, aObj);
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }

    /**
     * The argument is ignored; removal is by key alone.
     */
    public void removePersistableUpdateInfo(PersistableUpdateInfo aObj) {
        try {
            PersistentStore.remove(PersistableUpdateInfo.serialVersionUID);
        } catch (ApplicationException appException) {
            Log.v(LOG_TAG, appException.toString());
        }
    }
    /* persistable update information end */

    public UpdateManager updateManager() {
        return mUpdateMgr;
    }

    public DownloadManager downloadManager() {
        return mDownloadMgr;
    }

    public Deferrer deferrer() {
        return mDeferrer;
    }
}
