/*
 * Tracks call state for UpdateManager. Ringing and off-hook both set the flag, and the first idle
 * state after them clears it and asks UpdateManager to show any update screen that was flagged
 * during the call. isPhoneCallActive returns that flag.
 */
package com.qualcomm.qti.qdma.update;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;

class UpdateModulePhoneStateListener extends PhoneStateListener {

    private static final String LOG_TAG = "UpdateModulePhoneStateListener";
    private UpdateManager mUpdateManager;
    // Set while a call is ringing or off-hook, cleared once the call state returns to idle
    private boolean mCallFinished;

    public UpdateModulePhoneStateListener(UpdateManager updateMgr) {
        mUpdateManager = updateMgr;
        mCallFinished = false;
    }

    public boolean isPhoneCallActive() {
      Log.d(LOG_TAG,"UpdateModulePhoneStateListener::isPhoneCallActive mCallFinished is : "
        + mCallFinished);
      return mCallFinished;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                // Only an idle state that follows a call triggers showUpdateScreenIf, so repeated
                // idle callbacks do nothing.
                if (mCallFinished == true) {
                    mUpdateManager.showUpdateScreenIf();
                    mCallFinished = false;
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                /* FALLTHROUGH */

            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                mCallFinished = true;
                break;
        }
    }
}
