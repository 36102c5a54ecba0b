/*
 * Wraps one call-state listener bound to a DownloadManager and attaches it to or detaches it from
 * the telephony service. The same listener instance is passed to both listen calls, which is what
 * lets LISTEN_NONE remove the earlier LISTEN_CALL_STATE registration. Call-state queries are
 * forwarded to that listener.
 */
package com.qualcomm.qti.qdma.download;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class DownloadModulePhoneServiceReceiver {

    private static final String LOG_TAG = DownloadModulePhoneServiceReceiver.class.getSimpleName();
    private DownloadModulePhoneStateListener phoneStateListener;
    private DownloadManager mDownloadManager;

    public DownloadModulePhoneServiceReceiver(DownloadManager downloadMgr) {

        Log.v(LOG_TAG, "DownloadModulePhoneServiceReceiver() invoked.");

        mDownloadManager = downloadMgr;
        phoneStateListener = new DownloadModulePhoneStateListener(mDownloadManager);
    }

    /**
     * registers phone state change listener
     */
    public void registerCallStateListener() {

        Log.v(LOG_TAG, "registerCallStateListener() invoked.");

        // The telephony service is looked up on each call through the application context rather
        // than cached.
        TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // register for phone state change
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Unregisters phone state change listener
     */
    public void unRegisterCallStateListener() {

        Log.v(LOG_TAG, "unRegisterCallStateListener() invoked.");

        TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // un-register for phone state change
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

    }

    public boolean isPhoneCallActive() {

        Log.v(LOG_TAG, "isPhoneCallActive() invoked.");

        // Returns the listener's flag, which is true from ringing or off-hook until idle, and
        // false when no listener is held.
        if (phoneStateListener != null) {
            return phoneStateListener.isPhoneCallActive();
        } else {
            Log.v(LOG_TAG, "DownloadModulePhoneStateListener is null. So returning null");
        }
        return false;
    }

}
