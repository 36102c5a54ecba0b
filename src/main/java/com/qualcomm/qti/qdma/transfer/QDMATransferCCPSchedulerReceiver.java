/*
 * Handles the alarm broadcast armed by QDMATransferCCPScheduler. It clears all stored schedule
 * state, then starts the registration session only when the active network is Wi-Fi or mobile;
 * otherwise nothing is run and no new alarm is armed here.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.NetworkStat;

public class QDMATransferCCPSchedulerReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "CCPSchedulerReceiver";
    private int currentNetworkType;

    @Override
    public void onReceive(Context context, Intent intent) {
        QDMATransferHandleCCPScheduler(context, intent);
    }

    private void QDMATransferHandleCCPScheduler(final Context ctx, Intent i){
        Log.i(LOG_TAG, " QDMATransferHandleCCPScheduler ");

        // clear CCP variables and set to zero
        QDMATransferCCPScheduler.setCCPInitSharedPref(ctx);

        currentNetworkType = NetworkStat.getActiveNetwork(ctx);
        /*
         * Run qdma_reg
         */
        if (currentNetworkType == ConnectivityManager.TYPE_WIFI || currentNetworkType == ConnectivityManager.TYPE_MOBILE) { // Network available
            QDMATransferCCPScheduler.runQdmaRegSession(ctx);
        } else {
            Log.d(LOG_TAG, "Network unAvail");
        }
        return ;
    }
}
