/*
 * Shows a title-less dialog with an error message that closes itself after a set number of
 * seconds, unless the back key closes it first, and records which of the two happened. The
 * countdown starts in the constructor, so it runs from construction rather than from show.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

public class ErrorToast extends Dialog {

    public static int DISSMISS_ON_BACK_KEY = 0x1;
    public static int DISSMISS_ON_TIME_ELAPSED = 0x2;
    private final String LOG_TAG = "ErrorToast";
    private int UNKNOWN = -1;
    /**
     * Stays UNKNOWN (-1) when the dialog is closed any other way, such as the caller calling
     * dismiss.
     */
    private int mDismissReason = UNKNOWN;
    private TextView mTextView = null;

    public ErrorToast(Context context, String errorString, int durationInSeconds) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.error_toast);

        mTextView = (TextView)findViewById(R.id.TXT_ERROR_STRING);
        mTextView.setText(errorString);
        // The interval equals the duration, so onTick does no useful work; with 5 seconds the
        // timer runs 5000 ms and then calls onFinish.
        AlertDuration alertDuration = new AlertDuration(durationInSeconds, durationInSeconds);
        alertDuration.start();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "KEYCODE_BACK pressed for ErrorToast.");
        mDismissReason = DISSMISS_ON_BACK_KEY;
        dismiss();
    }

    public int dismissReason() {
        return mDismissReason;
    }

    private class AlertDuration extends CountDownTimer {
      public AlertDuration(long secondsInFuture, long intervalSeconds) {
           super(secondsInFuture*1000, intervalSeconds*1000);
      }
      public void onFinish() {
           // Keeps the back-key reason and skips a second dismiss.
           if (mDismissReason == DISSMISS_ON_BACK_KEY) {
               return;
           }
           Log.v(LOG_TAG, "DISSMISS_ON_TIME_ELAPSED for ErrorToast.");
           mDismissReason = DISSMISS_ON_TIME_ELAPSED;
           // The dialog may already be gone, for example after the caller dismissed it. Failures
           // here are only printed.
           try
           {
               dismiss();
           }
           catch(Exception e)
           {
               e.printStackTrace();
           }
      }
      public void onTick(long millisUntilFinished) {
      }
    }
}
