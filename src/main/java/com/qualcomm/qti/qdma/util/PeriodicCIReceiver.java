package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;

/**
 * PeriodicCI's alarm receiver. REGISTRATION: the check-in time has come, so the all-in-one
 * session starts on Wi-Fi. WAITING_FOR_NETWORK: the wait for Wi-Fi is over, so mobile data is
 * accepted too and the session starts even without a usable network.
 */
public class PeriodicCIReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "PeriodicCIReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(LOG_TAG, "onReceive: " + action);
        if ((context.getPackageName() + ".PERIODIC_CI_REGISTRATION").equals(action)) {
            PeriodicCI.run(context, true);
        } else if ((context.getPackageName() + ".PERIODIC_CI_WAITING_FOR_NETWORK").equals(action)) {
            PeriodicCI.setUseWiFiNetwork(false);
            if (!PeriodicCI.checkRun(context)) {
                PeriodicCI.setStatus(PeriodicCI.PCI_STATUS_NONE);
                PeriodicCI.run(context, false);
            }
        }
    }
}
