/*
 * Builds a dialog that reports the outcome of the last firmware update and keeps that outcome
 * across runs. The constructor reads the package info from ApplicationManager. When its status is
 * 3 it falls back to the copy saved in PersistentStore under serialVersionUID; otherwise it saves
 * the fresh copy there. The status then picks the title and message, and for a failure an
 * error-code and timestamp line. The dialog closes through OK, the back key or an optional
 * AlertDuration timer, and each path records a reason that callers read with dismissReason().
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
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.PkgInfo;
import com.qualcomm.qti.qdma.util.PersistentStore;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays the result of previous Fota session if any.
 */
public class DlgUpdateResult extends Dialog implements Serializable { 
    /**
     * Key for this dialog's entry in PersistentStore. String.hashCode is defined by the language,
     * so the key is the same on every run and the saved info can be found again.
     */
    public static final transient long serialVersionUID = "*$0com.qualcomm.qti.qdma.ui.DlgUpdateResult0$*".hashCode(); 

	private final String LOG_TAG = "DlgUpdateResult";
    private TextView mInstallScreenTitle;
    private TextView mInstallScreenMsg;
    private Button mBtnOK = null;
    private TextView mInstallTimeStamp;
    /**
     * Marks that no close reason has been recorded yet; the timer's onFinish only overwrites
     * mDismissReason while it still holds this value.
     */
    private int UNKNOWN = -1;
    public static int DISSMISS_ON_OK = 0;
    public static int DISSMISS_ON_TIME_ELAPSED = 1;
    public static int DISSMISS_ON_BACK_KEY = 2;

    /**
     * Set by the OK button, the back key or the timer; it stays UNKNOWN until one of them fires.
     */
    private int mDismissReason = UNKNOWN;
    private Context ctx = null;
    /** constructor 
     *  duration -> -1 means the dialog is not dismissed automatically.
     *  Otherwise the dialog is dismissed after duration seconds.
     **/
    public DlgUpdateResult(Context context, int duration) {
        super(context, android.R.style.Theme);
        ctx = context;
        
        // Request window feature for the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // We set the view
        setContentView(R.layout.update_result);
        // buttonClickListener is a field initializer, which Java runs right after super() and
        // before this constructor body continues, so it is already non-null when attached here.
        mBtnOK = (Button) findViewById(R.id.BTN_OK_COMMON);
		// Set the listener
		mBtnOK.setOnClickListener(buttonClickListener);
        
		// declare the listener
        setOnKeyListener(new MyKeyListener());
        // Must run after setContentView, because it looks views up in that layout, and before the
        // status switch below, which writes to the views it stores.
        setView();
        
        ApplicationManager appMgr =  (ApplicationManager)ApplicationManager.getContext();
        PkgInfo activeSessionPackageInfo = appMgr.getPackageInfo();        
		PkgInfo savedSessionPackageInfo = null;
		
		Log.v(LOG_TAG, "ActiveSession package info:\n");
		Log.v(LOG_TAG, activeSessionPackageInfo.toString());
        
        // Null when nothing has been saved yet or the store threw; the status-3 branch then keeps
        // the active info.
        savedSessionPackageInfo = retrieveUpdateInfoFromPersistentStore();
        if(null != savedSessionPackageInfo) {
			Log.v(LOG_TAG, "Persisted package info:\n");
			Log.v(LOG_TAG, savedSessionPackageInfo.toString());
        }		

		// 3: update status undetermined
		if (activeSessionPackageInfo.getUpdateStatus() == 3) {
			// we have a valid persisted session info, so lets use that.
			Log.v(LOG_TAG, "Package info overwritten from persistent store.");			
			if (null != savedSessionPackageInfo) {
				activeSessionPackageInfo = savedSessionPackageInfo;
			}
		}
		else {
			// The active session info contains update status that tells us
			// result of most recent update, so update session info in persistent store.
			Log.v(LOG_TAG, "Writing package info to persistent store.");
			persistUpdateInfo(activeSessionPackageInfo);
		}
		
		// Example: status 2 with failure code 5 and a non-null date fills the timestamp line, and
		// status 1 hides it. Any other value, such as 3 with nothing saved, sets no text and
		// leaves the views as inflated.
		int updateStatus = activeSessionPackageInfo.getUpdateStatus();
		switch (updateStatus) {
			case 1: // update succeeded
	            mInstallScreenTitle.setText(ctx.getResources().getString(R.string.STR_INSTALLATION_SUCESS_TITLE));
	            mInstallScreenMsg.setText(ctx.getResources().getString(R.string.STR_INSTALLATION_SUCCESS_MSG));
	            // We don't need to print timestamp if device has been installed successfully.
	            mInstallTimeStamp.setVisibility(View.GONE);
				break;
				
			case 2: // update failed
	            mInstallScreenTitle.setText(ctx.getResources().getString(R.string.STR_INSTALLATION_FAIL_TITLE));
	            mInstallScreenMsg.setText(ctx.getResources().getString(R.string.STR_INSTALLATION_FAIL_MSG));				
	            int errorCode = activeSessionPackageInfo.getUpdateFailureCode();
	            Date updateDate = activeSessionPackageInfo.getUpdateDate();
	            // Returns null when the date is missing or the code is negative, and in that case
	            // the line is hidden rather than left empty.
	            String printTimestamp = showTimestamp(errorCode, updateDate);
	            if (printTimestamp != null) {			                	
	                mInstallTimeStamp.setText(printTimestamp);
	            } else {
	                mInstallTimeStamp.setVisibility(View.GONE);
				}
				break;
				
			default:
				break;
		}
        
        // duration is in seconds and is passed as both total and interval. For example, 10 gives a
        // 10000 ms timer whose onFinish dismisses the dialog.
        if (duration != -1) {
            new AlertDuration(duration, duration).start();
        }        
    }

	private void setView() {
        mInstallScreenTitle = (TextView) findViewById(R.id.TXT_UPDATE_TITLE);
        mInstallScreenMsg = (TextView) findViewById(R.id.TXT_UPDATE_MSG);
        mInstallTimeStamp = (TextView) findViewById(R.id.TXT_FAILURE_TIMESTAMP);
    }

    /**
     * Fills the STR_INSTALLATION_TIMESTAMP format with three arguments in this order: the error
     * code, the date as two-digit month/day/year, and the 12-hour time with an AM/PM marker.
     */
    private String showTimestamp(int errCode, Date lastDate) {
        if (lastDate == null) {
        	Log.v(LOG_TAG, "Installation Date is null.");
            return null;
        }
        
        if (errCode < 0) {
        	Log.v(LOG_TAG, "Invalid Update Error code.");
            return null;
        }

        // SimpleDateFormat created this way uses the device's default locale and time zone.
        SimpleDateFormat formatter_date = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat formatter_time = new SimpleDateFormat("h:mm a");

        return String.format(ctx.getResources().getString(R.string.STR_INSTALLATION_TIMESTAMP),
                errCode, formatter_date.format(lastDate), formatter_time.format(lastDate));
    }

    /**
     * onKey Override
     */
     private class MyKeyListener implements OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {			
			// Consuming only the search key stops it from acting on the dialog. Returning false
			// for every other key lets the back key still reach onBackPressed.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// Skip this event
				Log.i(LOG_TAG, "SEARCH key event is skipped...");
				return true;                
			} else
				return false;
		}
	}
     
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {            	
                case R.id.BTN_OK_COMMON: 
                    // DISMISS THE DIALOG
                	mDismissReason = DISSMISS_ON_OK;
                    // The timer is not cancelled here; when it finishes later, it finds the reason
                    // already set and leaves it as OK.
                    dismiss();
                    mBtnOK = null;
                    return;
            }
        }
    };
    
    /**
     * AlertDuration class.
     * Used for setting the duration for the dialog to have the displayed before it disappear automatically
     */
    private class AlertDuration extends CountDownTimer {
        /** constructor **/
        public AlertDuration(long secondsInFuture, long intervalSeconds) {
            // CountDownTimer works in milliseconds, so both second counts are multiplied by 1000.
            super(secondsInFuture * 1000, 1000 * intervalSeconds);
        }
        /** onFinish callback **/
        @Override
        public void onFinish() {
            try {
                // The dialog may already have been dismissed
            	DlgUpdateResult.this.dismiss();
            } catch (Exception e) {
                // Ignoring the exception
                e.printStackTrace();
            } 
            // Keeps an earlier OK or back-key reason. The timer is not cancelled anywhere in this
            // class, so it still finishes after a manual close.
            if (mDismissReason == UNKNOWN) {
                mDismissReason = DISSMISS_ON_TIME_ELAPSED;
            }
        }
     
        /** onTick callback **/
        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing to do
        }
    }
    
    /**
     * onBackPressed
     * Back key press is handled
     */
    public void onBackPressed() {
		Log.v(LOG_TAG, "KEYCODE_BACK pressed for DlgSessionInProgress.");
        mDismissReason = DISSMISS_ON_BACK_KEY;
        dismiss();
    }
    
    /**
     * Returns UNKNOWN (-1) until the dialog has been closed by OK (0), the timer (1) or the back
     * key (2).
     */
    public int dismissReason() {
    	return mDismissReason;
    }
    
	/**
	 * Adds the entry when the key is absent and replaces it otherwise. A store error is only
	 * logged, so the dialog is still shown.
	 */
	private void persistUpdateInfo(PkgInfo updateInfo) {
		try {
			Log.v(LOG_TAG, "persistUpdateInfo() invoked.");
			Object obj = PersistentStore.get(serialVersionUID);
			if(null == obj) {
				PersistentStore.add(serialVersionUID,updateInfo);
			}
			else {
				PersistentStore.replace(serialVersionUID,updateInfo);				
			}				
		} 
		catch (ApplicationException ae) {
			Log.e(LOG_TAG,"persistUpdateInfo exception : " + ae.toString());
		}
	}
	
	/**
	 * Returns the PkgInfo saved under serialVersionUID, or null when there is none or the store
	 * throws ApplicationException.
	 */
	private PkgInfo retrieveUpdateInfoFromPersistentStore() {
		PkgInfo updateInfo = null;
		try {
			Log.v(LOG_TAG, "retrieveUpdateInfoFromPersistentStore() invoked.");
			Object obj = PersistentStore.get(serialVersionUID);
			if(null != obj) {
				updateInfo = (PkgInfo) obj;
			}				
		} 
		catch (ApplicationException ae) {
			Log.e(LOG_TAG,"retrieveUpdateInfoFromPersistentStore exception : " + ae.toString());
		}
		
		return updateInfo;
	}	    
}
