package com.qualcomm.qti.qdma.update;

import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.qdma.ui.UpdateScreen;

/**
 * UpdateScreenLauncher contains the code that is used to initiate the
 * an Intent object to launch the update screen A.K.A. update LUI. In this
 * case (i.e a single update screen) there is only one Intent.
 *
 */
public class UpdateScreenLauncher {

    /**
     * Always puts the fixed sub-action extra. Callers that need another key or value use the
     * overload below.
     */
    public static void showUpdateScreen(Context aContext) {

        Intent launchUpdateActivity = new Intent(aContext,UpdateScreen.class);
        // Needed because the context may be a service rather than an activity. Starting an
        // activity from a non-activity context requires a new task.
        launchUpdateActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //We'll set the key as "INPUT_UPDATE_SCREEN_PKG_SUB_ACTION" and value as "VALUE_INPUT_UPDATE_SCREEN_DELAY_TIMER_EXPIRED"
        launchUpdateActivity.putExtra("INPUT_UPDATE_SCREEN_PKG_SUB_ACTION", "VALUE_INPUT_UPDATE_SCREEN_DELAY_TIMER_EXPIRED");
        aContext.startActivity(launchUpdateActivity);

    }

    /**
     * Only the given key/value pair is added as a String extra; the default sub-action extra is
     * not set.
     */
    public static void showUpdateScreen(Context aContext, String aKey, String aValue) {
        Intent launchUpdateActivity = new Intent(aContext,UpdateScreen.class);
        launchUpdateActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        launchUpdateActivity.putExtra(aKey, aValue);
        aContext.startActivity(launchUpdateActivity);
    }
}
