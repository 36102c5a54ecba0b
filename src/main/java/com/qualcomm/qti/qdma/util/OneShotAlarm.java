package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.update.UpdateLocalService;
import com.qualcomm.qti.qdma.update.UpdateManager;
import com.qualcomm.qti.qdma.update.UpdateScreenLauncher;

/**
 * Alarm receiver. It passes the work to UpdateLocalService with ACTION_ULS_SHOW_UPDATE_SCREEN
 * instead of doing it inside onReceive.
 */
public class OneShotAlarm extends BroadcastReceiver {

    private static final String LOG_TAG = "OneShotAlarm";

    @Override
    public void onReceive(Context c, Intent intent) {
        Log.d(LOG_TAG, "OneShotAlarm::onReceive ++");

        Intent ulsIntent = new Intent(c, UpdateLocalService.class);
        ulsIntent.setAction("ACTION_ULS_SHOW_UPDATE_SCREEN");
        c.startService(ulsIntent);

        Log.d(LOG_TAG, "OneShotAlarm::onReceive --");
    }

    // This logic is not used for now.
    private void handleOneShotAlarm(Context ctx, Intent i) {
        Log.d(LOG_TAG, "handleOneShotAlarm");
        // Off the home screen the update becomes a notification, and on the home screen it opens
        // the full update screen. An active phone call defers both through delayUpdateDisplay(10).
        // The cast requires the application context to be an ApplicationManager.
        ApplicationManager appMgr = (ApplicationManager) ctx.getApplicationContext();
        UpdateManager updateMgr = appMgr.updateManager();
        if (!ForegroundScreen.isHomeScreen(ctx)) {
            // Not the home screen, so directly add a notification.
            if(!isPhoneCallActive(ctx)) {
                updateMgr.insertUpdateNotification();
            } else {
                // If Phone call is active, delay the update display.
                updateMgr.delayUpdateDisplay(10);
            }
        } else {
            // If we are on the home screen, try to show the full-screen...
            if(!isPhoneCallActive(ctx)) {
                UpdateScreenLauncher.showUpdateScreen(ctx);
            } else {
                // If Phone call is active, delay the update display.
                updateMgr.delayUpdateDisplay(10);
            }
        }
    }

    private boolean isPhoneCallActive(Context ctx) {
        return ApplicationManager.isPhoneCallActive();
    }
}
