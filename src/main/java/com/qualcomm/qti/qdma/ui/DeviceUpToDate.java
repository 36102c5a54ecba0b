/*
 * Shows an untitled dialog with one OK button and records why it closed: 0 for OK, 1 for the
 * timer, 2 for back, or -1 while it is still open. Callers read that code through dismissReason
 * after dismissal. setDuration can start a timer that dismisses the dialog by itself. The timer
 * and the user paths share mDismissReason, and the timer gives way to whichever path set it first.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.qualcomm.qti.qdma.R;

public class DeviceUpToDate extends Dialog {

   public static int DISSMISS_ON_OK             = 0;
   public static int DISSMISS_ON_TIME_ELAPSED   = 1;
   public static int DISSMISS_ON_BACK_KEY       = 2;

   private final String LOG_TAG = "DeviceUpToDate";

   private Button mBtnOK = null;

   private int mDismissReason;

   /**
    * Sentinel meaning no dismissal has happened yet; onFinish compares against it to decide
    * whether to act.
    */
   private int UNKNOWN = -1;

   public DeviceUpToDate(Context context) {
      super(context, android.R.style.Theme);

      mDismissReason = UNKNOWN;

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.device_up_to_date);

      mBtnOK = (Button) findViewById(R.id.BTN_OK_FOR_DEVICE_UPTO_DATE);
      mBtnOK.setOnClickListener(buttonClickListener);

      // Only the search key is consumed here, so back still reaches onBackPressed because the
      // listener returns false for it.
      setOnKeyListener(new MyKeyListener());
   }

   View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         int viewID = v.getId();

         if(viewID == R.id.BTN_OK_FOR_DEVICE_UPTO_DATE) {
            mDismissReason = DISSMISS_ON_OK;
            dismiss();

            mBtnOK = null;
         }
      }
   };

   public void onBackPressed() {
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
         // OK and back do not cancel the timer, so this check stops a later expiry from
         // overwriting the recorded reason or calling dismiss a second time.
         if(mDismissReason != UNKNOWN) {
            return;
         }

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

   /**
    * Zero or negative durations start no timer, so the dialog stays until OK or back. Example: 30
    * gives a 30000 ms countdown with a 30000 ms tick interval.
    */
   public void setDuration(int durationInSeconds) {
      if(durationInSeconds > 0) {
         AlertDuration alert = null;
         alert = new AlertDuration(durationInSeconds, durationInSeconds);
         alert.start();
      }
   }

   private class MyKeyListener implements DialogInterface.OnKeyListener {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         
         if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            com.qualcomm.qti.innodme.util.Log.i(LOG_TAG,
                  "SEARCH key event is skipped for DeviceUpToDate...");
            return true;
         }

         return false;
      }
   }
}
