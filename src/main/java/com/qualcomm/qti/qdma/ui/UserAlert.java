/*
 * A dialog that shows a message with either one OK button or an OK/Cancel pair, can close itself
 * after a set number of seconds, and records how it was closed. setInfo chooses and inflates the
 * layout, fills in the text, wires both buttons to one shared click listener and starts the
 * optional countdown. The countdown field is shared by every way of closing: a button click or
 * Back cancels it and clears it, and on expiry it clears itself. After dismissal, dismissReason
 * reports one of the DISSMISS_ON_* values. The Search key is swallowed.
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
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationException;

public class UserAlert extends Dialog
{

    /**
     * All buttons share this listener. It cancels any pending countdown first, so the timer's
     * onFinish cannot later overwrite the reason set by the click.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (alertDuration != null)
            {
                alertDuration.cancel();
            }
            alertDuration = null;

            // The IDs come from whichever layout setInfo inflated: BTN_OK_COMMON for the OK-only
            // layout, and the other two for the OK/Cancel layout. Any other view ID falls to
            // default and leaves the dialog open.
            switch (v.getId())
            {
                case R.id.BTN_OK_COMMON:
                    mDismissReason = DISSMISS_ON_OK;
                    dismiss();
                    mBtnOK = null;
                    break;

                case R.id.BTN_OK_FOR_OK_CANCEL_USER_ALERT:
                    mDismissReason = DISSMISS_ON_OK;
                    dismiss();
                    mBtnCancel = null;
                    mBtnOK = null;
                    break;

                case R.id.BTN_CANCEL_FOR_OK_CANCEL_USER_ALERT:
                    mDismissReason = DISSMISS_ON_CANCEL;
                    dismiss();
                    mBtnCancel = null;
                    mBtnOK = null;
                    break;

                default:
            }
        }
    };

    /**
     * The running auto-dismiss timer, or null when none is pending. It is read and cleared by
     * setInfo, the click listener, onBackPressed and the timer's own onFinish.
     */
    private AlertDuration alertDuration = null;

    // Dismisses the alert once the given number of seconds has elapsed
    private class AlertDuration extends CountDownTimer
    {
        /**
         * Seconds are scaled to milliseconds. For example, (30, 30) gives a 30000 ms countdown
         * with a 30000 ms interval.
         */
        public AlertDuration(long secondsInFuture, long intervalSeconds)
        {
            super(secondsInFuture * 1000, intervalSeconds * 1000);
        }

        @Override
        public void onFinish()
        {
            // The reason is set before dismiss runs, so dismissReason already reports the timeout
            // once the dialog closes.
            mDismissReason = DISSMISS_ON_TIME_ELAPSED;
            alertDuration = null;
            // An exception from dismiss inside the timer callback is printed instead of
            // propagated.
            try
            {
                dismiss();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }

    /**
     * These values are returned by dismissReason. Until one of the close paths sets one, the
     * reason is UNKNOWN (-1).
     */
    public static int DISSMISS_ON_OK         = 0;
    public static int DISSMISS_ON_CANCEL     = 1;
    public static int DISSMISS_ON_TIME_ELAPSED = 2;
    public static int DISSMISS_ON_BACK_KEY = 3;
    /**
     * These are the only alertOption values setInfo accepts. Any other value makes it throw.
     */
    public static int ALERT_OPTION_OK   = 1;
    public static int ALERT_OPTION_OK_CANCEL   = 0;
    private final String LOG_TAG = "UserAlert";

    private int UNKNOWN = -1;

    private UserAlert() {
        super(null);
        setOnKeyListener(new MyKeyListener());
    }

    public UserAlert(Context context)
    {
        super(context, android.R.style.Theme);
        setOnKeyListener(new MyKeyListener());
    }

    /**
     * Returning true consumes the Search key. Every other key returns false and keeps its default
     * handling, so Back still reaches onBackPressed.
     */
    private class MyKeyListener implements OnKeyListener
    {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                Log.i(LOG_TAG, "SEARCH key event is skipped for UserAlert Dialogs...");
                return true;
            }

            return false;
        }
    }

    private Button      mBtnOK = null;
    private Button      mBtnCancel = null;
    private int         mDismissReason = UNKNOWN;
    private TextView    mTextView = null;

    /**
     * Returns -1 if the dialog has not been closed since the last setInfo call.
     */
    public int dismissReason()
    {
        return mDismissReason;
    }

    /**
     * Also requires a non-empty title, which it rejects with the same error code 201. The title
     * view is looked up only after the other overload has inflated the layout.
     */
    public void setInfo(int alertOption, String userAlertTitle, String userAlertText, int iDurationInSeconds) throws ApplicationException
    {
        if ((userAlertTitle == null) || (userAlertTitle.length() == 0))
        {
            throw new ApplicationException("Inavlid Parameters for User Alert.", 201);
        }
        setInfo(alertOption, userAlertText, iDurationInSeconds);

        mTextView = (TextView)findViewById(R.id.TXT_COMMON_TITLE);
        mTextView.setText(userAlertTitle);

        mTextView = null;
    }
    
    
    public void setInfo(int alertOption, String userAlertText, int iDurationInSeconds) throws ApplicationException
    {
        // Invalid input throws before any window feature, layout or timer is touched.
        if ((!((alertOption == ALERT_OPTION_OK) || (alertOption == ALERT_OPTION_OK_CANCEL))) || ((userAlertText == null) || (userAlertText.length() == 0)))
        {
            throw new ApplicationException("Inavlid Parameters for User Alert.", 201);
        }

        // requestWindowFeature is only allowed before content is set. This check skips the request
        // when setInfo is called again on a dialog that already has the feature.
        if (!getWindow().hasFeature(Window.FEATURE_NO_TITLE))
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Clears the reason left over from a previous display of this dialog.
        mDismissReason = UNKNOWN;

        if (alertOption == ALERT_OPTION_OK)
        {
            setContentView(R.layout.common);

            mTextView = (TextView)findViewById(R.id.TXT_COMMON_MSG);
            mTextView.setText(userAlertText);

            mBtnOK = (Button)findViewById(R.id.BTN_OK_COMMON);
            mBtnOK.setOnClickListener(buttonClickListener);
        }
        else
        {
            setContentView(R.layout.user_alert_ok_cancel);

            mBtnCancel = (Button)findViewById(R.id.BTN_CANCEL_FOR_OK_CANCEL_USER_ALERT);
            mBtnCancel.setOnClickListener(buttonClickListener);

            mBtnOK = (Button)findViewById(R.id.BTN_OK_FOR_OK_CANCEL_USER_ALERT);
            mBtnOK.setOnClickListener(buttonClickListener);

            mTextView = (TextView)findViewById(R.id.TXT_TEXT_FOR_OK_CANCEL_USER_ALERT);
            mTextView.setText(userAlertText);
        }

        mTextView = null;

        // A duration of zero or less starts no timer, and the dialog stays up until a button or
        // Back closes it. An earlier timer is cancelled first, so at most one countdown can close
        // the dialog.
        if (iDurationInSeconds > 0)
        {
            if(alertDuration != null)
            {
                alertDuration.cancel();
                alertDuration = null;
            }

            alertDuration = new AlertDuration(iDurationInSeconds, iDurationInSeconds);
            alertDuration.start();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // This does not call the base Back handling. It records the reason, stops the countdown
        // and dismisses directly.
        mDismissReason =  DISSMISS_ON_BACK_KEY;
        
        if(alertDuration != null)
        {
            alertDuration.cancel();
        }
        alertDuration = null;
        
        dismiss();
    }

}
