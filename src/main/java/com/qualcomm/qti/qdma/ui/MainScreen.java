/*
 * Shows the home screen that runs a user-started update check, or finishes at once when a stored
 * session should be resumed instead. onCreate checks the phone-state permission and classifies the
 * stored session into sessionState. When sessionState is UNKNOWN it shows the layout and runs
 * launchCheckForUpdate on a worker thread; otherwise it finishes, and onDestroy launches the
 * screen that matches the session. checkNew starts CheckForUpdateInBackGround, which checks
 * connectivity and starts ActiveCareService; results come back as broadcasts to
 * CheckForUpdateEventListener, which is registered in onResume. The synchronized
 * onCheckForUpdateDlgDismissed turns the stored result, network message or init-failure message
 * into one alert or toast, and the dismissal of that alert reaches onDismiss, which finishes the
 * activity.
 */
package com.qualcomm.qti.qdma.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.AppUncaughtExceptionHandler;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.update.UpdateScreenLauncher;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.ScreenOn;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MainScreen</code> class represents home screen of QDMA
 * Application.
 */
public class MainScreen extends Activity implements DialogInterface.OnDismissListener
{
    /**
     * Broadcast action for an engine start-up failure; the listener turns it into an error toast,
     * but only while a check is in progress.
     */
    public static final String INIT_DME_FAIL_EVENT = "com.qualcomm.qti.qdma.INIT_DME_FAIL_EVENT";

    public static final String CHECK_WIFI_REQUIRED_FLAG = "CheckWifiRequired";

    /* ************************************ */
    /*    Private Attributes                */
    /* ************************************ */

    private final String LOG_TAG = "MainScreen";

    /**
     * Volatile because the UI thread, worker threads and the receiver all read or write it. It is
     * set by launchCheckForUpdate and checkNew and cleared at the end of
     * onCheckForUpdateDlgDismissed, so it gates both result handling and the service start.
     */
    private volatile boolean isCheckForUpdateInProgress = false;

    /**
     * Dismiss reason passed only by onBackPressed; every other caller passes PLACE_HOLDER, so this
     * value alone selects the cancel path.
     */
    private final short ON_BACK_KEY_CHECK_FOR_UPDATE_CANCELLED = 101;

    /**
     * Value -1, used both as "no value" for the result fields and as the ordinary dismiss reason.
     */
    private final short PLACE_HOLDER = -1;

    /**
     * Holds either the download-error alert or the session-interruption alert, because both
     * launchers store into this field; onDismiss clears it.
     */
    private UserAlert mErrorAlert = null;

    private ErrorToast mErrorToast = null;

    private DeviceUpToDate mDeviceUpToDateAlert = null;

    private NetworkNotAvailable mNoDataConnectionAlert = null;

    /**
     * Set only by launchDownloadInProgressAlert. onDestroy and remove dismiss just the first
     * non-null alert, in the order update-available, error, up-to-date, no-data.
     */
    private UserAlert mDeviceUpdateAvailableAlert = null;

    /**
     * onDismiss compares the dialog's runtime class name with these strings, so renaming or moving
     * any of these dialog classes silently changes which branch of onDismiss runs.
     */
    private final String CLASS_NAME_DLG_CHECK_FOR_UPDATE = "com.qualcomm.qti.qdma.ui.DlgCheckForUpdate";

    private final String CLASS_NAME_DLG_DEVICE_UP_TO_DATE = "com.qualcomm.qti.qdma.ui.DeviceUpToDate";

    private final String CLASS_NAME_NO_DATA_CONNECTION = "com.qualcomm.qti.qdma.ui.NetworkNotAvailable";

    private final String CLASS_NAME_ERROR_TOAST = "com.qualcomm.qti.qdma.ui.ErrorToast";

    private final String CLASS_NAME_USER_ALERT = "com.qualcomm.qti.qdma.ui.UserAlert";

    private final String CLASS_NAME_DLG_WIFI_SWITCH = "com.qualcomm.qti.qdma.ui.DlgWifiSwitch";

    /**
     * Reset by checkNew before each check and set by the listener when a result arrives. While it
     * is true, onCheckForUpdateDlgDismissed takes the result path ahead of the network and
     * init-failure paths.
     */
    private volatile boolean mfUpdateResultAvailable = false;

    /**
     * The application object, cast from getApplicationContext in onCreate.
     */
    private ApplicationManager mAppMgr = null;

    private Handler handler;

    /**
     * Read while the activity is constructed, so ApplicationManager.getContext() must already be
     * available then; the cast to short truncates configured values above 32767. Used for the full
     * alerts.
     */
    private short mAlertDuration = (short) ConfigResourceUtil.getInt(
            ApplicationManager.getContext(), R.string.STR_ALERT_DURATION_IN_SECONDS);

    /**
     * Duration for ErrorToast only.
     */
    private short mAlertShortDuration = (short) ConfigResourceUtil.getInt(
            ApplicationManager.getContext(), R.string.STR_ALERT_SHORT_DURATION_IN_SECONDS);

    /**
     * A non-null value means the receiver is registered. Every unregister path nulls it, because
     * unregistering the same receiver twice makes Android throw IllegalArgumentException.
     */
    private CheckForUpdateEventListener listener = null;

    /**
     * Holds a localized message that onCheckForUpdateDlgDismissed compares with the same resource
     * strings. That comparison picks the no-network alert or the roaming toast.
     */
    private String networkNotAvailableOrInRoaming = null;
    
    /**
     * Init-failure message set by the listener; cleared after its toast is launched.
     */
    private String initDMEFail = null;

    /**
     * State extra of the last result broadcast, or -1 when the extra is absent.
     */
    private int mUpdateResultState = PLACE_HOLDER;

    /**
     * Action extra of the last result broadcast, or -1 when the extra is absent.
     */
    private int mUpdateResultAction = PLACE_HOLDER;

    /**
     * Decided once in onCreate by isActiveSession. UNKNOWN means no session to resume, so the main
     * screen is shown; onDestroy branches on this value.
     */
    private int sessionState = PLACE_HOLDER;
    
    /**
     * Set by checkPermissions; onCreate stops when it is false.
     */
    private boolean fPermissionGranted;
    /**
     * Wake-lock helper created by accuireScreen when a check starts. onResume re-takes the bright
     * lock, onPause drops to the CPU-only lock, and releaseScreen frees it.
     */
    private ScreenOn mScreenOn = null;

    /**
     * Static, so every instance shares it. onCreate clears it when a session is active, and
     * onDestroy releases the UI-flow semaphore when it is set.
     */
    private static boolean fConfirmDownloadScreen = false;

    /**
     * Values of sessionState; UNKNOWN is -1 and also the initial value through PLACE_HOLDER.
     */
    private static final int PREVIOUS_SESSION_RUNNING = 1;

    private static final int WAITING_FOR_UPDATE_CONFRM = 2;

    private static final int UNKNOWN = -1;

    /* ************************************ */
    /* Public Methods */
    /* ************************************ */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(LOG_TAG, "onCreate() invoked.");
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // The application class must be ApplicationManager, or this cast throws
        // ClassCastException.
        mAppMgr = (ApplicationManager) getApplicationContext();

        if (mAppMgr == null)
        {
            Log.v(LOG_TAG, "mAppMgr is NULL...so no use of showing main screen.");
            finish();
            return;
        }

        // When the permission is missing, checkPermissions has already started
        // GetPermissionActivity and called finish, and the check below returns.
        checkPermissions();

        if (!fPermissionGranted) {
            Log.v(LOG_TAG, "Permission not granted.");
            finish();
            return;
        }

        // Must run after mAppMgr is set, because isActiveSession calls into it and may abort or
        // finish the stored session.
        isActiveSession();
        Log.i(LOG_TAG, "sessionState=" + sessionState);
        // Any known state finishes at once and leaves the real work to onDestroy. Clearing the
        // confirm flag here keeps onDestroy from releasing the UI-flow semaphore for this instance
        // unless something sets the flag again meanwhile.
        if (sessionState != UNKNOWN) {
            Log.i(LOG_TAG, "Application has an active session.");
            fConfirmDownloadScreen = false;
            finish();
        } else {
            Log.i(LOG_TAG, "sessionState is UNKNOWN");
            setContentView(R.layout.mainscreen);
            Log.i(LOG_TAG, "invoking checkForUpdate()");
            // launchCheckForUpdate, and through it CheckWifi and checkNew, run on this worker
            // thread rather than the UI thread.
            Runnable mTask = new checkForUpdate();
            Thread mThread = new Thread(mTask);
            mThread.start();
            // Registered as the current activity only on this path; onDestroy clears it only when
            // sessionState is UNKNOWN.
            mAppMgr.setCurrentActivity(this);
        }
    }

    /**
     * Checks only READ_PHONE_STATE. When it is denied, GetPermissionActivity is started from the
     * application context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an
     * activity, and this screen finishes.
     */
    public void checkPermissions()
    {
        int res = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        if (res == PackageManager.PERMISSION_GRANTED) {
            fPermissionGranted = true;
            return;
        } else {
            fPermissionGranted = false;
        }

        Intent launchGetPermission = new Intent(mAppMgr, GetPermissionActivity.class);
        launchGetPermission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAppMgr.startActivity(launchGetPermission);
        finish();
    }

    /**
     * Scans the running services and returns true if any entry matches both the package and the
     * class name. The loop does not stop at the first match, but the result is the same.
     */
    private boolean isServiceRunning(final String pkg, final String svc)
    {
        Log.i(LOG_TAG, "isServiceRunning() is invoked.");
        boolean isServiceRunning = false;
        ActivityManager am = (ActivityManager) MainScreen.this
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++)
        {
            if (pkg.equals(services.get(i).service.getPackageName()) &&
                    svc.equals(services.get(i).service.getClassName()))
            {
                isServiceRunning = true;
            }
        }

        Log.i(LOG_TAG, "Service is" + (isServiceRunning ? "" : " not") + " running");
        return isServiceRunning;
    }

    /**
     * Returns true when this class is the top activity of some running task. Each alert launcher
     * calls it first, so no dialog is built once the screen has left the task list.
     */
    private boolean isMainScreenActivityRunning()
    {
        Log.i(LOG_TAG, "isMainScreenActivityRunning() is invoked.");
        ArrayList<String> runningactivities = new ArrayList<String>();
        ActivityManager am = (ActivityManager) this.getBaseContext()
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> services = am.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++)
        {
            // Inserting at index 0 reverses the list order, which has no effect on the contains
            // check below.
            runningactivities.add(0, services.get(i).topActivity.toString());
        }

        // Relies on the ComponentName.toString format "ComponentInfo{package/class}"; a change of
        // package or class name makes this always false.
        if ( runningactivities
                .contains("ComponentInfo{com.qualcomm.qti.qdma/com.qualcomm.qti.qdma.ui.MainScreen}"))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Classifies the stored session into sessionState. With no stored session, or on the first
     * branch, sessionState stays UNKNOWN and the main screen runs a new check. The branches are
     * tried in order, so a user-started check-for-update session with a DM state other than 1
     * never reaches the later tests.
     */
    private void isActiveSession()
    {
        Log.v(LOG_TAG, "isActiveSession called.");
        ActiveSessionInfo activeSessionInf = ApplicationManager.getActiveSession();

        if (activeSessionInf != null)
        {
            Log.v(LOG_TAG, "Application manager has an activesession.");

            int dmSessionState = activeSessionInf.getDMSessionState();
            int activeSessionInitiator = activeSessionInf.getSessionInitiator();
            int activeSessionAction = activeSessionInf.getAction();

            if ((dmSessionState != 1) &&
                    (activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_USER)
                    && (activeSessionAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE))
            {
                Log.v(LOG_TAG,
                        "Application waiting for for 1 minute after phone call is over.");
                Log.v(LOG_TAG,
                        "Application invoked by user, stop timer and terminate current session.");
                // Clears the restart flag and leaves sessionState UNKNOWN, so the user's new
                // launch replaces the waiting session.
                mAppMgr.setFlagRestartFOTA(false);
                Log.v(LOG_TAG, "Now show main screen.");
            }
            else if (((activeSessionInf.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION) ||
                        (activeSessionInf.getSessionType() == DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA))
                        && (activeSessionInf.getAction() != ActiveSessionInfo.ACTION_UPDATE))
            {
                // A notification or device-started session counts as running unless its action is
                // an update, which falls through to the later branches.
                Log.v(LOG_TAG,
                        "Application manager has an active session with NI or DI SESSION_RUNNING.");
                sessionState = PREVIOUS_SESSION_RUNNING;
            }

            else
            {
                activeSessionInf.activeSessionDescription();

                if ((activeSessionInf.getAction() == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) ||
                    (activeSessionInf.getAction() == ActiveSessionInfo.ACTION_DWNLD))
                {
                    Log.i(LOG_TAG, "ActiveSessionInf.getState=" +
                        activeSessionInf.getState());

                    // State 3 without the progress-bar service running, or state 2 without
                    // ConfirmDownloadScreen active, is treated as left over from a stopped process
                    // and yields UNKNOWN. Any other state of these two actions counts as a running
                    // session.
                    if ((activeSessionInf.getState() == 3) &&
                            !isServiceRunning("com.qualcomm.qti.qdma",
                                    "com.qualcomm.qti.qdma.ui.NotifyingDownloadProgressBarService"))
                    {
                        Log.v(LOG_TAG,
                                "Application was probably force-stopped by the user previously when it was in download progress state.");
                        sessionState = UNKNOWN;
                    }
                    else if ( (activeSessionInf.getState() == 2) &&
                            !ConfirmDownloadScreen.isActive() )
                    {
                        Log.v(LOG_TAG,
                            "Application was probably force-stopped by the user previously when it was in download descriptior received state.");
                        sessionState = UNKNOWN;
                    } else {
                        Log.v(LOG_TAG,
                                "Application manager has an active session with PREVIOUS_SESSION_RUNNING.");
                        sessionState = PREVIOUS_SESSION_RUNNING;
                    }
                }
                else if (activeSessionInf.getAction() == ActiveSessionInfo.ACTION_UPDATE)
                {
                    // An update waiting for confirmation (3) or deferred (4) is shown again, as
                    // onDestroy does for both; any other state leaves sessionState UNKNOWN, so the
                    // main screen is shown.
                    if (activeSessionInf.getState() == ActiveSessionInfo.ACTION_UPDATE_STATE_WAITING_FOR_CNFRM || activeSessionInf.getState() == ActiveSessionInfo.ACTION_UPDATE_STATE_DEFFERED)
                    {
                        Log.v(LOG_TAG,
                            "Application manager has an active session with WAITING_FOR_UPDATE_CONFRM.");
                        // Even a waiting or deferred update falls back to UNKNOWN when the engine
                        // is not waiting for confirmation and ActiveCareService is not running.
                        // The session is aborted first, so the new check does not find it.
                        sessionState = WAITING_FOR_UPDATE_CONFRM;
                        if ( !mAppMgr.isDMEWaitingForUpdateConfirmation() &&
                                ActiveCareService.get() == null )
                        {
                            Log.e(LOG_TAG, "probably the application was forced stopped... clean up session data...");
                            mAppMgr.actionSessionAborted();
                            sessionState = UNKNOWN;
                        }
                    }
                }
                else if (activeSessionInf.getAction() == -1)
                {
                    Log.w(LOG_TAG, "Application manager has an active session with UNKNOWN STATE.");
                    // Action -1 closes the stored session but leaves sessionState UNKNOWN, so the
                    // main screen is still shown.
                    mAppMgr.actionSessionFinished();
                }

                else
                {
                    Log.v(LOG_TAG, "MUST NOT HAVE THIS LOG.");
                }
            }
        }
    }

    /**
     * Takes a bright-screen lock that also holds the CPU for the length of the check; each call
     * builds a new ScreenOn.
     */
    private void accuireScreen() {
        Log.v(LOG_TAG, "accuireScreen() invoked.");
        mScreenOn = new ScreenOn();
        mScreenOn.accuireWithCPU(ScreenOn.BRIGHT);
    }

    /**
     * Nulls the field after release, so a second call does nothing.
     */
    private void releaseScreen() {
        Log.v(LOG_TAG, "releaseScreen() invoked.");
        if (mScreenOn != null) {
            mScreenOn.release();
            mScreenOn = null;
        }
    }

    @Override
    protected void onResume()
    {
        Log.v(LOG_TAG, "onResume() invoked.");
        super.onResume();

        // The lock exists only once a check has started, so a resume before that takes no lock.
        if (mScreenOn != null) {
          mScreenOn.accuireWithCPU(ScreenOn.BRIGHT);
        }

        Log.v(LOG_TAG, "Registering CheckForUpdateEventListener");
        // A fresh receiver each resume, paired with the unregister in onPause. One receiver is
        // registered under both actions, so a single unregisterReceiver removes both
        // registrations.
        listener = new CheckForUpdateEventListener();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
        registerReceiver(listener, new IntentFilter(
                "com.qualcomm.qti.qdma.CHECK_FOR_UPDATE_RESULT_EVENT"),
                Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(listener, new IntentFilter(
                MainScreen.INIT_DME_FAIL_EVENT),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause()
    {
        Log.v(LOG_TAG, "onPause() invoked.");

        Log.v(LOG_TAG, "HOME key pressed for check new screen, cancel the session if any..");
        // Going through onBackPressed means leaving the screen by any route cancels an in-progress
        // check and finishes the activity, so this screen does not survive a pause.
        onBackPressed();
        super.onPause();

        if (mScreenOn != null) {
          // Drops to a CPU-only lock, so work already started can go on with the screen off.
          mScreenOn.accuireOnlyCPU();
        }

        if (listener != null)
        {
            Log.v(LOG_TAG, "Unregistering CheckForUpdateEventListener");
            unregisterReceiver(listener);
            listener = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.v(LOG_TAG, "onDestroy() invoked.");
        super.onDestroy();

        if (isFinishing())
        {
            Log.v(LOG_TAG, "Main Screen finishing in destroy.");
        }

        // Frees the wake lock before the dialogs are dismissed; releaseScreen does nothing if it
        // was already freed.
        releaseScreen();

        // The toast is dismissed separately from the alert chain below.
        if (mErrorToast != null)
        {
            mErrorToast.dismiss();
        }

        // Only the first non-null alert in this chain is dismissed, matching the order used by
        // remove.
        if (mDeviceUpdateAvailableAlert != null)
        {
            mDeviceUpdateAvailableAlert.dismiss();
        }
        else if (mErrorAlert != null) {
            mErrorAlert.dismiss();
        }
        else if (mDeviceUpToDateAlert != null)
        {
            mDeviceUpToDateAlert.dismiss();
        }
        else if (mNoDataConnectionAlert != null)
        {
            mNoDataConnectionAlert.dismiss();
        }
        else if (isCheckForUpdateInProgress == true)
        {
            // simply dismiss the check for update
            // dialog.
            isCheckForUpdateInProgress = false;
        }

        if (listener != null)
        {
            unregisterReceiver(listener);
            listener = null;
            Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
        }
        // All follow-up work is wrapped, so any exception here is only logged and does not escape
        // onDestroy.
        try{
        if(sessionState==UNKNOWN){
            // No session to resume: the screen deregisters itself and lets the application decide
            // whether to terminate.
            mAppMgr.setCurrentActivity(null);

            ApplicationManager mGetAppMgr =
                (ApplicationManager) ApplicationManager.getContext();
            if (mGetAppMgr != null) {
                Log.v(LOG_TAG,
                        "call checkAndTerminateApplication() from MainScreen..");
                mGetAppMgr.checkAndTerminateApplication();
            }
        } else if (sessionState==PREVIOUS_SESSION_RUNNING) {
            // The session is read again because it may have changed since onCreate.
            ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
            if (activeSessionInfo != null)
            {
                // State 2 needs the download confirmation screen. If the engine is not initialized
                // and the service is not running, the service is started with the init action;
                // otherwise ConfirmDownloadScreen is opened with the application's result
                // receiver.
                if (activeSessionInfo.getState() == 2)
                {
                    Log.v(LOG_TAG, "Need to show download confirmation screen.");
                    if ( !mAppMgr.isDMEInitialzed() &&
                            ActiveCareService.get() == null )
                    {
                        Log.v(LOG_TAG, "Start service for showing download confirmation screen.");
                        Intent in = new Intent("com.qualcomm.qti.qdma.INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING",null,
                        ApplicationManager.getContext(), ActiveCareService.class);

                        ComponentName name = ApplicationManager.getContext().startService(in);
                        Log.v(LOG_TAG, "ActiveCareService start result : " +name.toString());
                    }
                    else
                    {
                        Log.v(LOG_TAG, "Show download confirmation screen.");
                        Intent confirmDownloadIntent = new Intent(ApplicationManager.getContext(), ConfirmDownloadScreen.class);
                        confirmDownloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        confirmDownloadIntent.putExtra("com.qualcomm.qti.qdma.ResultReceiver",mAppMgr.getConfirmDownloadResult());
                        ApplicationManager.getContext().startActivity(confirmDownloadIntent);
                    }
                }
                else
                {
                    // Any other state of a running session shows the session-in-progress dialog
                    // through BackgroundActivity.
                    Log.v(LOG_TAG, "Show session already in progress dialog.");
                    Intent launchSessionRuningToast = new Intent(ApplicationManager.getContext(),
                            BackgroundActivity.class);
                    launchSessionRuningToast.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchSessionRuningToast.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY",BackgroundActivity.DIALOG_SESSION_ALREADY_IN_PROGRESS);
                    ApplicationManager.getContext().startActivity(launchSessionRuningToast);
                }
            }
            else{
                Log.v(LOG_TAG, "activeSessionInfo is null.");
            }
        }
        else if (sessionState==WAITING_FOR_UPDATE_CONFRM) {

            // If the engine is not initialized, the service is started when absent, and the
            // boot-processed flag is set only if startService returned a component. If the service
            // is already present, the session-in-progress dialog is shown.
            if(!mAppMgr.isDMEInitialzed())
            {
                if (ActiveCareService.get() == null)
                {
                    Log.v(LOG_TAG, "Start service for showing update screen.");
                    Intent in = new Intent("com.qualcomm.qti.qdma.INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING",null,
                    ApplicationManager.getContext(), ActiveCareService.class);

                    ComponentName name = ApplicationManager.getContext().startService(in);
                    if (name != null)
                    {
                        Log.v(LOG_TAG, "ActiveCareService start result : " +name.toString());
                        mAppMgr.setBootProcessed(true);
                    }
                } else {
                    Log.v(LOG_TAG, "Activecare service already started."
                            + "DME is not yet initialized."
                            + "Show session in progress.");
                    mAppMgr.showBlurActivity(BackgroundActivity.DIALOG_SESSION_ALREADY_IN_PROGRESS);
                }
            }
            else{
                Log.v(LOG_TAG, "Application Invoked. Active session has a update action going on.");

                ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
                if (activeSessionInfo != null)
                {
                    int updateState = activeSessionInfo.getState();
                    Log.v(LOG_TAG, "Action update, Update State :"+updateState);

                    if((updateState == ActiveSessionInfo.ACTION_UPDATE_STATE_FAILED) ||
                       (updateState == ActiveSessionInfo.ACTION_UPDATE_STATE_SUCCESS))
                    {
                        // Show corresponding progress.
                        Activity currentActivity = mAppMgr.getCurrentActivity();

                        // Only when the current activity is a background activity.
                        if(currentActivity != null && (currentActivity instanceof BackgroundActivity)) {
                            Log.v(LOG_TAG, "Show blur activity.");

                            if(updateState == ActiveSessionInfo.ACTION_UPDATE_STATE_FAILED){
                                mAppMgr.showBlurActivity(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_FAILURE);
                            }
                            else{
                                mAppMgr.showBlurActivity(BackgroundActivity.DIALOG_FIRMWARE_UPDATE_SUCCESS);
                            }
                        }
                    }
                    else if((updateState == ActiveSessionInfo.ACTION_UPDATE_STATE_DEFFERED) ||
                            (updateState == ActiveSessionInfo.ACTION_UPDATE_STATE_WAITING_FOR_CNFRM))
                    {
                        // A waiting or deferred update is shown again through the update screen,
                        // unless neither the engine is waiting nor the service is running; in that
                        // case only the in-progress dialog appears.
                        if ( !mAppMgr.isDMEWaitingForUpdateConfirmation() &&
                                ActiveCareService.get() == null )
                        {
                            Log.v(LOG_TAG, "Launch session already in progress.");
                            mAppMgr.showBlurActivity(BackgroundActivity.DIALOG_SESSION_ALREADY_IN_PROGRESS);
                        }
                        else
                        {
                            Log.v(LOG_TAG, "Launch update screen from Main Screen.");

                            UpdateScreenLauncher.showUpdateScreen(
                                    ApplicationManager.getContext(),
                                    "INPUT_UPDATE_SCREEN_PKG_SUB_ACTION",
                                    "VALUE_INPUT_UPDATE_SCREEN_CALLED_FROM_APP_ICON");
                        }
                    }
                    else{
                        Log.v(LOG_TAG, "Session in progress.... Action is update.");
                        mAppMgr.showBlurActivity(BackgroundActivity.DIALOG_SESSION_ALREADY_IN_PROGRESS);
                    }
                }
                else {
                    Log.v(LOG_TAG, "Why this log ?.");
                }
            }
        }
        Log.v(LOG_TAG, "Destroyed.");

        Log.v(LOG_TAG, "Notify that mainscreen is removed...");
        // The semaphore is released only when the static confirm-screen flag is set at destroy
        // time.
        if ( MainScreen.getConfirmScreenFlag() ) {
            ApplicationManager.getInstance().releaseUIFlowSemaphore();
        }
        } catch (Exception e) {
            Log.i(LOG_TAG, "exception during MainScreen onDestroy...");
        }
        Log.v(LOG_TAG, "Notify that mainscreen is removed...done");
    }

    /**
     * The application calls remove when it wants the main screen to be
     * removed.
     */
    public void remove()
    {
        // Dismisses the first non-null alert in the same order as onDestroy and then finishes. If
        // that alert's dismissal reaches onDismiss, its branch calls finish again.
        Log.i(LOG_TAG, "remove() invoked.");
        if (mDeviceUpdateAvailableAlert != null)
        {
            // remove DownloadInProgressAlert.
            mDeviceUpdateAvailableAlert.dismiss();
        }
        else if (mErrorAlert != null)
        {
            // remove ErrorAlert.
            mErrorAlert.dismiss();
        }
        else if (mDeviceUpToDateAlert != null)
        {
            // Remove DeviceUpToDateAlert.
            mDeviceUpToDateAlert.dismiss();
        }
        else if (mNoDataConnectionAlert != null)
        {
            // Remove NoNetworkConnectionAlert.
            mNoDataConnectionAlert.dismiss();
        }
        else if (isCheckForUpdateInProgress == true)
        {
            /*
             * Simply dismiss the check for update dialog.
             */
            Log.v(LOG_TAG, "Set flag isCheckForUpdateInProgress to false.");
            isCheckForUpdateInProgress = false;
        }

        // Finish self
        finish();
    }

    /* ************************************ */
    /* Private Methods */
    /* ************************************ */

    private void launchCheckForUpdate()
    {
        // The screen lock is taken before anything else, and messages from an earlier check are
        // cleared so they cannot be replayed by onCheckForUpdateDlgDismissed.
        accuireScreen();
        networkNotAvailableOrInRoaming = null;
        initDMEFail = null;
        boolean checkForUpdateDlgLaunched = false;
         Log.i(LOG_TAG, "launchCheckForUpdate Invoked");

        // CheckWifi decides whether a Wi-Fi prompt applies; OnBeginOfSession returns true when it
        // has shown its own dialog.
        boolean isCheckWifiRequiredFlag = CheckWifi.isCheckWifiRequired(this);
        Log.i(LOG_TAG, "launchCheckForUpdate, isCheckWifiRequiredFlag :" +isCheckWifiRequiredFlag );
        if (isCheckWifiRequiredFlag)
        {
            // When CheckWifi shows its own dialog, the check is not started here.
            // isCheckForUpdateInProgress stays false until YES on the Wi-Fi dialog calls checkNew,
            // which sets it.
            checkForUpdateDlgLaunched = CheckWifi.OnBeginOfSession(this, (short) 6, null );
           Log.i(LOG_TAG, "launchCheckForUpdate, checkForUpdateDlgLaunched :" +checkForUpdateDlgLaunched );
        }

        // Goto to check for new update.
        if (checkForUpdateDlgLaunched == false)
        {
            // No dialog was shown, so the check starts directly; checkNew sets the flag again
            // itself.
            Log.i(LOG_TAG, "launchCheckForUpdate, checkForUpdateDlgLaunched == false." );
            isCheckForUpdateInProgress = true;
            // Not required to switch to wifi. checkNew will check for network
            // connection and
            // launch no data connection alert.
            checkNew();
        }
    }

    /**
     * Public so the Wi-Fi dialog can start the check. The flags are set before the thread starts,
     * so a result left over from an earlier check is not taken as this check's result.
     */
    public void checkNew()
    {
        Log.v(LOG_TAG, "checkNew() invoked.");
        isCheckForUpdateInProgress = true;
        mfUpdateResultAvailable = false;

        CheckForUpdateInBackGround AppAliveNotifier =
                new CheckForUpdateInBackGround();

        Thread mThread = new Thread(AppAliveNotifier);
        mThread.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Routes by the dialog's runtime class name, compared with the CLASS_NAME constants.
        Log.w(LOG_TAG, "dialog dismissed:" + dialog.getClass().getName());

        if (dialog.getClass().getName().equals(CLASS_NAME_DLG_CHECK_FOR_UPDATE))
        {
            Log.v(LOG_TAG, "Dialog check for update dismissed.");
            // Frees the screen lock, then handles whatever the check has produced so far.
            releaseScreen();
            onCheckForUpdateDlgDismissed(PLACE_HOLDER);
        }
        else if (dialog.getClass().getName().equals(CLASS_NAME_DLG_DEVICE_UP_TO_DATE))
        {
            Log.v(LOG_TAG, "DeviceUpToDateAlert dismissed.");

            // Clears the reference, unregisters the listener if still registered and finishes; the
            // no-data branch below does the same.
            if (mDeviceUpToDateAlert != null)
            {
                mDeviceUpToDateAlert = null;
            }
            if (listener != null)
            {
                unregisterReceiver(listener);
                listener = null;
                Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
            }

            finish();
        }
        else if (dialog.getClass().getName().equals(CLASS_NAME_NO_DATA_CONNECTION))
        {
            Log.v(LOG_TAG, "No data connection alert dismissed.");

            if (mNoDataConnectionAlert != null)
            {
                mNoDataConnectionAlert = null;
            }

            if (listener != null)
            {
                unregisterReceiver(listener);
                listener = null;
                Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
            }

            finish();
        }

        else if (dialog.getClass().getName().equals(CLASS_NAME_USER_ALERT))
        {
            // UserAlert backs both error alerts and the update-available alert. The error
            // reference is cleared first when both are set.
            if (mErrorAlert != null)
            {
                Log.v(LOG_TAG, "ErrorAlert dismissed.");
                mErrorAlert = null;
            }

            else if (mDeviceUpdateAvailableAlert != null)
            {
                Log.v(LOG_TAG, "DeviceUpdateAvailableAlert dismissed.");
                mDeviceUpdateAvailableAlert = null;
            }

            Log.v(LOG_TAG, "Finished main screen activity.");

            if (listener != null)
            {
                unregisterReceiver(listener);
                listener = null;
                Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
            }
            finish();
        }

        else if (dialog.getClass().getName().equals(CLASS_NAME_DLG_WIFI_SWITCH))
        {
            // Dismiss reasons 2 and 3 finish the session and the screen. Any other reason leaves
            // the activity open, for example when the Wi-Fi dialog goes on to checkNew.
            if (DlgWifiSwitch.dismissReason() == 2 ||
                DlgWifiSwitch.dismissReason() == 3)
            {
                Log.i(LOG_TAG, "Finish main screen activity since NO selected for wifi switch screen");
                mAppMgr.actionSessionFinished();
                finish();
            }
        }

        else if (dialog.getClass().getName().equals(CLASS_NAME_ERROR_TOAST))
        {
            Log.v(LOG_TAG, "Finished main screen activity.");
            // Reached when an error or roaming toast is dismissed, which ends the screen.
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Passes the back reason so a check in progress is cancelled instead of processed, then
        // always finishes.
        onCheckForUpdateDlgDismissed(ON_BACK_KEY_CHECK_FOR_UPDATE_CANCELLED);
        finish();
    }

    /**
     * Synchronized on the activity, the same lock the background thread holds around the service
     * start. A cancel therefore runs either entirely before that start or after it. Cases are
     * tried in order: back press, available result, network message, init failure.
     */
    private synchronized void onCheckForUpdateDlgDismissed(int dismissReason)
    {
        Log.v(LOG_TAG, "onCheckForUpdateDlgDismissed() Invoked.");

        // Makes later calls for the same check return at once, because the flag is cleared at the
        // end. Example: a result broadcast is processed, then a back press arrives and does
        // nothing here.
        if (isCheckForUpdateInProgress == false)
        {
            return;
        }

        if (dismissReason == ON_BACK_KEY_CHECK_FOR_UPDATE_CANCELLED)
        {
            Log.v(LOG_TAG, "Check for update dismissed by user.");

            // With a stored session, its state is set to cancelled for a check or a download and
            // saved; the listener is unregistered only when there is no stored session.
            if (mAppMgr.isActiveSession())
            {
                Log.e(LOG_TAG, "Cancel ongoing session.");

                ActiveSessionInfo activeSessionInfo =
                        ApplicationManager.getActiveSession();
                try
                {
                    if (activeSessionInfo.getAction() == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE)
                    {
                        activeSessionInfo.setState(ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_USER_CANCELLED);
                    }
                    else if (activeSessionInfo.getAction() == ActiveSessionInfo.ACTION_DWNLD)
                    {
                        activeSessionInfo.setState(ActiveSessionInfo.ACTION_DWNLD_STATE_CANCELLED);
                    }
                     mAppMgr.updateActiveSession(activeSessionInfo);
                }
                catch (ApplicationException appException)
                {
                     Log.w(LOG_TAG, "Set active session state to ACTION_CHECK_FOR_UPDATE_STATE_USER_CANCELLED."+appException.toString());
                }

            }
            else if (listener != null)
            {
                unregisterReceiver(listener);
                listener = null;
                Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
            }
        }
        else if (mfUpdateResultAvailable == true)
        {
            Log.v(LOG_TAG, "Check for update dialog dismissed with broadcast event from Application manager.");
            onUpdateResultAvailable();
        }
        else if (networkNotAvailableOrInRoaming !=null) {
           // This method can be called from the background thread, so each alert is posted to the
           // UI thread.
           if(networkNotAvailableOrInRoaming.equals(getString(R.string.STR_NETWORK_NOT_AVAILABLE)))
            {
                try
                {
                    runOnUiThread(new NetworkNotAvailableOnUITHread());
                }catch(Exception e)
                {
                    e.printStackTrace();
                    Log.w(LOG_TAG, e.getMessage().toString());
                }
            }
            else if(networkNotAvailableOrInRoaming.equals(getString(R.string.STR_DEVICE_IN_ROAMING)))
            {
                try
                {
                    runOnUiThread(new NetworkInRoamingOnUIThread());
                }catch(Exception e)
                {
                    e.printStackTrace();
                    Log.e(LOG_TAG, e.toString());
                }
            }
            // Cleared so a later call does not show the same message again.
            networkNotAvailableOrInRoaming = null;
        } else if (initDMEFail != null) {
            // Reached from the receiver, which runs on the main thread, so the toast is created
            // directly.
            launchErrorAlertAsToast(initDMEFail);
            initDMEFail = null;
        } else {
            Log.e(LOG_TAG, "onCheckForUpdateDlgDismissed UNKNOW CASE.");
        }

        // Cleared on every path that got past the first check, ending the current check.
        isCheckForUpdateInProgress = false;
    }

    /**
     * Shows a short ErrorToast; its dismissal reaches the error-toast branch of onDismiss, which
     * finishes the screen.
     */
    private void launchErrorAlertAsToast(String errorString)
    {
        Log.i(LOG_TAG, "launchErrorAlertAsToast() invoked.");
        try
        {
            if (isMainScreenActivityRunning() == false)
            {
                Log.d(LOG_TAG, "null activity, returning...");
                return;
            }
            Log.i(LOG_TAG, "Show error alert as toast.");
            mErrorToast = new ErrorToast(this,errorString,mAlertShortDuration);
            mErrorToast.setOnDismissListener(this);
            mErrorToast.show();
        }
        catch (Exception e)
        {
             e.printStackTrace();
             Log.w(LOG_TAG, e.getMessage().toString());
        }
    }

    /**
     * Maps the stored action and state pair to one alert. A descriptor-received download shows
     * nothing here, and a pair of -1 values from a broadcast without extras only logs.
     */
    private void onUpdateResultAvailable()
    {
        Log.i(LOG_TAG, "onUpdateResultAvailable() invoked.");

        if (mUpdateResultAction == ActiveSessionInfo.ACTION_DWNLD &&
            mUpdateResultState == ActiveSessionInfo.ACTION_DWNLD_STATE_ERROR)
        {
            Log.i(LOG_TAG, "mUpdateResultAction == ActiveSessionInfo.ACTION_DWNLD && " +
                "mUpdateResultState == ActiveSessionInfo.ACTION_DWNLD_STATE_ERROR");

            ApplicationManager.getActiveSession();

            Log.i(LOG_TAG, "onUpdateResultAvailable() invoked," +
                "ActiveSessionInfo object is null from ApplicationManager. ");

            // The error text comes from the application for the fixed code shown, and appears
            // under the download-failure title.
            String errorString = mAppMgr.getStringForErrorCode(504);
            launchErrorAlert(errorString);
        }
        else if ((mUpdateResultAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) &&
            (mUpdateResultState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE))
        {
            Log.i(LOG_TAG, "mUpdateResultAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE && " +
                "mUpdateResultState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE");
            launchDeviceUpToDateAlert();
        }
        else if( (mUpdateResultAction == ActiveSessionInfo.ACTION_DWNLD) &&
            (mUpdateResultState == ActiveSessionInfo.ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED))
        {
            Log.i(LOG_TAG, "mUpdateResultAction == ActiveSessionInfo.ACTION_DWNLD && " +
                    "mUpdateResultState == ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED");
        }
        else if( (mUpdateResultAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE) &&
               (mUpdateResultState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_ERROR))
        {
            Log.i(LOG_TAG, "mUpdateResultAction == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE && " +
                 "mUpdateResultState == ActiveSessionInfo.ACTION_CHECK_FOR_UPDATE_STATE_ERROR");

            String message = getString(R.string.STR_SESSION_INTERRUPTION_MSG);
            String title = getString(R.string.STR_SESSION_INTERRUPTION_TITLE);
            launchSessionInterruptionAlert(title, message);
        }
        else
        {
            Log.e(LOG_TAG, "Unknown state onUpdateResultAvailable" + "mUpdateResultState = " + mUpdateResultState);
        }
    }

    /**
     * Stored in mErrorAlert so onDismiss and onDestroy can find it; the title is always the
     * download-failure title.
     */
    private void launchErrorAlert(String errorString)
    {
        Log.i(LOG_TAG, "launchErrorAlert() invoked.");

        try
        {
            if (isMainScreenActivityRunning() == false)
            {
                Log.d(LOG_TAG, "null activity, returning...");
                return;
            }
            Log.i(LOG_TAG, "Show error alert.");
            mErrorAlert = new UserAlert(this);
            mErrorAlert.setInfo(UserAlert.ALERT_OPTION_OK, getString(R.string.STR_DOWNLOAD_FAIL_TITLE), errorString, mAlertDuration);
            mErrorAlert.setOnDismissListener(this);
            mErrorAlert.show();
        }
        catch (ApplicationException appException)
        {
            Log.e(LOG_TAG, appException.toString());
        }
    }

    /**
     * Uses the same mErrorAlert field, so its dismissal follows the error-alert branch of
     * onDismiss.
     */
    private void launchSessionInterruptionAlert(String alertTitle,String alertMessage)
    {
        Log.i(LOG_TAG, "launchSessionInterruptionAlert() invoked.");

        try
        {
            if (isMainScreenActivityRunning() == false)
            {
                Log.d(LOG_TAG, "null activity, returning...");
                return;
            }
            Log.i(LOG_TAG, "Show session interruption alert.");
            mErrorAlert = new UserAlert(this);
            mErrorAlert.setInfo(UserAlert.ALERT_OPTION_OK, alertTitle, alertMessage, mAlertDuration);
            mErrorAlert.setOnDismissListener(this);
            mErrorAlert.show();

        }
        catch (ApplicationException appException)
        {
            Log.e(LOG_TAG, appException.toString());
        }
    }

    /**
     * The alert's dismissal reaches the up-to-date branch of onDismiss, which finishes the screen.
     */
    private void launchDeviceUpToDateAlert()
    {
        Log.i(LOG_TAG, "launchDeviceUpToDateAlert() invoked.");

        try
        {
            if (isMainScreenActivityRunning() == false)
            {
                Log.d(LOG_TAG, "null activity, returning...");
                return;
            }

            Log.i(LOG_TAG, "Show device up-to-date alert.");
            mDeviceUpToDateAlert = new DeviceUpToDate(this);
            mDeviceUpToDateAlert.setDuration(mAlertDuration);
            mDeviceUpToDateAlert.setOnDismissListener(this);
            mDeviceUpToDateAlert.show();
        }
        catch (Exception e)
        {
             e.printStackTrace();
             Log.w(LOG_TAG, e.getMessage().toString());
        }
    }

    /**
     * Created on the UI thread through NetworkNotAvailableOnUITHread; its dismissal finishes the
     * screen.
     */
    private void launchNetworkNotAvailableAlert()
    {
        Log.i(LOG_TAG, "launchNetworkNotAvailableAlert invoked.");

        try
        {
            if (isMainScreenActivityRunning() == false)
            {
                Log.d(LOG_TAG, "null activity, returning...");
                return;
            }

            Log.i(LOG_TAG, "Show network not available alert.");
            mNoDataConnectionAlert = new NetworkNotAvailable(this);
            mNoDataConnectionAlert.setDuration(mAlertDuration);
            mNoDataConnectionAlert.setOnDismissListener(this);
            mNoDataConnectionAlert.show();
        }
        catch (Exception e)
        {
             e.printStackTrace();
             Log.w(LOG_TAG, e.getMessage().toString());
        }
    }

    /**
     * Unlike the other launchers, this one does not check isMainScreenActivityRunning; the message
     * is padded with a newline on each side.
     */
    private void launchDownloadInProgressAlert()
    {
        try
        {
            String rString =
                    getString(R.string.STR_UPDATE_IS_AVAILABLE);
            mDeviceUpdateAvailableAlert = new UserAlert(this);
            mDeviceUpdateAvailableAlert.setInfo(UserAlert.ALERT_OPTION_OK,
                    getString(R.string.STR_SOFTWARE_DOWNLOAD), "\n"
                            + rString + "\n", mAlertDuration);
            mDeviceUpdateAvailableAlert.setOnDismissListener(this);
            mDeviceUpdateAvailableAlert.show();
        }
        catch (ApplicationException appException)
        {
            // ignore
        }
    }

    /* ************************************ */
    /* Private & Protected Classes */
    /* ************************************ */

    private class CheckForUpdateInBackGround implements Runnable
    {
        @Override
        public void run()
        {
            Log.v(LOG_TAG, "CheckForUpdateInBackGround: run()...");

            Thread ct = Thread.currentThread();
            // Sends uncaught exceptions on this worker thread to the application's handler.
            ct.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());

            // Roaming without Wi-Fi is tested first, so it wins over the data check. Like the
            // no-network case, it ends the check through onCheckForUpdateDlgDismissed.
            if (NetworkStat.isRoaming()
                    && !NetworkStat.isWifiNetworkAvail(ApplicationManager
                            .getContext()))
            {
                networkNotAvailableOrInRoaming = getString(R.string.STR_DEVICE_IN_ROAMING);
                onCheckForUpdateDlgDismissed(PLACE_HOLDER);
            }
            else if (NetworkStat.isDataNetworkAvail(
                    ApplicationManager.getContext(), true,10L))
            {
                // Holds the same lock as onCheckForUpdateDlgDismissed and checks the flag again,
                // so a check cancelled by a back press does not start the service.
                synchronized (MainScreen.this)
                {
                if (isCheckForUpdateInProgress == true)
                {
                    // Add Event to Persistent storage
                    mAppMgr.persistSessionInfoForDMSessionRecovery(
                            DMEConstants.DM_SESSION_INITIATOR_USER,
                            null);

                     // Start the service for the user initiated session.
                     Intent intent =
                            new Intent(
                                    "com.qualcomm.qti.qdma.USER_INITATED_FOTA",
                                    null,
                                    ApplicationManager.getContext(),
                                    ActiveCareService.class);
                     // Session info is saved before the service starts, so recovery data exists
                     // once the service begins the user-started session.
                     MainScreen.this.startService(intent);
                }
                }
            }
            else
            {
                networkNotAvailableOrInRoaming = getString(R.string.STR_NETWORK_NOT_AVAILABLE);
                onCheckForUpdateDlgDismissed(PLACE_HOLDER);
            }
        }
    }

    /**
     * Posted through runOnUiThread because dialogs must be created on the main thread.
     */
    private class NetworkNotAvailableOnUITHread implements Runnable
    {

        @Override
        public void run()
        {
            launchNetworkNotAvailableAlert();
        }

    }

    /**
     * Shows the roaming message as a toast on the main thread.
     */
    private class NetworkInRoamingOnUIThread implements Runnable {

        @Override
        public void run() {
            launchErrorAlertAsToast(getString(R.string.STR_DEVICE_IN_ROAMING));
        }
    }

    /**
     * Handles both actions registered in onResume on the main thread, storing results into fields
     * read by onCheckForUpdateDlgDismissed.
     */
    private class CheckForUpdateEventListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(LOG_TAG, "CheckForUpdateEventListener received event");

            if (intent != null &&
                intent.getAction().equals("com.qualcomm.qti.qdma.CHECK_FOR_UPDATE_RESULT_EVENT"))
            {
                // Missing extras become -1, which matches no branch of onUpdateResultAvailable.
                mUpdateResultState = intent.getIntExtra("State", PLACE_HOLDER);
                mUpdateResultAction = intent.getIntExtra("Action", PLACE_HOLDER);

                Log.v(LOG_TAG, "mUpdateResultState = " + mUpdateResultState + ", mUpdateResultAction = " + mUpdateResultAction);
                // Set before dispatch so onCheckForUpdateDlgDismissed takes the result path.
                mfUpdateResultAvailable = true;

                Log.i(LOG_TAG, "isCheckForUpdateInProgress : "+isCheckForUpdateInProgress);

                // With no check in progress the result is only stored, except that a finished
                // update also unregisters this receiver.
                if (isCheckForUpdateInProgress)
                {
                    Log.i(LOG_TAG, "CheckForUpdateEventListener : isCheckForUpdateInProgress ");
                    onCheckForUpdateDlgDismissed(PLACE_HOLDER);
                }
                else if (mUpdateResultAction == ActiveSessionInfo.ACTION_UPDATE_FINISHED)
                {
                    Log.i(LOG_TAG, "CheckForUpdateEventListener : mUpdateResultAction == ActiveSessionInfo.ACTION_UPDATE_FINISHED");

                    if (listener != null)
                    {
                        unregisterReceiver(listener);
                        listener = null;
                        Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
                    }
                }
            } else if (intent != null &&
                    intent.getAction().equals(MainScreen.INIT_DME_FAIL_EVENT))
            {
                // An init failure is ignored unless a check is in progress.
                if (isCheckForUpdateInProgress) {
                    Log.i(LOG_TAG, "CheckForUpdateEventListener : intent != null && MainScreen.INIT_DME_FAIL_EVENT");
                    initDMEFail = getString(R.string.STR_DME_INITIALIZATION_ERROR);
                    onCheckForUpdateDlgDismissed(PLACE_HOLDER);
                }
            }
        }
    }

    /**
     * Task run on the thread started by onCreate, keeping launchCheckForUpdate off the UI thread.
     */
    private class checkForUpdate implements Runnable
    {
        @Override
        public void run()
        {
            launchCheckForUpdate();
        }
    }

    /**
     * Sets the static flag that makes onDestroy release the UI-flow semaphore.
     */
    public static void setConfirmScreenFlag()
    {
        fConfirmDownloadScreen = true;
    }

    public static void resetConfirmScreenFlag()
    {
        fConfirmDownloadScreen = false;
    }

    public static boolean getConfirmScreenFlag()
    {
        return fConfirmDownloadScreen;
    }
}
