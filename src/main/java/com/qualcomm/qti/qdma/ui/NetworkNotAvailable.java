/*
 * Full-screen notice that no data connection is available, with an OK button. It closes on OK, on
 * back, or through an optional timer set with setDuration, and records the reason. Unlike LowBatt
 * it notifies no owner, and no timer runs unless setDuration gets a positive value. Its own
 * private MyKeyListener hides the package-level class of that name and consumes the search key.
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

public class NetworkNotAvailable extends Dialog {
    private final String LOG_TAG = "NetworkNotAvailable";
    public static int DISSMISS_ON_OK = 0x0;
    public static int DISSMISS_ON_TIME_ELAPSED = 0x1;
    public static int DISSMISS_ON_BACK_KEY = 0x2;
    private Button mBtnOK = null;
    private int UNKNOWN = -1;
    private int mDismissReason = UNKNOWN;

    public NetworkNotAvailable(Context context) {
        super(context, android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.no_data_connection);

        mBtnOK = (Button)findViewById(R.id.BTN_OK_NO_DATA_CONNECTION);
        mBtnOK.setOnClickListener(buttonClickListener);
        //prevent the SEARCH key pessed
        setOnKeyListener(new MyKeyListener());
    }

    @Override
    public void onBackPressed() {
        mDismissReason = DISSMISS_ON_BACK_KEY;
        dismiss();
    }

    public int dismissReason() {
        return mDismissReason;
    }

    public void setDuration(int durationInSeconds) {
        // Zero or negative durations start no timer, so the dialog stays until OK or back. The
        // timer is not kept, so it cannot be cancelled, and each call starts another one.
        if(durationInSeconds > 0){
            AlertDuration alertDuration =
                    new AlertDuration(durationInSeconds, durationInSeconds);
            alertDuration.start();
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
              switch (v.getId()) {
              case R.id.BTN_OK_NO_DATA_CONNECTION:
                      mDismissReason = DISSMISS_ON_OK;
                      dismiss();
                      mBtnOK = null;
                      break;
              default:
                      break;
              }
      }
    };

    private class MyKeyListener implements DialogInterface.OnKeyListener {
       public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
           if (keyCode == KeyEvent.KEYCODE_SEARCH) {
               Log.i(LOG_TAG, "SEARCH key event is skipped for DeviceUpToDate...");
               return true;
           }
           return false;
       }
    }

    private class AlertDuration extends CountDownTimer {
        public AlertDuration(long secondsInFuture, long intervalSeconds) {
             super(secondsInFuture*1000, intervalSeconds*1000);
        }
        public void onFinish() {
             try
             {
                 dismiss();
             }
             catch(Exception e)
             {
                 e.printStackTrace();
             }
             // Sets the timeout reason only when no other reason was recorded, so a dialog already
             // closed by OK or back keeps that reason.
             if (mDismissReason == UNKNOWN) mDismissReason = DISSMISS_ON_TIME_ELAPSED;
        }
        public void onTick(long millisUntilFinished) {
        }
    }
}
