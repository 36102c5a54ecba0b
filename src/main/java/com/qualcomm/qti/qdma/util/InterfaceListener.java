/*
 * Answers a request for the last update result by sending another broadcast. On the request action
 * it reads PkgInfo from the application manager, maps the update status to a result code and a
 * description, and sends both as extras. Any other action is only logged.
 */
package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.PkgInfo;

public class InterfaceListener extends BroadcastReceiver {

  private static final String LOG_TAG = "InterfaceListener";
  public static boolean state = false;
  public static boolean bActivatedCall = false;

  public InterfaceListener() {

  }

  @Override
  public void onReceive(Context ctx, Intent intent) {

    String action = intent.getAction();
    Log.d(LOG_TAG, ">>>> onReceive() act=" + action);
    // compareTo returning 0 means the action matches exactly.
    if (action.compareTo("com.qualcomm.qti.qdma.intent.action.REQUEST_UPDATE_RESULT") == 0) {

      Log.d(LOG_TAG, "----- sending intent, com.qualcomm.qti.qdma.intent.action.REPORT_UPDATE_RESULT...");

      // These defaults are sent when there is no PkgInfo.
      int nErrorCode = -1;
      String strDescription = "No history";

      ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
      PkgInfo pi = appMgr.getPackageInfo();

      if (pi != null) {
        // Any status other than 1, 2 or 3 keeps this failure code with the description "No
        // history".
        nErrorCode = pi.getUpdateFailureCode();
        // update status: 1 = updated, 2 = failed, 3 = pending
        if (pi.getUpdateStatus() == 1) {
          // 200 is the code reported for a successful update.
          nErrorCode = 200;
          strDescription = "Update Successful";
        } else if (pi.getUpdateStatus() == 2) {
          nErrorCode = pi.getUpdateFailureCode();
          strDescription = appMgr.getStringForErrorCode(nErrorCode);
        } else if (pi.getUpdateStatus() == 3) {
          // A pending update keeps the failure code read above.
          strDescription = "Update is pending...";
        }
      }

      Log.i(LOG_TAG, ">>>>> pi.getUpdateStatus()=" + (pi != null ? String.valueOf(pi.getUpdateStatus()) : "null"));
      Log.i(LOG_TAG, ">>>>> nErrorCode=" + nErrorCode);
      Log.i(LOG_TAG, ">>>>> strDescription=" + strDescription);

      Intent intentR = new Intent();
      intentR.setAction("com.qualcomm.qti.qdma.intent.action.REPORT_UPDATE_RESULT");
      intentR.putExtra("updateResultCode", nErrorCode);
      intentR.putExtra("updateResultDescription", strDescription);

      // An implicit broadcast, so it reaches receivers registered for this action.
      ctx.sendBroadcast(intentR);
    }
  }
}
