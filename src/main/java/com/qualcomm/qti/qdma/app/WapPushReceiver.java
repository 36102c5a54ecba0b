package com.qualcomm.qti.qdma.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.innodme.util.WAPPushParser;
import com.qualcomm.qti.qdma.dme.DMEConstants;

/**
 * Receives the network's WAP push for the app and hands it to ActiveCareService with the push
 * body as "data": a notification starts session 2, a bootstrap that passes its integrity check
 * session 3, any other push session 4. The push is stored for DM session recovery first, as
 * MainScreen does before the user's check.
 */
public class WapPushReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "WapPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getType();
        byte[] data = intent.getByteArrayExtra(ActiveCareService.WAP_PUSH_DATA);
        String action = ActiveCareService.WAP_PUSH_RECEIVED_ACTION;
        if (WAPPushParser.IPTH_STD_WAP_CONTENT_TYPE_NOTIFICATION.equals(type)
                || WAPPushParser.IPTH_WAP_CONTENT_TYPE_NOTIFICATION.equals(type)) {
            action = ActiveCareService.NOTIFICATION_RECEIVED_ACTION;
        } else if (WAPPushParser.IPTH_STD_WAP_CONTENT_TYPE_BOOTSTRAP.equals(type)
                || WAPPushParser.IPTH_STD_WAP_CONTENT_TYPE_DM_BOOTSTRAP.equals(type)
                || WAPPushParser.IPTH_WAP_CONTENT_TYPE_BOOTSTRAP.equals(type)) {
            if (!new WAPPushParser(context, intent.getByteArrayExtra("header"), data).isIntegrity()) {
                Log.w(LOG_TAG, "Bad bootstrap message, ignored.");
                return;
            }
            action = ActiveCareService.BOOTSTRAP_RECEIVED_ACTION;
        }
        Log.i(LOG_TAG, "WAP push " + type + " -> " + action);
        ((ApplicationManager) context.getApplicationContext()).persistSessionInfoForDMSessionRecovery(DMEConstants.DM_SESSION_INITIATOR_SERVER, intent);
        context.startService(new Intent(action, null, context, ActiveCareService.class)
                .putExtra(ActiveCareService.WAP_PUSH_DATA, data));
    }
}
