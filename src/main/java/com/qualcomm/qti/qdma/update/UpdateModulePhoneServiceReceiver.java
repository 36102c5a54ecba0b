/*
 * Registers one UpdateModulePhoneStateListener with the TelephonyManager and unregisters it again,
 * using the application context from ApplicationManager rather than the UpdateManager's context.
 * Register and unregister must be paired, since both pass the same listener instance.
 * isPhoneCallActive forwards the listener's flag.
 */
package com.qualcomm.qti.qdma.update;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class UpdateModulePhoneServiceReceiver {

    private static final String LOG_TAG = "UpdateModulePhoneServiceReceiver";
    private UpdateModulePhoneStateListener phoneStateListener;
    private UpdateManager mUpdateManager;

    public UpdateModulePhoneServiceReceiver(UpdateManager updateMgr) {
      mUpdateManager = updateMgr;
      phoneStateListener = new UpdateModulePhoneStateListener(mUpdateManager);
    }

    public void registerCallStateListener() {
      TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().
                             getSystemService(Context.TELEPHONY_SERVICE);
      tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void unRegisterCallStateListener() {
      TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().
                             getSystemService(Context.TELEPHONY_SERVICE);
      // Listening with LISTEN_NONE on the same instance stops all of its callbacks.
      tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public boolean isPhoneCallActive() {
      if(phoneStateListener != null) {
          return phoneStateListener.isPhoneCallActive();
      } else {
          Log.d(LOG_TAG, "UpdateModulePhoneStateListener is null. So returning null");
          return false;
      }
    }
}
