/*
 * Keeps a status bar notification with a progress bar for a package download or its verification.
 * A worker thread started in onCreate rebuilds the notification about once a second from
 * mProgress, mProgressType and mDownloadPaused, which onStartCommand updates from incoming
 * intents. Each rebuild also sends the same title and percentage to DownloadProgressInfo. The loop
 * ends, and the service stops itself, when onDestroy opens mCondition or progress reaches 100.
 * showNotification and onDestroy are synchronized, and mDestroyed keeps a notification that was
 * cancelled from being posted again.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.AppUncaughtExceptionHandler;

public class NotifyingDownloadProgressBarService extends Service
{
    private static final String LOG_TAG = "ProgressBarService";

    /**
     * A layout resource id reused as the notification id; cancel and notify must use the same
     * value.
     */
    private static int NOTIFICATION_ID = R.layout.status_bar_download_progressbar;
    private NotificationManager mNM;
    private ConditionVariable mCondition;
    public static final int ProgressTypeDownload = 0;
    public static final int ProgressTypeVerifyPkg = 1;
    /**
     * Stays -1 until a progress bundle arrives, which selects the plain progressing title in
     * showNotification.
     */
    private int mProgress = -1;
    private int mProgressType = ProgressTypeDownload;
    private boolean mDownloadPaused = false;
    private boolean mDestroyed = false;
    /**
     * Static and replaced in each onCreate; every pass rebuilds the notification from it.
     */
    private static Notification.Builder mBuilder = null;

    private Runnable mTask = new Runnable()
    {
        public void run()
        {
            Thread currentThread = Thread.currentThread();
            currentThread.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());

            while (true)
            {
                 NotifyingDownloadProgressBarService.this.showNotification(
                         android.R.drawable.stat_sys_download, mProgress);

                 // Waits up to 1000 ms; returns true at once when onDestroy opens the condition,
                 // and false on timeout.
                 if (mCondition.block(1000)) {
                     break; //timeout is FALSE, condition is true, ProgressBarService.Stop is called.
                 }

                 // Checked after a notification at 100 has been posted, so the final state is
                 // shown before stopping.
                 if (mProgress == 100) {
                     Log.i(LOG_TAG, "mProgress = 100%, stop ProgressBarService...");
                     break; //timout is True, mProgress = 100%, so ProgressBarService.stopSelf()
                 }
            }
            Log.i(LOG_TAG, "ProgressBarService.stopSelf()");
            // After a stop at 100% this ends the service, whose onDestroy then cancels the
            // notification.
            NotifyingDownloadProgressBarService.this.stopSelf();
        }
    };

    @Override
    public void onCreate()
    {
        Log.v(LOG_TAG, "onCreate()...");
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);

        Thread ServiceThread = new Thread(null, mTask, "NotifyingDownloadProgressBarService");
        // Assigned before the thread starts so run never sees a null condition; false makes block
        // wait.
        mCondition = new ConditionVariable(false);
        ServiceThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(LOG_TAG, "onStartCommand()...");
        // A bundle sets progress and type, and Bundle.getInt gives 0 for a missing key. Without a
        // bundle the intent only sets the pause flag, which defaults to false, so any such intent
        // clears a pause, including the verification notification's own intent.
        Bundle b = intent.getBundleExtra("com.qualcomm.qti.qdma.PROGRESS_BAR");
        if (b != null) {
            mProgress = b.getInt("total");
            mProgressType = b.getInt("progress_type");
        } else {
            mDownloadPaused =
            intent.getBooleanExtra("com.qualcomm.qti.qdma.PROGRESS_BAR_PAUSE_CMD", false);
        }
        // The system does not recreate the service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy()
    {
        Log.v(LOG_TAG, "onDestroy()...");
        mDestroyed = true;
        mNM.cancel(NOTIFICATION_ID);
        stopForeground(true);
        mCondition.open();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    public synchronized void showNotification(int iconId, int percent) {
        if (mDestroyed) {
            return;
        }
        String strTitle;
        // Examples: percent -1 gives the progressing label for a download; 40 during a paused
        // download gives the paused label; 40 during verification gives the verifying label even
        // when paused.
        if(percent<0)
        {
            strTitle = (mProgressType == ProgressTypeDownload) ? getResources().getString(R.string.fumo_progressing_label) :
                getResources().getString(R.string.fumo_progressing_label_verifying_pkg);
        }
        else if (mDownloadPaused && (mProgressType == ProgressTypeDownload))
        {
           strTitle = getResources().getString(R.string.fumo_progressing_label_downloading_paused);
        }
        else
        {
            strTitle = (mProgressType == ProgressTypeDownload) ? getResources().getString(R.string.fumo_progressing_label_downloading) :
                getResources().getString(R.string.fumo_progressing_label_verifying_pkg);
        }

        PendingIntent contentIntent = null;

        // Download notifications open the progress screen; verification notifications start this
        // service again with an intent that has no bundle.
        if (mProgressType == ProgressTypeDownload) {
            Intent notificationIntent = new Intent(this, DownloadProgressInfo.class);
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        } else {
            Intent notificationIntent = new Intent(this, NotifyingDownloadProgressBarService.class);
            contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        }

        mBuilder.setContentTitle(strTitle)
             .setSmallIcon(iconId)
             .setVisibility(Notification.VISIBILITY_PRIVATE)
             .setProgress(100, percent, false)
             .setContentIntent(contentIntent)
             .setContentInfo(String.format("%d", percent) + "%");

        Log.i(LOG_TAG, "Updating progress bar " + percent + "%  ");

        // Called on the worker thread; update posts to the main thread before it touches any
        // views.
        DownloadProgressInfo.update(strTitle, percent);
        mNM.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
