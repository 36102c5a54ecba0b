/*
 * Shows a fee notice with Yes and No buttons and stores whether the user has acknowledged it. The
 * constructor writes userack 0 to a device-protected preference file. Yes, No and back each write
 * 1 before dismissing, while a timeout leaves it at 0. The dismiss reason is a static field, so
 * dismissReason can be read through the class after the dialog is gone. Yes while a
 * ConfirmDownloadScreen is current also calls showBlurActivity(112) on the application manager
 * from a new thread.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class DlgFeeNotice extends Dialog {

   private static int UNKNOWN                   = -1;

   public static int DISSMISS_ON_OK             = 0;
   public static int DISSMISS_ON_CANCEL         = 1;
   public static int DISSMISS_ON_TIME_ELAPSED   = 2;
   public static int DISSMISS_ON_BACK_KEY       = 3;

   private final String LOG_TAG                 = "DlgFeeNotice";

   /**
    * This field is static and set only here and by the dismissal paths, so a new instance starts
    * with the previous dialog's reason rather than -1.
    */
   private static int mDismissReason            = DlgFeeNotice.UNKNOWN;

   private Button mBtnYes                       = null;
   private Button mBtnNo                        = null;

   private ApplicationManager mAppMgr           = null;

   private AlertDuration mAlert                 = null;

   private DlgFeeNotice() {
      super(null);

      setOnKeyListener(new MyKeyListener());
   }

   public DlgFeeNotice(Context context, int durationInSeconds) {
      super(context, android.R.style.Theme);

      setOnKeyListener(new MyKeyListener());

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.fee_notice);

      mBtnYes = (Button) findViewById(R.id.BTN_YES_FOR_FEE_NOTICE);
      mBtnYes.setOnClickListener(buttonClickListener);

      mBtnNo = (Button) findViewById(R.id.BTN_NO_FOR_FEE_NOTICE);
      mBtnNo.setOnClickListener(buttonClickListener);

      setOnKeyListener(new MyKeyListener());

      mAppMgr = (ApplicationManager) ApplicationManager.getContext();

      // Only -1 disables the timeout. The timer is kept in mAlert so each user path can cancel it
      // and stop onFinish from later replacing the reason with 2.
      if (durationInSeconds != UNKNOWN) {
         mAlert = new AlertDuration(durationInSeconds, durationInSeconds);
         mAlert.start();
      }
      // Marks the notice as not yet acknowledged as soon as it is built.
      setFeeNoticeScreenPref(0);
   }

   View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
         int viewID = v.getId();

         if (viewID == R.id.BTN_NO_FOR_FEE_NOTICE) {
            setFeeNoticeScreenPref(1);
            // Cancelling before recording the reason keeps a pending timeout from overwriting it.
            if (mAlert != null) mAlert.cancel();
            mDismissReason = DISSMISS_ON_CANCEL;
            dismiss();

            mBtnYes = null;
            mBtnNo = null;
         }
         else if (viewID == R.id.BTN_YES_FOR_FEE_NOTICE) {
            setFeeNoticeScreenPref(1);
            // Only the current activity's type is checked, so Yes on any other screen just records
            // 0 and dismisses.
            Activity currActivity = ApplicationManager.getInstance().getCurrentActivity();
            if(currActivity != null) {
               if(currActivity instanceof ConfirmDownloadScreen) {
                  Runnable mTask = new showDownloadingDlg();
                  // showDownloadingDlg runs on a separate thread, not on the thread handling the
                  // click.
                  Thread mThread = new Thread(mTask);
                  mThread.start();
               }
            }
            if (mAlert != null) mAlert.cancel();
            mDismissReason = DISSMISS_ON_OK;
            dismiss();

            mBtnYes = null;
            mBtnNo = null;
         }
      }
   };

   private void setFeeNoticeScreenPref(int pref) {
      SharedPreferences  fee_notice             = null;
      SharedPreferences.Editor  editor  = null;
      
      Context context = ApplicationManager.getContext();
      // Device-protected storage keeps the flag readable before the user unlocks the device.
      context = context.createDeviceProtectedStorageContext();

      fee_notice = context.getSharedPreferences("fee_notice", Context.MODE_PRIVATE);
      editor = fee_notice.edit();
      // clear removes every other key in the fee_notice file, so userack is its only entry after
      // each write; commit writes synchronously, and its result is not checked.
      editor.clear();
      editor.putInt("userack", pref);
      editor.commit();
   }

   public void onBackPressed() {
      Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgFeeNotice.");
      setFeeNoticeScreenPref(1);
      if (mAlert != null) mAlert.cancel();
      mDismissReason = DISSMISS_ON_BACK_KEY;
      dismiss();
   }

   public static int dismissReason() {
      return mDismissReason;
   }

   private class AlertDuration extends CountDownTimer {
      public AlertDuration(long secondsInFuture, long intervalSeconds) {
         super(secondsInFuture * 1000, 1000 * intervalSeconds); // arguments are in seconds
      }

      @Override
      public void onFinish() {
         // No preference write happens here, so a timed-out notice stays recorded with userack 0.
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
         
         if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            com.qualcomm.qti.innodme.util.Log.i(LOG_TAG,
                  "SEARCH key event is skipped for UserAlert Dialogs...");
            return true;
         }

         return false;
      }
   }

   private class showDownloadingDlg implements Runnable {
      public void run() {
         com.qualcomm.qti.innodme.util.Log.v(LOG_TAG, "Show downloading dialog...");
         mAppMgr.showBlurActivity(112);
      }
   }
}
