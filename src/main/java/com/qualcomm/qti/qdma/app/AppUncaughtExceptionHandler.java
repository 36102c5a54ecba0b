/*
 * Logs any throwable that escapes a thread and then runs up to three recovery steps, each switched
 * on by its own boolean config resource read through ConfigResourceUtil. The steps run in a fixed
 * order: stop the DME engine and related services and schedule a restart, then remove the
 * persistent database, then exit the process. Exiting comes last so the earlier steps finish
 * before the process ends. The handler changes state held elsewhere: the DME-initialized flag on
 * ApplicationManager and the finished-init flag on MgmTreeService.
 */
package com.qualcomm.qti.qdma.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.ui.NotifyingDownloadProgressBarService;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.PersistentStore;

/**
 * AppUncaughtExceptionHandler is used to alert the Application Manager about
 * any unhandled Application Exception for further handling such as trying to
 * recover by terminating Session
 * */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /** LOG TAG */
    private static final String LOG_TAG = "AppUncaughtException";

    /**
     * Override Default UncaughtExceptionHandler
     *
     * @param thread
     * @param ex
     *
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // Logging comes before cleanup so the stack trace is recorded even if cleanup throws or
        // exits the process.
        logException(ex);
        cleanUpApplication();
    }

    /**
     * Log exception into Logger
     *
     * @param ex
     */
    private void logException(final Throwable ex) {
        Log.e(LOG_TAG, ex.toString(), ex);
    }

    /**
     * Do Clean up of Application
     */
    private void cleanUpApplication() {
        // Reading configurations
        boolean fTerminateSession = ConfigResourceUtil
                .getBoolean(ApplicationManager.getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_TERMINATE_SESSION);
        // The three flags are read independently, so any combination of steps can run.
        boolean fCleanStates = ConfigResourceUtil.getBoolean(ApplicationManager
                .getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_CLEAN_STATES);
        boolean fCloseApplication = ConfigResourceUtil.getBoolean(
                ApplicationManager.getContext(),
                R.string.STR_ON_UNCAUGHT_EXCEPTION_CLOSE_APPLICATION);

        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, ">> cleanUpApplication()");
        com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, ">> fTerminateSession=" + fTerminateSession
                + ", fCleanStates=" + fCleanStates + ", fCloseApplication="
                + fCloseApplication);

        // Perform Close DME
        if (fTerminateSession) {
            // The cast assumes the shared context is the ApplicationManager application object.
            ApplicationManager appMgr = (ApplicationManager) ApplicationManager
                .getContext();
            // The engine is shut down only if it was initialized: first the terminate event is
            // posted, then the engine exits, then the flag is cleared so other code no longer sees
            // it as running.
            if ((appMgr != null) && appMgr.isDMEInitialzed()) {
                // POST DM Event to terminate DME
                DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_TERMINATE,
                        null);
                // Exit DME
                DMENativeInterface.exitEngine();
                // Reset DME initialization flag
                appMgr.setDMEInitialzedFlag(false);
            }

            // Clears the finished-init flag so a restarted session does not see the init action as
            // already done.
            MgmTreeService.setFinishedInitAction(false);

            // Stop NotifyingDownloadProgressBarService
            Intent intent = new Intent(ApplicationManager.getContext(),
                    NotifyingDownloadProgressBarService.class);
            ApplicationManager.getContext().stopService(intent);

            // STOP ActiveCareService
            intent = new Intent(ApplicationManager.getContext(),
                    ActiveCareService.class);
            // The ActiveCareService intent is reused below as the restart intent.
            ApplicationManager.getContext().stopService(intent);

            // Restart Service
            com.qualcomm.qti.innodme.util.Log.d(LOG_TAG, "Sending boot action");
            // This is the same action BootReceiver sends at boot, so the restarted service goes
            // through its boot path.
            intent.setAction("com.qualcomm.qti.qdma.DEVICE_BOOTED");
            // FLAG_ONE_SHOT lets this pending intent be sent only once.
            PendingIntent pi = PendingIntent.getService(
                    ApplicationManager.getInstance().getBaseContext(), 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) ApplicationManager
                    .getInstance().getBaseContext()
                    .getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm fires 1000 ms after now but does not wake a sleeping device.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
        }

        // Perform Clean States From DB
        if (fCleanStates) {
            // This runs whether or not the session was terminated above.
            PersistentStore.removeDataBase();
        }

        // Perform Close Application
        if (fCloseApplication) {
            System.runFinalization();
            // Nothing after this runs; finalization is requested first so pending finalizers get a
            // chance to run.
            System.exit(0);
        }
    }
}
