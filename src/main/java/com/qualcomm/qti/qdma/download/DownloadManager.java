/*
 * Coordinates the download confirmation flow: it owns one replaceable countdown timer and a
 * call-state watcher that is registered as soon as the manager is built. When a call ends, the
 * watcher's listener calls back into isDownloadScreenNeeded and showDownloadScreen, so the
 * confirmation screen can come back after an interrupting call. Timer methods act only when a
 * timer exists. Call release once the manager is no longer used, so that the telephony listener is
 * removed.
 */
package com.qualcomm.qti.qdma.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.ActiveCareTimer;
import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;

public class DownloadManager {

    private static String LOG_TAG = "DownloadManager";
    private DownloadModulePhoneServiceReceiver mDownloadModulePhoneServiceReceiver;

    private ActiveCareTimer mDownloadTimer;

    public DownloadManager() {

        mDownloadTimer = null;
        mDownloadModulePhoneServiceReceiver = new DownloadModulePhoneServiceReceiver(this);
        // Registration happens in the constructor, so call state is tracked from creation until
        // release() unregisters it.
        mDownloadModulePhoneServiceReceiver.registerCallStateListener();
    }

    /**
     * Initiates Download Timer with the given duration.
     */
    public ActiveCareTimer initDownloadTimer(ICountDownTimerListener aListener,
                                             long downloadTimerDurationInMillis) {

        Log.v(LOG_TAG, "initDownloadTimer() invoked.");

        // Any existing timer is deleted first, so each manager runs only one countdown at a time.
        if (mDownloadTimer != null) {
            deleteDownloadTimer();
        }

        mDownloadTimer = ActiveCareTimer.instance(aListener, downloadTimerDurationInMillis);
        // instance() may return null; in that case nothing starts and null is returned to the
        // caller.
        if (mDownloadTimer != null) {
            mDownloadTimer.start();
        }

        return mDownloadTimer;
    }

    /**
     * Start Download Activity screen.
     *
     * @param ctx
     * @param aKey
     * @param aValue
     * @param classActivity
     */
    public void showDownloadScreen(Context ctx, String aKey, String aValue,
                                   Class<?> classActivity) {

        Log.v(LOG_TAG, "showDownloadScreen() invoked.");
        Intent launchDownloadActivity = new Intent(ctx, classActivity);

        // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity, as with the application
        // context that the call listener passes.
        launchDownloadActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The key/value extra is optional; the call listener passes null for both, so only the
        // result receiver is attached.
        if (aKey != null) {
            launchDownloadActivity.putExtra(aKey, aValue);
        }
        launchDownloadActivity.putExtra(ConfirmDownloadScreen.IPTH_RESULT_RECEIVER,
                ApplicationManager.getInstance().getConfirmDownloadResult());

        ctx.startActivity(launchDownloadActivity);
    }

    /**
     * Checks if Download screen needs to be displayed.
     */
    public boolean isDownloadScreenNeeded() {

        Log.v(LOG_TAG, "isDownloadScreenNeeded() invoked.");

        ApplicationManager mAppMgr = ApplicationManager.getInstance();
        ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();

        // The screen is needed only when an active session exists, its action is 2, its state is
        // 2, and a current activity exists that is not already ConfirmDownloadScreen; the empty
        // first branch and every other case fall through to false.
        if (activeSessionInfo == null
                || activeSessionInfo.getAction() != 2) {
        } else if (activeSessionInfo.getState() == 2) {
            Activity activity = mAppMgr.getCurrentActivity();
            if (activity != null && !(activity instanceof ConfirmDownloadScreen)) {

                Log.v(LOG_TAG, "DownloadScreen is needed.");
                return true;
            }
        }

        Log.v(LOG_TAG, "DownloadScreen is not needed.");
        return false;
    }

    /**
     * Delete Download Timer Instance
     */
    public void deleteDownloadTimer() {

        Log.v(LOG_TAG, "deleteDownloadTimer() invoked.");
        // Like pause and resume below, this does nothing until initDownloadTimer has stored a
        // timer.
        if (mDownloadTimer != null) {
            mDownloadTimer.delete();
        }
    }

    public void pauseDownloadTimer() {

        Log.v(LOG_TAG, "pauseDownloadTimer() invoked.");
        if (mDownloadTimer != null) {
            mDownloadTimer.pause();
        }
    }

    public void resumeDownloadTimer() {

        Log.v(LOG_TAG, "resumeDownloadTimer() invoked.");
        if (mDownloadTimer != null) {
            mDownloadTimer.resume();
        }
    }

    public void release() {

        Log.v(LOG_TAG, "release() invoked.");
        if (mDownloadModulePhoneServiceReceiver != null) {
            mDownloadModulePhoneServiceReceiver.unRegisterCallStateListener();
        }
    }

    public boolean isPhoneCallActive() {

        Log.v(LOG_TAG, "isPhoneCallActive() invoked.");

        // Returns true from a ringing or off-hook call state until the call returns to idle, and
        // false when no receiver is held.
        if (mDownloadModulePhoneServiceReceiver != null) {
            return mDownloadModulePhoneServiceReceiver.isPhoneCallActive();
        } else {
            Log.d(LOG_TAG,
                    "DownloadManager::isPhoneCallActive : mDownloadModulePhoneServiceReceiver was null, so returning false");
        }
        return false;
    }
}
