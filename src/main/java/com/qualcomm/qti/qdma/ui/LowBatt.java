/*
 * Full-screen low-battery notice with an OK button. It closes on OK, on back, or when a timer runs
 * out, and in each case it dismisses and then calls popParentActivity on the owner passed to the
 * constructor, keeping the reason in mDismissReason. The timer starts in the constructor; the
 * owner can stop it with cancelAlertDurationTimer or start it over at the same length with
 * restartAlertDurationTimer. OK and back cancel the timer first so its onFinish does not dismiss
 * and notify a second time.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

public class LowBatt extends Dialog {
    private final String LOG_TAG = "LowBatt";
    public static int DISSMISS_ON_OK = 0x0;
    public static int DISSMISS_ON_TIME_ELAPSED = 0x1;
    public static int DISSMISS_ON_BACK_KEY = 0x2;
    private Button mBtnOK = null;
    private int UNKNOWN = -1;
    private int mDismissReason = UNKNOWN;
    /**
     * Kept so restartAlertDurationTimer can build a new timer with the original length.
     */
    private int    alertDurationInSeconds = -1;
    private AlertDuration alertDuration = null;
    private TextView mTtile = null;
    private TextView mDescription = null;
    /**
     * Called without a null check on every close path, so the constructor needs a non-null owner.
     */
    private IParentNotifier mIParentNotifier;

    public LowBatt(Context context, int durationInSeconds, IParentNotifier aUpCall) {
        super(context, android.R.style.Theme);
        mIParentNotifier = aUpCall;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.common);

        mTtile = (TextView)findViewById(R.id.TXT_COMMON_TITLE);
        mTtile.setText(context.getResources().getString(R.string.STR_LOW_BATTERY_TITLE));
        // The title and message views are only needed once, so both fields are dropped right after
        // their text is set.
        mTtile = null;

        mDescription = (TextView)findViewById(R.id.TXT_COMMON_MSG);
        mDescription.setText(context.getResources().getString(R.string.STR_LOW_BATTERY_MSG));
        mDescription = null;

        mBtnOK = (Button)findViewById(R.id.BTN_OK_COMMON);
        mBtnOK.setOnClickListener(buttonClickListener);

        //prevent the SEARCH key pessed in LowBatt
        setOnKeyListener(new MyKeyListener());

        alertDurationInSeconds = durationInSeconds;
        // AlertDuration turns seconds into milliseconds; the interval equals the duration, so only
        // onFinish does work.
        alertDuration = new AlertDuration(durationInSeconds, durationInSeconds);
        alertDuration.start();
    }

    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgSessionInProgress.");
        mDismissReason = DISSMISS_ON_BACK_KEY;
        if (alertDuration != null) {
            alertDuration.cancel();
        }
        alertDuration = null;
        dismiss();
        mIParentNotifier.popParentActivity();
    }

    public int dismissReason() {
        return mDismissReason;
    }

    public void cancelAlertDurationTimer() {
        if (alertDuration != null) {
            alertDuration.cancel();
        }
        // Null marks that no timer is running; calling this twice, or after the timer has fired,
        // does nothing more.
        alertDuration = null;
    }

    public void restartAlertDurationTimer() {
        cancelAlertDurationTimer(); // cancel current alert duration
        // start a new alert duration
        alertDuration = new AlertDuration(alertDurationInSeconds, alertDurationInSeconds);
        alertDuration.start();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
              switch (v.getId()) {
              case R.id.BTN_OK_COMMON:
                      mDismissReason = DISSMISS_ON_OK;
                      if (alertDuration != null) {
                              alertDuration.cancel();
                      }
                      alertDuration = null;
                      dismiss();
                      mBtnOK = null;
                      mIParentNotifier.popParentActivity();
                      break;
              default:
                      break;
              }
      }
    };

    private class AlertDuration extends CountDownTimer {
        public AlertDuration(long secondsInFuture, long intervalSeconds) {
             super(secondsInFuture*1000, intervalSeconds*1000);
        }
        public void onFinish() {
             // Cleared first so the field shows that no timer is running.
             alertDuration = null;
             try
             {
                 // Wrapped because the dialog may already be gone; the owner is still notified if
                 // dismiss fails.
                 dismiss();
             }
             catch(Exception e)
             {
                 e.printStackTrace();
             }
             mDismissReason = DISSMISS_ON_TIME_ELAPSED;
             mIParentNotifier.popParentActivity();
        }
        public void onTick(long millisUntilFinished) {
        }
    }

}
