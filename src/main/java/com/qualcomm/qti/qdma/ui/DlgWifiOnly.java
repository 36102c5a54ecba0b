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

/**
 * DlgWifiOnly: This class shows the user interface for wifi only screen.
 */
public class DlgWifiOnly extends Dialog {
	private static final String LOG_TAG = "DlgWifiOnly";

	private Button mBtnOK = null;
	private AlertDuration mAlert = null;
	private TextView mWifiOnlyScreenTitle;
	private TextView mWifiOnlyScreenMsg;
	
	/**
	 * Static, so it is shared by every instance: dismissReason() reports the last dismissed dialog
	 * of this class.
	 */
	private static int mDismissReason = DlgWifiOnly.UNKNOWN;
	public static final int UNKNOWN = -1;
	public static final int DISSMISS_ON_OK = 0;
	public static final int DISSMISS_ON_TIME_ELAPSED = 1;
	public static final int DISSMISS_ON_BACK_KEY = 2;
	public static final int DISSMISS_ON_NO = 3;
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				
				case R.id.BTN_OK_COMMON: 
					// DISMISS THE DIALOG
					mDismissReason = DISSMISS_ON_OK;
					if (mAlert != null) mAlert.cancel();
					dismiss();
					mBtnOK = null;
					return;			
			}
		}
	};

    /**
     * Duration is in seconds; -1 means the dialog stays until OK or Back.
     */
    public DlgWifiOnly(Context context, int duration){
        super(context, android.R.style.Theme);
        
        // Request window feature for the dialog        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // We set the view
		setContentView(R.layout.common);
		
		// declare the listener
        setOnKeyListener(new MyKeyListener());
        
        mBtnOK = (Button) findViewById(R.id.BTN_OK_COMMON);    			
		// Set the listener
		mBtnOK.setOnClickListener(buttonClickListener);
 
		// declare the listener
        setOnKeyListener(new MyKeyListener());
        
        mWifiOnlyScreenTitle = (TextView) findViewById(R.id.TXT_COMMON_TITLE);
        mWifiOnlyScreenTitle.setText(context.getResources().getString(R.string.STR_WIFI_ONLY_TITLE));
        
        mWifiOnlyScreenMsg = (TextView) findViewById(R.id.TXT_COMMON_MSG);
        mWifiOnlyScreenMsg.setText(context.getResources().getString(R.string.STR_WIFI_ONLY_MSG));
 
        if (duration != -1) {
            mAlert = new AlertDuration(duration, duration);
            mAlert.start();
        }    		
	}
    
    /**
     * onBackPressed
     * Back key press is handled
     */
    public void onBackPressed() {    	
        mDismissReason = DISSMISS_ON_BACK_KEY;
        if (mAlert != null) mAlert.cancel();
        dismiss();        
    }    
    
    public static int dismissReason() {
    	return mDismissReason;
    }
    
    /**
     * onKey Override
     */
     private class MyKeyListener implements OnKeyListener {
		/**
		 * Consumes SEARCH; other keys return false and get default handling, so Back still reaches
		 * onBackPressed.
		 */
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {			
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// Skip this event
				Log.i(LOG_TAG, "SEARCH key event is skipped...");
				return true;                
			} else
				return false;
		}
	}
     
    /**
     * AlertDuration class.
     * Used for setting the duration for the dialog to have the displayed before it disappear automatically
     */
    private class AlertDuration extends CountDownTimer {
        /** constructor **/
        public AlertDuration(long secondsInFuture, long intervalSeconds) {
            // Both arguments are seconds. Duration 10 gives a 10000 ms run with a 10000 ms
            // interval, so the whole run is one interval.
            super(secondsInFuture * 1000, 1000 * intervalSeconds);
        }
        
        /** onFinish callback **/
        @Override
        public void onFinish() {
            // The reason is set after this attempt whether or not dismiss succeeded.
            try {
                // The dialog may already have been dismissed
            	DlgWifiOnly.this.dismiss();
            } catch (Exception e) {
                // Ignoring the exception
                e.printStackTrace();
            }
            mDismissReason = DISSMISS_ON_TIME_ELAPSED;
        }
     
        /** onTick callback **/
        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing to do
        }
    }     
}
