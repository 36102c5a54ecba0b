/*
 * Shows a splash layout for a short configured time, then opens MainScreen and closes itself. The
 * constructor reads the duration in whole seconds from a string resource, and any value outside 1
 * to 4 becomes 1. onCreate inflates the layout, records DSU launch details on ApplicationManager
 * when the intent carries the client-initiated DSU action, and starts a one-step
 * SplashScreenTimer. The timer's onFinish launches MainScreen from the application context, while
 * back or destroy cancels the timer first so its onFinish cannot run.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class SplashScreen extends Activity {

    private final String LOG_TAG = "SplashScreen";

    /***********************************************************/
    /*             MEMBER VARIABLES //START                    */
    /***********************************************************/
    private int DEFAULT_DURATION = 1;
    /**
     * Splash time in seconds, set once in the constructor from getDuration and read by the
     * SplashScreenTimer constructor.
     */
    private int splashScreenDuration = DEFAULT_DURATION;
    /**
     * The running timer, null before onCreate and again after cleanTimer or onFinish clears it.
     */
    private SplashScreenTimer splashScreenTimer = null;
    /***********************************************************/
    /*                MEMBER VARIABLES //END                   */
    /***********************************************************/
    private int getDuration() {
        // Parses the trimmed resource text as whole seconds, and empty text, non-numbers and
        // values outside 1 to 4 all fall back to DEFAULT_DURATION, so "3" gives 3 while "7" and
        // "abc" both give 1.
        int splashScreenDurationValue = DEFAULT_DURATION;

        String duration = ApplicationManager.getContext().getString(
                R.string.STR_SPLASH_SCREEN_DURATION);
        if (duration == null || duration.trim().length() == 0) {
            return DEFAULT_DURATION;
        } else {
            try {
                splashScreenDurationValue = Integer.parseInt(duration.trim());
                if (splashScreenDurationValue < 1 || splashScreenDurationValue > 4) {
                    splashScreenDurationValue = DEFAULT_DURATION;
                }
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "getDuration NumberFormatException : " + e.toString());
                splashScreenDurationValue = DEFAULT_DURATION;
            }
        }
        Log.i(LOG_TAG, "getDuration function , splashScreenDurationValue : "
                + splashScreenDurationValue);
        return splashScreenDurationValue;
    }

    /**
     * The duration is read here, so it is fixed before onCreate builds the timer, and
     * ApplicationManager.getContext() must already return a context when the activity object is
     * created.
     */
    public SplashScreen() {
        super();
        splashScreenDuration = getDuration();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate() invoked.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        Intent i = getIntent();
        if (i!=null)
        {
            String act = i.getAction();
            // Only an intent with exactly this action marks the launch as DSU, and a null or
            // different action leaves ApplicationManager untouched.
            if(act != null && act.compareTo("com.qualcomm.qti.qdma.intent.action.START_CLIENT_INITIATED_DSU") == 0)
            {
                Log.i(LOG_TAG, ">>>> DSU launch act="+act+"");
                ApplicationManager appMgr = (ApplicationManager)ApplicationManager.getContext();
                // With package info present, the download type follows the IsWifiOnly extra, which
                // Bundle.getBoolean reads as false when the key is absent, and it is false when
                // there are no extras at all.
                if (appMgr.getPackageInfo() != null) {
                    appMgr.setDSUTrigger(true);
                    Bundle bn = i.getExtras();
                    if(bn != null)
                    {
                        boolean bWiFiOnly = bn.getBoolean("IsWifiOnly");
                        appMgr.setDSUDownloadType(bWiFiOnly);
                    } else {
                        appMgr.setDSUDownloadType(false);
                    }
                } else {
                    // Without package info the DSU trigger is still set, but the download type is
                    // forced to true.
                    appMgr.setDSUTrigger(true);
                    appMgr.setDSUDownloadType(true);
                }
            }
        }

        // The timer reads splashScreenDuration, which the constructor has already set.
        splashScreenTimer = new SplashScreenTimer(this);
        splashScreenTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanTimer();
    }

    @Override
    public void onBackPressed() {
        cleanTimer();
        finish();
    }

    /**
     * Cancels and drops the timer so its onFinish cannot start MainScreen, then finishes the
     * activity, and a second call skips cancel because the field is already null.
     */
    private void cleanTimer() {
        if (splashScreenTimer != null) {
            splashScreenTimer.cancel();
        }
        splashScreenTimer = null;
        finish();
    }

    /*******************************************************************************
     * Purpose : SplashscreenTimer to time out the splash screen after specific time
     ********************************************************************************/
    private class SplashScreenTimer extends CountDownTimer {
        private SplashScreen outer = null;

        SplashScreenTimer(SplashScreen argOuter) {
            // Total time and tick interval are both the duration, so 3 seconds gives 3000 ms for
            // each and the countdown is a single step in which only onFinish does work.
            super(splashScreenDuration * 1000, splashScreenDuration * 1000);
            outer = argOuter;
        }

        public void onFinish() {

            Intent intent = new Intent(ApplicationManager.getContext(), MainScreen.class);

            // started from the application context, so it needs a new task
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationManager.getContext().startActivity(intent);

            // Clears the outer field so the cleanTimer that onDestroy runs later finds no timer to
            // cancel.
            splashScreenTimer = null;

            outer.finish();
        };

        public void onTick(long millisUntilFinished) {

        }
    }
}
