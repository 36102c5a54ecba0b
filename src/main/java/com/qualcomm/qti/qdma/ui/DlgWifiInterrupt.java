/*
 * Asks the user whether an update session that lost Wi-Fi should go on over mobile data. YES saves
 * the Wi-Fi-disabled-for-FOTA flag and starts mThread. When the active session's action is 2, that
 * thread turns Wi-Fi off, sets CheckWifi's flag and posts the progress-bar resume event to the
 * native layer. NO posts the cancel event instead. The chosen outcome goes into a static field
 * that dismissReason() reads after the dialog is gone.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.PersistentStore;

/**
 * DlgWifiInterrupt: This class shows the user interface for wifi interrupt screen.
 * This dialog is displayed when Wifi is interrupted in between FOTA session.
 * On this screen asks users if he wants to resume FOTA through data/GPRS instead of Wifi.
 */
public class DlgWifiInterrupt extends Dialog {
	private static final String LOG_TAG = "DlgWifiInterrupt";
	private Button mBtnYES = null;
	private Button mBtnNO = null;
	private TextView description;
	/**
	 * Static, so the reason outlives the dialog and is shared by every instance. Nothing here
	 * resets it to UNKNOWN, so it holds the last value set.
	 */
	private static int mDismissReason = DlgWifiInterrupt.UNKNOWN;
	public static final int UNKNOWN = -1;
	public static final int DISSMISS_ON_YES = 0;
	public static final int DISSMISS_ON_TIME_ELAPSED = 1;
	public static final int DISSMISS_ON_BACK_KEY = 2;
	public static final int DISSMISS_ON_NO = 3;

	private Context ctx = null;

	/**
	 * Created with the dialog but started only from the YES handler. It reads ctx when it runs, by
	 * which time the constructor has set it.
	 */
	Thread mThread = new Thread(new Runnable() {
		public void run() {

			ActiveSessionInfo mActiveSession = null;
			ApplicationManager mAppMgr = (ApplicationManager) ctx
					.getApplicationContext();
			if (null != mAppMgr) {
				mActiveSession = ApplicationManager.getActiveSession();
			}

			// Stays -1 when the app context or the active session is missing, so the branch below
			// does nothing.
			int nSessionType = -1;
			if (null != mActiveSession) {
				nSessionType = mActiveSession.getAction();
			}
			// Looper.prepare attaches a message queue to this worker thread, which Android
			// requires before a Handler can be built on it.
			Looper.prepare();
				if (nSessionType == 2) {
					CheckWifi.disableWifi(ctx);
					CheckWifi.isWifiDisabledForFota = true;
					NetworkStat.isMobileDataNetworkAvail(ctx, true, 60);
				    Log.i(LOG_TAG, "DlgwifiInterrupt post event:IPTH_EVENT_PROGRESSBAR_RESUME");
					DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback);
				}
			}
	});

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public void onClick(View view) {

			switch (view.getId()) {

			case R.id.BTN_WIFI_YES:
				Log.i(LOG_TAG,
						"YES button clicked for wifi interrupt screen...");

				mDismissReason = DISSMISS_ON_YES;

				// DISMISS THE DIALOG
				dismiss();
				// The Wi-Fi-disabled flag is stored before the thread turns Wi-Fi off. A store
				// error is only printed, and the thread still starts.
				try {
					PersistentStore.add(
							CheckWifi.WIFI_DISABLED_FOR_FOTA_FLAG, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mThread.start();
				break;

			case R.id.BTN_WIFI_NO:
				Log.i(LOG_TAG,
						"NO button clicked for wifi switch screen...");

				mDismissReason = DISSMISS_ON_NO;

				// Dismisses the dialog
				dismiss();
				Log.i(LOG_TAG, "DlgWifiInterrupt post event:IPTH_EVENT_PROGRESSBAR_CANCEL");
				// NO leaves Wi-Fi alone and asks the native layer to cancel, through the same
				// callback that the YES path uses to resume.
				DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_CANCEL,DMENativeInterface.aCancelFumoCallback);
				
                break;            
            default:
                break;
            }
        }
    };
    
        
    /**
     * onKey Override
     */
     private class MyKeyListener implements OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {			
			// Only the search key is consumed; returning false for other keys lets the back key
			// reach onBackPressed.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// Skip this event
				Log.i(LOG_TAG, "SEARCH key event is skipped...");
				return true;                
			} else
				return false;
		}
	}
     
    /** constructor **/
    public DlgWifiInterrupt(Context context){
        super(context);
        
        // Request window feature for the dialog        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // We set the view
    	setContentView(R.layout.wifi_switch);
    	
		// declare the listener
        setOnKeyListener(new MyKeyListener());
        
    	mBtnYES = (Button) findViewById(R.id.BTN_WIFI_YES);    			
		// Set the listener
		mBtnYES.setOnClickListener(buttonClickListener);
		
    	mBtnNO = (Button) findViewById(R.id.BTN_WIFI_NO);    			
		// Set the listener
		mBtnNO.setOnClickListener(buttonClickListener);
		
		ctx = context;
		description = (TextView) findViewById(R.id.TXT_WIFI_DESCRIPTION);
		description.setText(ctx.getResources().getString(R.string.STR_WIFI_INTERRUPT));
				
	}
    
    /**
     * onBackPressed
     * Back key press is handled
     */
    public void onBackPressed() {    	
        mDismissReason = DISSMISS_ON_BACK_KEY;
        dismiss();
    }
    
    /**
     * Static, so callers can read the last reason without keeping a reference to the dialog.
     */
    public static int dismissReason() {
    	return mDismissReason;
    }
}
