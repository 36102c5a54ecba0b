/*
 * Posts the update notification and keeps it current through a countdown. insertNotification
 * builds the notification while holding the screen on dim, then starts NotificationDuration. On
 * each tick, that timer either stops everything when UpdateScreen is in front or rewrites the
 * text, with a live countdown for mandatory updates and fixed text otherwise. When the countdown
 * ends, stop removes the notification and a background thread waits for the home screen before
 * opening the update screen. UpdateManager also calls stop to cancel both the timer and the
 * notification.
 */
package com.qualcomm.qti.qdma.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.defer.ACDeferException;
import com.qualcomm.qti.qdma.defer.DeferConstants;
import com.qualcomm.qti.qdma.defer.Deferrer;
import com.qualcomm.qti.qdma.ui.CustomizedNotification;
import com.qualcomm.qti.qdma.ui.UpdateScreen;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.ForegroundScreen;
import com.qualcomm.qti.qdma.util.ScreenOn;

public class UpdateNotifier {
    private static final String LOG_TAG = "UpdateNotifier";

    private Context mApplicationContext;

    CustomizedNotification mCustomizedNotification = null;

    /**
     * Notification lifetime in seconds, read from configuration and narrowed to short;
     * NotificationDuration multiplies it by 1000.
     */
    private short mDuration =
        (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(),
                                           R.string.STR_INSTALL_UPDATE_NOTIFICATION_DURATION_IN_SECONDS);
    /**
     * Interval between countdown ticks, also in seconds.
     */
    private short mDurationTimerTick =
        (short)ConfigResourceUtil.getInt(ApplicationManager.getContext(),
                                           R.string.STR_ERROR_NOTIFICATION_TIMER_TICK_DURATION_IN_SECONDS);

    NotificationDuration mNotificationDuration = null;

    private ApplicationManager mAppMgr;

    private ScreenOn mScreenOn;

    public UpdateNotifier(Context context) {
        mApplicationContext = context;
        mScreenOn = null;
        mAppMgr = (ApplicationManager)mApplicationContext.getApplicationContext();
    }

    /**
     * Keeps the screen dim and the CPU awake, and each call is paired with releaseScreen right
     * after the notification is created or updated.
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

    public void insertNotification() {
        try {
            mCustomizedNotification = new CustomizedNotification();

            Intent updateConfirmIntent;
            updateConfirmIntent = new Intent(mApplicationContext, UpdateScreen.class);
            // SINGLE_TOP lets an UpdateScreen already at the top receive this intent instead of a
            // new instance being created.
            updateConfirmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            updateConfirmIntent.putExtra("INPUT_UPDATE_SCREEN_PKG_SUB_ACTION", "VALUE_INPUT_UPDATE_SCREEN_WAITING_FOR_CNFRM");

            mAppMgr.computeStartTimeIfZero();

            // The first ticker shows one second less than the full duration, so 180 seconds shows
            // as 2 minutes 59 seconds.
            int minutes = (mDuration - 1) / 60;
            int seconds = (mDuration - 1) % 60;

            String tickerText = String.format(
                    mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTES_SEC),
                    minutes, seconds);

            accuireScreen();

            Resources r =  mApplicationContext.getResources();
            int flashLightcolor = r.getColor(R.color.Red1);
            mCustomizedNotification.create(
                                                   flashLightcolor,
                                                   R.drawable.icon,
                                                     tickerText,
                                                     r.getString(R.string.STR_MAIN_SCREEN_TITLE),
                                                     mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_TEXT),
                                                   1,
                                                   updateConfirmIntent,
                                                   1);

            releaseScreen();

            // Started only after the notification exists, so the first tick has something to
            // update. With a duration of 180 and a tick of 10, the timer runs 180000 ms and ticks
            // every 10000 ms.
            mNotificationDuration = new NotificationDuration(mDuration, mDurationTimerTick, mAppMgr);
            mNotificationDuration.start();
        } catch (ApplicationException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Clears both references, so repeated calls, including the one from onFinish, do nothing once
     * everything is stopped.
     */
    public void stop() {
        if (mNotificationDuration != null) {
            mNotificationDuration.cancel();
            mNotificationDuration = null;
        }
        if (mCustomizedNotification != null) {
            mCustomizedNotification.remove();
            mCustomizedNotification = null;
        }
    }

    private void defer() {
        Deferrer deferrer = mAppMgr.deferrer();
        try {
            deferrer.defer();
        } catch (ACDeferException e) {
            e.printStackTrace();
        }
    }

    private class NotificationDuration extends
            CountDownTimer {
        long mSeconds = -1;
        long mMinutes = -1;

        private ApplicationManager mAppMgr;

        public NotificationDuration(long millisInFuture,
                long countDownInterval, ApplicationManager aAppMgr) {
            super(millisInFuture*1000, countDownInterval*1000);
            mAppMgr = aAppMgr;
        }

        /**
         * stop clears mNotificationDuration in the outer class, but this instance still owns
         * mThread, so the thread can still be started here. The wait for the home screen runs on
         * that thread rather than in this callback.
         */
        @Override
        public void onFinish() {
            stop();
            Log.v(LOG_TAG," NotificationDuration: onFinish called...start thread");
            mThread.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
           // Once UpdateScreen is open, the countdown and the notification are dropped early, so
           // onFinish never runs and the screen is not launched again.
           Activity currActivity = mAppMgr.getCurrentActivity();
           if(currActivity instanceof UpdateScreen) {
                stop();
           } else {
             doOnTick(millisUntilFinished);
           }
        }

      /**
       * Created once per countdown, since a Thread can be started only once and onFinish runs at
       * most once per countdown.
       */
      Thread mThread = new Thread( new Runnable() {
      public void run() {
        Log.v(LOG_TAG,"NotificationDuration: Waiting for home screen thread started running...");
        /* Wait for the home screen, then show the update screen again */
        ForegroundScreen.checkForHomeScreenOnly(mAppMgr);
        UpdateScreenLauncher.showUpdateScreen(mAppMgr);
      }
     });

        private void doOnTickForMandatoryPackage(long millisUntilFinished) {
            String formatted = null;

            // 150000 ms left gives 2 minutes 30 seconds. Zero matches no branch and falls back to
            // the fixed text below.
            mSeconds = (millisUntilFinished/1000)%60;
            mMinutes = ((millisUntilFinished/1000)/60);
            if (mMinutes == 1 &&  mSeconds > 0) {
                formatted = String.format(
                        mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_ONE_MIN_SEC),
                        mMinutes, mSeconds);
            } else if (mMinutes > 1){
                formatted = String.format(
                        mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTES_SEC),
                        mMinutes, mSeconds);
            } else if (mMinutes == 1 && mSeconds == 0) {
                formatted = String.format(
                        mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_MINUTE),
                        mMinutes);
            } else if (mMinutes == 0 && mSeconds > 0) {
                formatted = String.format(
                        mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_SEC),
                        mSeconds);
                if (mCustomizedNotification != null) {
                    if (formatted == null) {
                        formatted = new String("Software Update in 3 minutes");
                    }
                    mCustomizedNotification.update(formatted, null);
                }
            }

            // The screen is woken for every mandatory tick's update, not just the first.
            accuireScreen();
            if (mCustomizedNotification != null) {
                if (formatted == null) {
                    formatted = new String("Software Update in 3 minutes");
                }
                mCustomizedNotification.update(formatted, null);
            }
            releaseScreen();

        }

        private void doOnTickForOptionalPackage(long millisUntilFinished) {

            String formatted = mApplicationContext.getString(R.string.STR_NEW_UPDATE_NOTIFICATION_TEXT);
            // Optional updates show the same fixed text on every tick, and the remaining time is
            // not used.
            if (mCustomizedNotification != null) {
               if (formatted == null) {
                   formatted = new String("Software Update is available");
                }
               mCustomizedNotification.update(formatted, null);
            }

        }

        private void doOnTick(long millisUntilFinished) {
           // Any update type other than mandatory gets the fixed optional text.
           if (mAppMgr.getUpdateType() != DeferConstants.UPDATE_TYPE_MANDATORY) {
               doOnTickForOptionalPackage(millisUntilFinished);
           } else {
              doOnTickForMandatoryPackage(millisUntilFinished);
           }
        }
    }
}
