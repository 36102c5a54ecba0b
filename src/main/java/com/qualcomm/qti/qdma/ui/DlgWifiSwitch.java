/*
 * Offers to turn Wi-Fi off before a session starts, so the session runs over mobile data. The
 * constructor stores the session type and data in static fields. For type 6 it shows a fixed
 * message; for any other type it starts a countdown, 180 seconds by default, that shows the time
 * left. YES, or the countdown running out, saves the Wi-Fi-disabled-for-FOTA flag and starts
 * mThread. That thread turns Wi-Fi off, then either calls MainScreen.checkNew() or starts the
 * native session. NO clears CheckWifi's flag; NO and the back key both cancel the countdown and
 * record why the dialog closed.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.AppUncaughtExceptionHandler;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.PersistentStore;

/**
 * DlgWifiSwitch: This class shows the user interface for wifi switch screen.
 * The dialog asks users when wifi should be turned off for a session.
 *
 */
public class DlgWifiSwitch extends Dialog {
	private static final String LOG_TAG = "DlgWifiSwitch";
	/**
	 * Static: each new dialog's constructor overwrites these, and mThread reads them at the moment
	 * it runs.
	 */
	private static short mSessionType = 0;
	private static byte[] mByteData = null;
	private Button mBtnYES = null;
	private Button mBtnNO = null;
	private TextView description;
	private CountDownTimer turnOffWifiTimer = null;
	/**
	 * Milliseconds left as of the last tick. It is -1 until the first tick, and
	 * startTurnOffWifiTimer then uses the 180-second default.
	 */
	private long timerValue = -1;

	private static int mDismissReason = DlgWifiSwitch.UNKNOWN;
	public static final int UNKNOWN = -1;
	public static final int DISSMISS_ON_YES = 0;
	public static final int DISSMISS_ON_TIME_ELAPSED = 1;
	public static final int DISSMISS_ON_BACK_KEY = 2;
	public static final int DISSMISS_ON_NO = 3;
	private static final long COUNTDOWN_INTERVAL = 1000;

	private Context ctx = null;

	/**
	 * Started either from YES or from the countdown's onFinish. The uncaught-exception handler is
	 * installed on this thread first, so it covers everything the thread does afterwards.
	 */
	Thread mThread = new Thread(new Runnable() {
		public void run() {
			Thread current = Thread.currentThread();
			current.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
			// Gives this worker thread a message queue, which Android requires before a Handler
			// can be created on it.
			Looper.prepare();
			CheckWifi.disableWifi(ctx);
			CheckWifi.isWifiDisabledForFota = true;
			NetworkStat.isMobileDataNetworkAvail(ctx, true, 60);
			// 6: UI initiated FOTA session
			if (mSessionType == 6) {
				((MainScreen) ctx).checkNew();
			} else {
				// For any type other than 6, the native session starts with the type and data
				// given to the constructor.
				DMENativeInterface.startSession(mSessionType, mByteData);
			}
		}
	});

	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public void onClick(View view) {

			switch (view.getId()) {

			case R.id.BTN_WIFI_YES:
				Log.i(LOG_TAG,
						"YES button clicked for wifi switch screen...");

				mDismissReason = DISSMISS_ON_YES;

				// DISMISS THE DIALOG
				dismiss();
				short sessionType = mSessionType;
				try {
					PersistentStore.add(
							CheckWifi.WIFI_DISABLED_FOR_FOTA_FLAG, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cancelling the countdown here stops its onFinish from calling mThread.start() a
				// second time. Thread rejects a second start with IllegalThreadStateException.
				if (null != turnOffWifiTimer) {
					Log.i(LOG_TAG, "turnOffWifiTimer canceled...");
					turnOffWifiTimer.cancel();
					turnOffWifiTimer = null;
				}

				mThread.start();
				break;

			case R.id.BTN_WIFI_NO:
				Log.i(LOG_TAG,
						"NO button clicked for wifi switch screen...");

				if (null != turnOffWifiTimer) {
					Log.i(LOG_TAG, "turnOffWifiTimer canceled...");
					turnOffWifiTimer.cancel();
					turnOffWifiTimer = null;
				}
				// NO leaves Wi-Fi on and clears CheckWifi's flag; nothing here starts a session.
				CheckWifi.isWifiDisabledForFota = false;
				mDismissReason = DISSMISS_ON_NO;

				// Dismisses the dialog
				dismiss();

				break;

			default:
				break;
			}
		}
	};

	/** constructor **/
	public DlgWifiSwitch(Context context, short nInSessionType, byte[] byteData) {
		super(context);
		mSessionType = nInSessionType;
		mByteData = byteData;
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
		if (mSessionType == 6) {
			description.setText(ctx.getResources().getString(R.string.STR_WIFI_SWITCH_UI_FOTA));
		} else {
			// The first text reads 2 minutes 59 seconds, in the same format that onTick rewrites
			// each second.
			description.setText(String.format(ctx.getResources()
					.getString(R.string.STR_WIFI_SWITCH), 2, 59));
			startTurnOffWifiTimer();
		}
	}
	
	/**
     * onBackPressed
     * Back key press is handled
     */
    public void onBackPressed() {
    	dismissAndCleanup(DISSMISS_ON_BACK_KEY);
    }
    
    /**
     * Shared close path: records the reason, dismisses, and cancels the countdown so that no later
     * tick rewrites the description and no onFinish starts mThread.
     */
    public void dismissAndCleanup(int resultCode)
    {
        mDismissReason = resultCode;
        dismiss();
		if (null != turnOffWifiTimer) {
			Log.i(LOG_TAG, "turnOffWifiTimer canceled...");
			turnOffWifiTimer.cancel();
			turnOffWifiTimer = null;
		}
   }

    public static int dismissReason() {
    	return mDismissReason;
    }

    /**
     * Does nothing while a countdown exists. Once the field has been nulled, a new call resumes
     * from timerValue, the time left at the last tick, instead of the full 180 seconds.
     */
    public void startTurnOffWifiTimer() {
    	if (null != turnOffWifiTimer) {
			return;
		}
    	long timeToTurnOffWiFi = 180 * 1000; // default to 180 seconds;
    	if (timerValue > 0) {
    		timeToTurnOffWiFi = timerValue;
    	}

    	turnOffWifiTimer = new CountDownTimer(timeToTurnOffWiFi, COUNTDOWN_INTERVAL) {
    		public void onTick(long millis) {
    			timerValue = millis;
				// Example: millis 125000 gives 125000 / 60000 = 2 minutes and (125000 % 60000) /
				// 1000 = 5 seconds.
				long minutes = millis / (60 * 1000);
				long seconds = (millis % (60 * 1000)) / 1000;
				description
						.setText(String.format(ctx.getResources().getString(
								R.string.STR_WIFI_SWITCH), minutes, seconds));
			}

			// Takes the same steps as YES: stores the flag, starts mThread and dismisses. Nulling
			// the field afterwards lets startTurnOffWifiTimer build a new countdown.
			public void onFinish() {
				mDismissReason = DISSMISS_ON_TIME_ELAPSED;
				try {
					PersistentStore.add(CheckWifi.WIFI_DISABLED_FOR_FOTA_FLAG, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mThread.start();
				dismiss();
				turnOffWifiTimer = null;
			}
		}.start();
	}

	/**
     * onKey Override
     */
     private class MyKeyListener implements OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {			
			// Only the search key is consumed; the back key still falls through to onBackPressed.
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				// Skip this event
				Log.i(LOG_TAG, "SEARCH key event is skipped...");
				return true;                
			} else
				return false;
		}
	}
}
