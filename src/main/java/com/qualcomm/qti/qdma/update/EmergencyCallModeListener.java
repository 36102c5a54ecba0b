/*
 * Listens for the platform's emergency callback mode broadcast and reacts against the active DM
 * session held by ApplicationManager. registerEvent builds one anonymous receiver and keeps it in
 * a static field so that unregisterEvent can remove it later. onReceive reads the ECM flag, checks
 * the foreground activity and the session's action and state, and posts numeric codes to
 * ActiveCareService's handler through sendMessage.
 */
package com.qualcomm.qti.qdma.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.alert.DMAlertActivity;

public class EmergencyCallModeListener {

    private static final String LOG_TAG = "EmergencyCallModeListener";
    public static boolean state=false;

    private static BroadcastReceiver emergencyCallEventListener=null;

    public static void registerEvent(Context context) {
        // remove old
        unregisterEvent(context);

        IntentFilter f = new IntentFilter();
        f.addAction("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED");
        emergencyCallEventListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(LOG_TAG, ">> " + LOG_TAG);

                Bundle extras = intent.getExtras();
                if (extras != null) {

                    // getBoolean returns false when the key is absent, so a broadcast that lacks
                    // this key takes the not-in-ECM branch.
                    boolean state = extras.getBoolean("phoneinECMState");
                    Log.d(LOG_TAG, "emergencyCallEventListener received event, state=" + state);

                    ApplicationManager applicationManager =
                            (ApplicationManager)context.getApplicationContext();
                    ActiveSessionInfo activeSessionInfo =
                            ApplicationManager.getActiveSession();

                    // With no active session there is nothing to stop or resume, so the broadcast
                    // is dropped.
                    if (activeSessionInfo==null){
                        Log.i(LOG_TAG, "activeSessionInfo is null.");
                        return;
                    }
                    activeSessionInfo.activeSessionDescription();
                    int action = activeSessionInfo.getAction();

                    if (state) {
                        Activity currentActivity = applicationManager.getCurrentActivity();
                        // When the alert activity is in front, entering ECM only closes it and
                        // returns, so no terminate message is sent for this broadcast.
                        if (currentActivity != null && currentActivity instanceof DMAlertActivity) {
                            Log.w(LOG_TAG, "current activity is DMAlertActivity");
                            // removeActivity DMAlertActivity
                             DMAlertActivity dmAlertActivity = (DMAlertActivity) currentActivity;
                             Log.w(LOG_TAG, "In ECM, removeActivity DMAlertActivity");
                             dmAlertActivity.removeActivity();
                            return;
                        }

                        int sessionState = activeSessionInfo.getState();
                        // Terminate is sent for state 0, for action 1 in state 1, or for action 2
                        // in any other state; for example action 1 in state 2 sends nothing.
                        if (sessionState == 0 ||
                                (action == 1 &&
                                        sessionState == 1)) {

                            Log.w(LOG_TAG, "In ECM, Terminate DM session");
                            // terminate DM session
                            sendMessage(2, 0);
                        } else if(action == 2) {
                            Log.w(LOG_TAG, "Downloading during ECM, terminate it.");
                            sendMessage(2, 0);
                        }
                    } else {
                        // On leaving ECM, only an action-2 session gets the resume message (what
                        // 100, arg1 102); sessions with other actions are left alone.
                        if (action == 2) {
                            // Send message to handler for resume downloading
                            Log.w(LOG_TAG, "Not in ECM, Resume DM session to resume downloading");
                            sendMessage(100,
                                    102);
                        }
                    }
                }
           }
        };

        context.registerReceiver(emergencyCallEventListener, f);
    }

    public static void unregisterEvent(Context context) {
        if (emergencyCallEventListener != null) {
            // A null context only forgets the receiver; it stays registered with the system.
            if (context != null) {
                context.unregisterReceiver(emergencyCallEventListener);
            }
            emergencyCallEventListener = null;
        }
    }

    /**
     * Builds a fresh Message that carries only what and arg1, and posts it to the handler that
     * ActiveCareService.getServiceHandler() returns.
     */
    private static void sendMessage(int what, int arg) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        ActiveCareService.getServiceHandler().sendMessage(msg);
    }
}
