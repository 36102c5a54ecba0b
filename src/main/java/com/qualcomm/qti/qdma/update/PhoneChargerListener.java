/*
 * Watches charger connect and disconnect broadcasts and switches UpdateManager's battery
 * monitoring on or off. It acts only while an apply is pending and the active session has action 3
 * in state 3 or 4. registerEvent creates one PhoneChargerReceiver, stores it in a static field,
 * and registers it on the application context for both actions. unregisterEvent removes it and
 * clears the field.
 */
package com.qualcomm.qti.qdma.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class PhoneChargerListener {

    private static final String LOG_TAG = "PhoneChargerListener";
    private static PhoneChargerReceiver phoneChargerReceiver = null;

    private static class PhoneChargerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            ApplicationManager applicationManager = (ApplicationManager) context.getApplicationContext();
            if (applicationManager==null){
                return;
            }

            UpdateManager updateManager = applicationManager.updateManager();
            // Each check returns early, so both broadcasts are ignored unless UpdateManager exists
            // and reports an apply pending.
            if (updateManager==null || updateManager.isApplyUpdatePending() == false) {
                return;
            }

            ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
            // Passes only for action 3 in state 3 or 4; for example action 3 in state 2, or action
            // 2 in state 3, returns here.
            if (activeSessionInfo == null ||
                    activeSessionInfo.getAction() != 3 ||
                    (activeSessionInfo.getState() != 3 &&
                            activeSessionInfo.getState() != 4)) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_POWER_CONNECTED:
                    Log.v(LOG_TAG, "onReceive : android.intent.action.ACTION_POWER_CONNECTED");
                    // Every connect broadcast that passes the checks calls startObservingBattery
                    // again, and every disconnect turns off the continuous level monitor.
                    updateManager.startObservingBattery();
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    // there is an update going on, and power is DISCONNECTED
                    Log.v(LOG_TAG, "onReceive : android.intent.action.ACTION_POWER_DISCONNECTED");
                    // stopObservingBattery
                    updateManager.disableContinuousBatteryLevelMonitor();
                    break;
                // The two filters carry only the two power actions, so reaching this branch means
                // an intent arrived that neither filter names.
                default:
                    Log.e(LOG_TAG, "[ERROR] Unexpected intent is received, action=" + intent.getAction());
            }
        }
    }

    public static void registerEvent(Context context){
        // Unregister previous first
        unregisterEvent(context);

        IntentFilter powerConnecteIntentFilter = new IntentFilter();
        // Each filter holds one action and the same receiver instance is registered with both, so
        // onReceive tells them apart by the intent's action.
        powerConnecteIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        IntentFilter powerDisConnectedIntentFilter = new IntentFilter();
        powerDisConnectedIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        phoneChargerReceiver = new PhoneChargerReceiver();
        ApplicationManager.getContext().registerReceiver(phoneChargerReceiver,
                powerConnecteIntentFilter);
        ApplicationManager.getContext().registerReceiver(phoneChargerReceiver,
                powerDisConnectedIntentFilter);
    }

    public static void unregisterEvent(Context context) {
        // remove old
        if (phoneChargerReceiver != null) {
            // A null context only drops the reference; the receiver stays registered.
            if (context != null) {
                context.unregisterReceiver(phoneChargerReceiver);
            }
            phoneChargerReceiver = null;
        }
    }
}
