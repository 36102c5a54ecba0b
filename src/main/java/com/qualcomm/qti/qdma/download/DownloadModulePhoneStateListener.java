package com.qualcomm.qti.qdma.download;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;

/**
 * phone call state change listener
 *
 */

class DownloadModulePhoneStateListener extends PhoneStateListener {
    private static final String LOG_TAG = DownloadModulePhoneStateListener.class.getSimpleName();
    private DownloadManager mDownloadManager;
    /**
     * Set when a call rings or goes off hook, cleared when the call state returns to idle.
     */
    private boolean mCallFinished;

    public DownloadModulePhoneStateListener(DownloadManager downloadMgr) {

        Log.v(LOG_TAG, "DownloadModulePhoneStateListener() invoked.");

        mDownloadManager = downloadMgr;
        mCallFinished = false;

    }

    public boolean isPhoneCallActive() {

        Log.v(LOG_TAG, "isPhoneCallActive() invoked. mCallFinished is : " + mCallFinished);

        return mCallFinished;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        Log.v(LOG_TAG, "onCallStateChanged() invoked.");

        switch (state) {
            // OFFHOOK falls through to RINGING, so both states mark that a call happened.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                //$FALL-THROUGH$
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                mCallFinished = true;
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                // On idle after a call, the screen is shown again if the download flow still
                // needs it.
                if (mCallFinished && mDownloadManager.isDownloadScreenNeeded()) {
                    Log.v(LOG_TAG, "Show Download Screen.");
                    mDownloadManager.showDownloadScreen(ApplicationManager.getContext(), null, null,
                            ConfirmDownloadScreen.class);
                }
                mCallFinished = false;
                break;
        }

    }
}
