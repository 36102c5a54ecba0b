/*
 * Shows an untitled Yes and No dialog with an optional timeout. It records the closing reason as 0
 * for Yes, 1 for No, 2 for timeout or 3 for back, and -1 while it is open. Every user path cancels
 * the timer first, so a later expiry cannot replace its reason. Yes also calls userRejectUpdate on
 * the context the dialog was built with.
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

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

public class DlgUpdateDialog extends Dialog {

   public static int DISSMISS_ON_OK             = 0;
   public static int DISSMISS_ON_CANCEL         = 1;
   public static int DISSMISS_ON_TIME_ELAPSED   = 2;
   public static int DISSMISS_ON_BACK_KEY       = 3;

   private final String LOG_TAG                 = "DlgUpdateDialog";

   private Button mBtnYes                       = null;
   private Button mBtnNo                        = null;

   private int UNKNOWN                          = -1;
   private int mDismissReason                   = UNKNOWN;
   /**
    * Kept only for the Yes handler, which casts it to UpdateScreen; built with any other context,
    * Yes throws ClassCastException after the dialog has already closed.
    */
   private Context ctx                          = null;
   private AlertDuration mAlert                 = null;

   private DlgUpdateDialog() {
      super(null);

      setOnKeyListener(new MyKeyListener());
   }

   public DlgUpdateDialog(Context context, int durationInSeconds) {
      super(context);

      ctx = context;

      setOnKeyListener(new MyKeyListener());

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.updatedialog);

      mBtnYes = (Button) findViewById(R.id.BTN_YES_FOR_CANCEL_UPDATE);
      mBtnYes.setOnClickListener(buttonClickListener);

      mBtnNo = (Button) findViewById(R.id.BTN_NO_FOR_CANCEL_UPDATE);
      mBtnNo.setOnClickListener(buttonClickListener);

      setOnKeyListener(new MyKeyListener());

      // Only -1 disables the timeout; other values, 0 included, start it. Example: 15 gives a
      // 15000 ms countdown.
      if (durationInSeconds != UNKNOWN) {
         mAlert = new AlertDuration(durationInSeconds, durationInSeconds);
         mAlert.start();
      }
   }

   View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         int viewID = v.getId();
         // Cancelling before the branch covers both buttons at once, so neither needs its own
         // cancel call.
         if (mAlert != null) mAlert.cancel();

         if (viewID == R.id.BTN_NO_FOR_CANCEL_UPDATE) {
            mDismissReason = DISSMISS_ON_CANCEL;
            dismiss();

            mBtnYes = null;
            mBtnNo = null;
         }
         else if (viewID == R.id.BTN_YES_FOR_CANCEL_UPDATE) {
            // The reason and the dismissal come before the callback, so userRejectUpdate runs with
            // the dialog closed and dismissReason already 0.
            mDismissReason = DISSMISS_ON_OK;
            dismiss();

            mBtnYes = null;
            mBtnNo = null;

            ((UpdateScreen)ctx).userRejectUpdate();

         }
      }
   };

   public void onBackPressed() {
      Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgUpdateDialog.");
      if (mAlert != null) mAlert.cancel();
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
         // Reached only when no button press or back cancelled the timer first.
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
                  "SEARCH key event is skipped for DlgUpdateDialog...");
            return true;
         }

         return false;
      }
   }
}
