/*
 * Shows an untitled download dialog with no buttons. It closes on back or, when the duration is
 * not -1, after that many seconds. Back records reason 2, but a timed close leaves dismissReason
 * at -1, so the reason alone does not tell a timeout from a dialog that is still open.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Window;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

public class DlgDownloadDialog extends Dialog {

   private final String LOG_TAG = "DlgDownloadDialog";

   public static int DISSMISS_ON_BACK_KEY = 2;

   private int UNKNOWN = -1;

   private int mDismissReason;

   public DlgDownloadDialog(Context context, int durationInSeconds) {
      super(context);

      mDismissReason = UNKNOWN;

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.downloaddialog);

      setOnKeyListener(new MyKeyListener());

      // Only -1 disables the timer; any other value, 0 included, starts one. Example: 8 gives an
      // 8000 ms countdown whose tick interval is also 8000 ms.
      if (durationInSeconds != UNKNOWN) {
         AlertDuration alert = null;
         alert = new AlertDuration(durationInSeconds, durationInSeconds);
         alert.start();
      }
   }

   /*
    * Closing the dialog if back button is pressed
    */
   public void onBackPressed() {
      Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgDownloadDialog.");

      mDismissReason = DISSMISS_ON_BACK_KEY;
      dismiss();
   }

   public int dismissReason() {
      return mDismissReason;
   }

   private class AlertDuration extends CountDownTimer {
      public AlertDuration(long secondsInFuture, long intervalSeconds) {
         super(secondsInFuture * 1000, 1000 * intervalSeconds); // arguments are in seconds
      }

      @Override
      public void onFinish() {
         // Unlike the back path, this exit leaves mDismissReason untouched.
         try {
            dismiss();
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      @Override
      public void onTick(long millisUntilFinished) {
      }
   }

   private class MyKeyListener implements DialogInterface.OnKeyListener {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         
         // Returning true consumes the search key; every other key falls through to the default
         // dialog handling, which includes back.
         if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            com.qualcomm.qti.innodme.util.Log.i(LOG_TAG,
                  "SEARCH key event is skipped for DlgDownloadDialog...");
            return true;
         }

         return false;
      }
   }
}
