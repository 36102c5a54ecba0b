/*
 * Shows an untitled notice that a previous session is still running. It switches to
 * completing-session text when the active session's action is 3. A timer is started in every case,
 * so the dialog closes by itself unless back comes first. It records 2 for timeout or 1 for back,
 * and dismissReason returns -1 while it is open.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class DlgSessionInProgress extends Dialog {

   private final String LOG_TAG = "DlgSessionInProgress";

   private int UNKNOWN = -1;

   public static int DISSMISS_ON_BACK_KEY = 1;
   public static int DISSMISS_ON_TIME_ELAPSED = 2;

   private int mDismissReason = UNKNOWN;

   private AlertDuration alertDuration = null;

   public DlgSessionInProgress(Context context, int durationInSeconds) {
      super(context);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.previoussessionalreadyrunningtoast);

      ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
      ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
      // action 3 is an update session
      if(activeSessionInfo != null && activeSessionInfo.getAction() == 3) {
         Log.v(LOG_TAG, "Toast for Update session in progress.");

         TextView textViewToUpdate = (TextView) findViewById(R.id.TXT_PREVIOUS_SESSION_ALREADY_RUNNING_TOAST);
         // The empty-string prefix only turns the resource text into a String; for every other
         // session the layout's default text stays.
         textViewToUpdate.setText("" + ApplicationManager.getContext().getString(R.string.STR_PREVIOUS_SESSION_COMPLETING_TOAST));
      }

      setOnKeyListener(new MyKeyListener());

      // Out-of-range durations fall back to 10 seconds: 0 or 200 becomes 10, while 1 and 120 are
      // kept. No argument value disables the timeout here.
      if(durationInSeconds < 1 || durationInSeconds > 120) {
         durationInSeconds = 10;
      }

      if (alertDuration != null) {
         alertDuration.cancel();
         alertDuration = null;
      }
      alertDuration = new AlertDuration(durationInSeconds, durationInSeconds);
      alertDuration.start();
   }

   /*
    * Closing the DlgSessionInProgress Screen if back button is pressed
    */
   public void onBackPressed() {
      Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgSessionInProgress.");
      mDismissReason = DISSMISS_ON_BACK_KEY;
      // Cancelling here stops onFinish from later replacing reason 1 with 2 or dismissing a dialog
      // that is already closed.
      if (alertDuration != null) {
         alertDuration.cancel();
         alertDuration = null;
      }

      dismiss();
   }

   public int dismissReason() {
      return mDismissReason;
   }

   private class AlertDuration extends CountDownTimer {
      public AlertDuration(long secondsInFuture, long intervalSeconds) {
         // Example: the default of 10 seconds gives a 10000 ms countdown with a 10000 ms tick
         // interval.
         super(secondsInFuture * 1000, 1000 * intervalSeconds); // arguments are in seconds
      }

      @Override
      public void onFinish() {
         Log.v(LOG_TAG, "DISSMISS_ON_TIME_ELAPSED for DlgSessionInProgress.");
         mDismissReason = DISSMISS_ON_TIME_ELAPSED;
         try {
            dismiss();
         } catch (Exception ex) {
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
         
         // Returning true consumes the search key; back and every other key fall through to
         // default handling.
         if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            com.qualcomm.qti.innodme.util.Log.i(LOG_TAG,
                  "SEARCH key event is skipped for DlgSessionInProgress...");
            return true;
         }

         return false;
      }
   }
}
