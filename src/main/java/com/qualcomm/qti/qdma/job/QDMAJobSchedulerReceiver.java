/*
 * Receives the alarm broadcast from QDMAJobScheduler, reads the client ID from its extra, ends any
 * pending connectivity wait, and passes the client to checkQDMAJobSchedulerDone with the
 * application context.
 */
package com.qualcomm.qti.qdma.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class QDMAJobSchedulerReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "QDMAJobSchedulerRecv";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "onReceive ");
        String clientID = intent.getStringExtra(QDMAJobScheduler.RECORD_REQ_ID);
        Log.d(LOG_TAG, "clientID : " + clientID);
        // Stopped first, so the connectivity callback cannot also start a session once the alarm
        // has fired.
        QDMAJobConnWait.stop();
        QDMAJobManager qdmaJobManager = new QDMAJobManager();
        qdmaJobManager.checkQDMAJobSchedulerDone(ApplicationManager.getContext(), clientID);
    }
}
