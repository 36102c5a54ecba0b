/*
 * Shows one user alert per activity instance, chosen by an integer ID that background code passes
 * as an intent extra. onCreate reads the ID (and, for the Wi-Fi switch alert, a session type and
 * byte payload), registers this instance as the ApplicationManager's current activity and calls
 * showDialog, which routes through onCreateDialog to a launch helper that builds the dialog, makes
 * this activity its dismiss listener and shows it. When the dialog goes away, onDismiss clears the
 * matching reference, may change the active session or post a message to the ActiveCareService
 * handler, then unregisters and finishes. Lifecycle callbacks hold a ScreenOn lock from onResume
 * to onPause and maintain the static isActive flag, and onDestroy dismisses any dialog still
 * showing. Static helpers keep an update-result alert ID in PersistentStore under a fixed hashed
 * key.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.ScreenOn;

/*
 * This activity handles the launching of user alerts
 * from the context of a background service / worker threads 
 */
public class BackgroundActivity extends Activity implements DialogInterface.OnDismissListener {

	// A tracking tag for Android logging
	private static final String LOG_TAG = "BackgroundActivity";
	/**
	 * Static and shared by all instances: onStart sets it and onStop clears it, so it only reports
	 * whether the most recent instance to pass those callbacks is started.
	 */
	public static boolean isActive = false;
	
	// Alert IDs to display a specific user alert
	public static final int DIALOG_ERROR_ALERT_DURING_DOWNLOAD = 101;
	/**
	 * Each ID selects one branch in onCreateDialog, onDismiss and, for some of them, remove();
	 * callers put the ID under BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY.
	 */
	public static final int DIALOG_FIRMWARE_UPDATE_SUCCESS = 102;
	public static final int DIALOG_FIRMWARE_UPDATE_FAILURE = 103;
	public static final int DIALOG_SESSION_ALREADY_IN_PROGRESS = 104;
	public static final int DIALOG_WIFI_SWITCH = 105;
	public static final int DIALOG_WIFI_INTERRUPT = 106;
	public static final int DIALOG_ERROR_ALERT_DURING_VERIFY = 107;
	public static final int DIALOG_ERROR_ALERT_DURING_BACKGROUND_UI_FOTA = 108;
	public static final int DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA = 109;
	public static final int DIALOG_WIFI_ONLY = 110;
	public static final int DIALOG_FEE_NOTICE = 111;
	public static final int DIALOG_DOWNLOADING = 112;
	public static final int DIALOG_PERMISSION_NOT_AVAILABLE = 113;
	
	/**
	 * onCreate reads this extra with a default of -1, and -1 matches no case in onCreateDialog, so
	 * a missing extra ends in the default branch, which finishes the activity.
	 */
	public static final String BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY = "BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY";
	
	// The alert ID to be displayed to the user
	private int mDialogID = -1;
	
	// Reference to user alert
	private UserAlert userAlert = null;
	
	// Application manager
	private ApplicationManager mAppMgr = null;
	
	// Configurable parameters
	private int mAlertDuration = ConfigResourceUtil.getInt(ApplicationManager.getContext(), R.string.STR_ALERT_DURATION_IN_SECONDS);
	/**
	 * Both durations are field initializers, so ApplicationManager.getContext() must already
	 * return a context when the activity object is constructed; the short one is used only by the
	 * session-in-progress dialog.
	 */
	private int mAlertShortDuration = ConfigResourceUtil.getInt(ApplicationManager.getContext(), R.string.STR_ALERT_SHORT_DURATION_IN_SECONDS);
	
	// Session in progress dialog reference
	private DlgSessionInProgress mDlgSessionInProgress = null;

	// Update result dialog alert reference	
	private DlgUpdateResult mDlgUpdateResult = null;
	
	/**
	 * Non-null only between accuireScreen in onResume and releaseScreen, which may run from
	 * onPause, onStop and onDestroy in turn.
	 */
	private ScreenOn mScreenOn = null;
	
	// Wifi Switch dialog reference
	private DlgWifiSwitch mDlgWifiSwitch = null;
	
	// Wifi Interrupt dialog reference
	private DlgWifiInterrupt mDlgWifiInterrupt = null;
	
	// For Background UI FOTA
	private DeviceUpToDate mDeviceUpToDateAlert = null;
	
	/**
	 * Like the other dialog references, set by its launch helper and cleared in onDismiss;
	 * remove() uses these references to find the dialog still on screen.
	 */
	private DlgWifiOnly mDlgWifiOnly = null;
	
	private DlgFeeNotice mDlgFeeNotice = null;
	
	private DlgDownloadDialog mDlgDownloadDialog = null;
	
	/**
	 * mSessionType and mByteData are filled only for DIALOG_WIFI_SWITCH and passed to
	 * DlgWifiSwitch. A session type of 6 also stops onPause from dismissing that dialog.
	 */
	private short mSessionType = 0;	
	private byte[] mByteData = null;
	
	/*
	 * Update UserAlert dialog ID serialVersionUID attribute (hashcode).
	 */
	private static final long serialVersionUIDForUpdateAlertID =
	    "*$0com.qualcomm.qti.qdma.ui.BackgroundActivity0$*".hashCode();
	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure here, such as a missing extras bundle, is only logged, and the activity then
		// stays open without a dialog.
		try {
			super.onCreate(savedInstanceState);
			
			// Turn the screen on, dismiss the keyguard and blur the background
			// so that the dialog is visible to users
			final int scrrenWakeLockFlagValueConstant = 6291460; 
			getWindow().addFlags(scrrenWakeLockFlagValueConstant);
			
			// The cast requires the application object to be an ApplicationManager. The
			// registration made next is undone with null in onDismiss and again in onDestroy.
			mAppMgr = (ApplicationManager) getApplicationContext();
			Log.v(LOG_TAG, "setCurrentActivity invoked onCreate.");
			mAppMgr.setCurrentActivity(this);

			// Parse out the relevant keys that contain the alert ID sent by the background service
			Intent intent = getIntent();

			mDialogID = intent.getIntExtra(BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY, -1);
			Log.v(LOG_TAG, "Dialog ID : " + mDialogID);			
			if(mDialogID == DIALOG_WIFI_SWITCH) {
				Log.i(LOG_TAG,"onCreate() BackgroundActivity");
				// For the Wi-Fi switch alert the caller must supply this bundle; if it is absent,
				// the getShort call throws, the catch below logs it, and showDialog is never
				// reached.
				Bundle extras = intent.getBundleExtra(CheckWifi.WIFI_DLG_EXTRA_PARAMS);
				mSessionType = extras.getShort(CheckWifi.WIFI_DLG_SESSION_TYPE);
				mByteData = extras.getByteArray(CheckWifi.WIFI_DLG_BYTE_DATA);			
			}

			// Launch the right alert
			showDialog(mDialogID);

		} catch (Exception e) {
			Log.i(LOG_TAG,e.toString());
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every branch clears only the reference for the current ID. After any branch, including
		// an ID that matches none, the activity unregisters and finishes, so each instance shows
		// at most one alert.
		try{
			if(mDialogID == DIALOG_ERROR_ALERT_DURING_DOWNLOAD) {
				Log.v(LOG_TAG, "DIALOG_ERROR_ALERT_DURING_DOWNLOAD dismissed.");
				userAlert = null;
			} else if(mDialogID==DIALOG_FIRMWARE_UPDATE_SUCCESS) {
				Log.v(LOG_TAG, "DIALOG_FIRMWARE_UPDATE_SUCCESS dismissed.");
				//see if this was dismissed with "OK" option or without user interaction
				if(null != userAlert)
				{
					if((UserAlert.DISSMISS_ON_OK != userAlert.dismissReason()) ||
					(UserAlert.DISSMISS_ON_BACK_KEY != userAlert.dismissReason()))
					{
						removeUserResponseUpdateAlertID();
					}
				}
				userAlert = null;
			} else if(mDialogID == DIALOG_FIRMWARE_UPDATE_FAILURE) {
				Log.v(LOG_TAG, "DIALOG_FIRMWARE_UPDATE_FAILURE dismissed.");
				//see if this was dismissed with "OK" option or without user interaction
				if(null != userAlert)
				{
					if((UserAlert.DISSMISS_ON_OK != userAlert.dismissReason()) ||
					(UserAlert.DISSMISS_ON_BACK_KEY != userAlert.dismissReason()))
					{
						removeUserResponseUpdateAlertID();
					}
				}				
				userAlert = null;
			} else if(mDialogID == DIALOG_SESSION_ALREADY_IN_PROGRESS) {
				Log.v(LOG_TAG, "DIALOG_SESSION_ALREADY_IN_PROGRESS dismissed.");
				mDlgSessionInProgress = null;
			} else if(mDialogID == DIALOG_DOWNLOADING) {
				Log.v(LOG_TAG, "DIALOG_DOWNLOADING dismissed.");
				mDlgDownloadDialog = null;
			} else if(mDialogID == DIALOG_WIFI_SWITCH){
				Log.v(LOG_TAG, "DIALOG_WIFI_SWITCH dismissed.");
				// dismissReason is read statically from DlgWifiSwitch, so it still works after the
				// reference has been cleared.
				mDlgWifiSwitch = null;
				// Dismiss reasons 2 and 3 end the session
				if (DlgWifiSwitch.dismissReason() == 2 || DlgWifiSwitch.dismissReason() == 3) {
					mAppMgr.actionSessionFinished();
				}
			} else if(mDialogID == DIALOG_WIFI_INTERRUPT){
				Log.v(LOG_TAG, "DIALOG_WIFI_INTERRUPT dismissed.");
				mDlgWifiInterrupt = null;
				// Only reason 2 posts a message with what = 1 to the service; if the service has
				// no handler, nothing is sent and the activity still finishes.
				if(DlgWifiInterrupt.dismissReason() == 2) {
					Message msg = new Message();
					msg.what = 1;
					Handler handler = ActiveCareService.getServiceHandler();
					if(handler != null)
						handler.sendMessage(msg);
				}
			} else if(mDialogID == DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA) {
				Log.v(LOG_TAG, "DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA dismissed.");
				mDeviceUpToDateAlert = null;
			}
			else if(mDialogID == DIALOG_WIFI_ONLY) {
				Log.v(LOG_TAG, "DIALOG_WIFI_ONLY dismissed.");
				// This local shadows the field and is fetched from ApplicationManager.getContext()
				// rather than from onCreate.
				ApplicationManager mAppMgr = (ApplicationManager)ApplicationManager.getContext();
				ActiveSessionInfo session = ApplicationManager.getActiveSession();
				if(session != null) {
					int action = session.getAction();
					int state = session.getState();
					
					// For debug purposes
					session.activeSessionDescription();
					
					// Only an action-2 session in state 3 or 4 is moved to state 6 and written
					// back. For example, action 2 in state 4 becomes 6, while action 2 in state 5
					// is left alone. A failed update is only logged.
					if((action == 2) && 
					((state == 4)||(state == 3))) {

						// Stop the download
						session.setState(6);
						try {
							mAppMgr.updateActiveSession(session);
						} catch(ApplicationException appException) {
							Log.w(LOG_TAG, appException.toString());
						}
					}
				}
				mDlgWifiOnly = null;
			}
			else if(mDialogID == DIALOG_FEE_NOTICE) {
				Log.v(LOG_TAG, "DIALOG_FEE_NOTICE dismissed.");
				Message msg = new Message();
				
				// An OK dismissal posts what = 5 to the service. onDestroy checks the same static
				// reason to launch the downloading alert afterwards.
				if(DlgFeeNotice.dismissReason() == DlgFeeNotice.DISSMISS_ON_OK){
					Log.v(LOG_TAG, "DIALOG_FEE_NOTICE dismiss reason: DISMISS_ON_OK, resume download...");
					msg.what = 5;
					Handler handler = ActiveCareService.getServiceHandler();
					if(handler != null)
						handler.sendMessage(msg);
				}
				else{
					// Any other reason applies the same session change as the Wi-Fi-only branch:
					// action 2 in state 3 or 4 becomes state 6.
					Log.v(LOG_TAG, "DIALOG_FEE_NOTICE dismiss reason: not DISMISS_ON_OK, cancel download...");
					ApplicationManager mAppMgr = (ApplicationManager)ApplicationManager.getContext();
					ActiveSessionInfo session = ApplicationManager.getActiveSession();
					if(session != null) {
						int action = session.getAction();
						int state = session.getState();
						
						// For debug purposes
						session.activeSessionDescription();
						
						if((action == 2) && 
						(state == 4 || state == 3)) {
							// Stop the download
							session.setState(6);
							try {
								mAppMgr.updateActiveSession(session);
							} catch(ApplicationException appException) {
								Log.w(LOG_TAG, appException.toString());
							}
						}
					}
				}
				mDlgFeeNotice = null;
			}else if(mDialogID == DIALOG_PERMISSION_NOT_AVAILABLE) {
				Log.v(LOG_TAG, "DIALOG_PERMISSION_NOT_AVAILABLE dismissed.");
				userAlert = null;
			}
			Log.v(LOG_TAG, "setCurrentActivity invoked onDismiss \'NULL\'.");
			mAppMgr.setCurrentActivity(null);
			finish();
		} catch (Exception e) {
			Log.i(LOG_TAG,e.toString());
		}
	}

	/*
	 * Method to persist the dialog ID of the user response on Update result alert.
	 */
	static public void persistUserResponseUpdateAlertID(int dlgID)
	{
		try {
			// The ID is stored under the constant hashed key, so a second call replaces the first.
			// A failure is only logged, so callers cannot tell whether the value was saved.
			PersistentStore.add(serialVersionUIDForUpdateAlertID, dlgID);
			Log.v(LOG_TAG, "persistUserResponseFlagUpdateAlert success. DlgID :" + dlgID);
		} catch (ApplicationException appException) {
			Log.v(LOG_TAG, "persistUserResponseFlagUpdateAlert failed.");
			Log.v(LOG_TAG, appException.toString());
		}
	}
	/*
	 * Method to remove persisted user response on Update result alert.
	 */
	static public void removeUserResponseUpdateAlertID()
	{
		try {
			// A failed removal, including when nothing was stored, is only logged.
			PersistentStore.remove(serialVersionUIDForUpdateAlertID);
			Log.v(LOG_TAG, "removeUserResponseFlagUpdateAlert success.");
		} catch (ApplicationException appException) {
			Log.v(LOG_TAG, "removeUserResponseFlagUpdateAlert failed or not persisted.");
			Log.v(LOG_TAG, appException.toString());
		}
	}
	/*
	 * Method to obtain persisted dialog ID for user response for Update result alert.
	 */
	static public int getUserResponseUpdateAlertID()
	{
		Integer persistedUpdateAlertID = null;
		
		try {
			// persistUserResponseUpdateAlertID stores an int, which is autoboxed, so this cast
			// reads back an Integer.
			persistedUpdateAlertID = (Integer)PersistentStore.get(serialVersionUIDForUpdateAlertID);
			Log.v(LOG_TAG, "getUserResponseFlagUpdateAlert success.");
		} catch (ApplicationException appException) {
			Log.v(LOG_TAG, "getUserResponseFlagUpdateAlert failed or not persisted.");
			Log.v(LOG_TAG, appException.toString());
		}

		// -1 means nothing stored or the read failed. For example, after
		// persistUserResponseUpdateAlertID(102) this returns 102, and after
		// removeUserResponseUpdateAlertID it returns -1; onStop compares against -1.
		return (persistedUpdateAlertID == null ? -1 : persistedUpdateAlertID);
	}
	
	private void accuireScreen()
	{
		// Creates a fresh ScreenOn each call without releasing a previous one, so it depends on
		// onPause releasing before the next onResume.
		mScreenOn = new ScreenOn();
		mScreenOn.accuireWithCPU(ScreenOn.DIM);
	}
	
	private void releaseScreen()
	{
		// The null check and reset make repeated calls harmless when onPause, onStop and onDestroy
		// all release.
		if(mScreenOn != null){
			mScreenOn.release();
			mScreenOn = null;
		}	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		int mUserAck;
		
		Log.v(LOG_TAG, "onResume() invoked.");
		
		// The fee notice closes itself on resume when the device-protected preference
		// "fee_notice"/"userack" equals 1. Device-protected storage can be read before the user
		// unlocks. Dismissing here goes through onDismiss and finishes the activity.
		if(mDialogID == DIALOG_FEE_NOTICE){
		
			Context deContext = ApplicationManager.getContext().createDeviceProtectedStorageContext(); 
			
			SharedPreferences mSharedPreferencesDE = deContext.getSharedPreferences("fee_notice", Context.MODE_PRIVATE); 
			
			mUserAck = mSharedPreferencesDE.getInt("userack", 0);
			
			Log.i(LOG_TAG,"mDlgFeeNotice = " + mDlgFeeNotice);
			Log.i(LOG_TAG, "mUserAck = " + mUserAck);
			
			if(mDlgFeeNotice != null && mUserAck == 1)
			{
				Log.i(LOG_TAG,"dismiss fee notice dialog...");
				mDlgFeeNotice.dismiss();
			}
		}
		accuireScreen();
	}
	
	@Override
	protected void onPause(){
		super.onPause();

		Log.v(LOG_TAG, "onPause() invoked.");		
		
		// Leaving the screen dismisses the Wi-Fi switch dialog with dismissAndCleanup(3), unless
		// the session type is 6 or no dialog exists.
		if(mDialogID == DIALOG_WIFI_SWITCH){
			Log.v(LOG_TAG, "handling onPause.. mSessionType="+mSessionType);
			// Dismiss wifi switch dialog
			if(mDlgWifiSwitch != null && mSessionType != 6) {
				Log.i(LOG_TAG,"dismiss wifi dialog...");
				mDlgWifiSwitch.dismissAndCleanup(3);
			}else{
				Log.v(LOG_TAG, "wifi switch dlg is null");
			}
		}
		releaseScreen();
	}

	public void removeUpdateResultDialog()
	{
		// dismiss() invokes onDismiss, which finishes this activity.
		if(mDlgUpdateResult!=null){
			mDlgUpdateResult.dismiss();
		}
	}
	/**
	 * Dismisses only the first non-null dialog in this order. Then, for the error, update-result,
	 * verify-error and permission IDs, it asks the manager to check for application termination.
	 * onDestroy calls this as well.
	 */
	public void remove() 
	{
		try {
			Log.v(LOG_TAG, "BackgroundActivity.remove()...");
			if(userAlert != null)
				userAlert.dismiss();		
			else if(mDlgSessionInProgress != null)
				mDlgSessionInProgress.dismiss();
			else if(mDlgDownloadDialog != null)
				mDlgDownloadDialog.dismiss();
			else if(mDlgUpdateResult != null)
				mDlgUpdateResult.dismiss();
			else if(mDlgWifiSwitch != null)
				mDlgWifiSwitch.dismiss();
			else if(mDlgWifiInterrupt != null)
				mDlgWifiInterrupt.dismiss();
			else if(mDlgWifiOnly != null) {
				mDlgWifiOnly.dismiss();
			}
			else if(mDlgFeeNotice != null)
				mDlgFeeNotice.dismiss();
			
			if(mDialogID == DIALOG_ERROR_ALERT_DURING_DOWNLOAD
			||	mDialogID == DIALOG_FIRMWARE_UPDATE_SUCCESS
			||	mDialogID == DIALOG_FIRMWARE_UPDATE_FAILURE
			||	mDialogID == DIALOG_ERROR_ALERT_DURING_VERIFY
			||	mDialogID == DIALOG_PERMISSION_NOT_AVAILABLE){
			
				ApplicationManager mAppMgr = (ApplicationManager)ApplicationManager.getContext();
				if(mAppMgr != null) {
					Log.v(LOG_TAG, "call checkAndTerminateApplication() from BackgroundActivity..");
					mAppMgr.checkAndTerminateApplication();
				}
				
			}
				
		} 
		catch (Exception e) {
			Log.i(LOG_TAG,e.toString());
		}
	}

	/**
	 * Constructs and returns an instance of an alert dialog 'Download Fail' with the appropriate message
	 * @return An instance of the alert dialog
	 */
	private Dialog launchUserAlert(String infoString) {
		try {
			// If setInfo or show throws ApplicationException, the activity finishes and the partly
			// built alert, which may be non-null, is still returned.
			userAlert = new UserAlert(this);
			userAlert.setInfo(UserAlert.ALERT_OPTION_OK,
					getString(R.string.STR_DOWNLOAD_FAIL_TITLE),
					infoString,
					mAlertDuration);
			userAlert.setOnDismissListener(this);
			userAlert.show();
		} catch (ApplicationException appException) {
			Log.v(LOG_TAG, appException.toString());
			this.finish();
		}
		return userAlert;
	}	
	
	/**
	 * Launches the "Session in progress" dialog
	 * @return Reference to the "Session in progress" dialog object
	 */
	private Dialog launchSessionInProgressDlg() {
		// The short configured duration is passed here instead of mAlertDuration.
		mDlgSessionInProgress = new DlgSessionInProgress(this, mAlertShortDuration);
		mDlgSessionInProgress.setOnDismissListener(this); 
		mDlgSessionInProgress.show();	
		return mDlgSessionInProgress;
	}	

	/**
	 * Launches the "Software Update result" dialog
	 * @return Reference to the "Software Update result" dialog object
	 */
	private Dialog launchUpdateResultAlert() {
		try {
			// Any exception is caught here, so the caller can receive null or a dialog that was
			// never shown.
			mDlgUpdateResult = new DlgUpdateResult(this,-1);
			mDlgUpdateResult.setOnDismissListener(this); 
			mDlgUpdateResult.show();		
		} catch (Exception e) {
			Log.i(LOG_TAG,e.toString());
		}
		return mDlgUpdateResult;
	}	
	
	/**
	 * Launches the 'Wifi switch" dialog
	 * @return Reference to the 'Wifi switch" dialog object
	 */
	private Dialog launchWifiSwitchDlg() {
		mDlgWifiSwitch = new DlgWifiSwitch(this, mSessionType,mByteData);
		mDlgWifiSwitch.setOnDismissListener(this);
		mDlgWifiSwitch.show();
		
		return mDlgWifiSwitch;
	}	
	
	/**
	 * Launches the 'Wifi interrupt" dialog
	 * @return Reference to the 'Wifi interrupt" dialog object
	 */
	private Dialog launchWifiInterruptDlg() {
		mDlgWifiInterrupt = new DlgWifiInterrupt(this);
		mDlgWifiInterrupt.setOnDismissListener(this);
		mDlgWifiInterrupt.show();
		return mDlgWifiInterrupt;
	}	
	
	private void launchDeviceUpToDateAlert() {
		mDeviceUpToDateAlert = new DeviceUpToDate(this);
		mDeviceUpToDateAlert.setDuration(mAlertDuration);
		mDeviceUpToDateAlert.setOnDismissListener(this);
		mDeviceUpToDateAlert.show();
	}
	
	/**
	 * Launches the ' WiFiOnly Dialog" dialog
	 * @return Reference to the ' WiFiOnly Dialog" dialog object
	 */
	private Dialog launchWiFiOnlyDlg() {
		// This reads the duration string directly instead of using mAlertDuration. A value that is
		// not a number throws NumberFormatException out to the catch in onCreateDialog.
		String tmpStr = ApplicationManager.getContext().getString(R.string.STR_ALERT_DURATION_IN_SECONDS);
		int durationInSeconds = Integer.parseInt(tmpStr.trim());
		
		mDlgWifiOnly = new DlgWifiOnly(this,durationInSeconds);
		mDlgWifiOnly.setOnDismissListener(this);
		mDlgWifiOnly.show();
		return mDlgWifiOnly;
	}	
	
	private Dialog launchFeeNoticeDlg() {
		try	{
			mDlgFeeNotice = new DlgFeeNotice(this,-1);
			mDlgFeeNotice.setOnDismissListener(this); 
			mDlgFeeNotice.show();		
		} catch (Exception e) {
			Log.i(LOG_TAG,e.toString());
		}
		return mDlgFeeNotice;
	}	
	
	private Dialog launchDownloadingDlg() {
		try
		{
			// The splash-screen duration is reused as this dialog's duration, and a parse failure
			// is caught locally, leaving mDlgDownloadDialog unchanged.
			String tmpStr = ApplicationManager.getContext().getString(R.string.STR_SPLASH_SCREEN_DURATION);
			int durationInSeconds = Integer.parseInt(tmpStr.trim());
			mDlgDownloadDialog = new DlgDownloadDialog(this,durationInSeconds);
			mDlgDownloadDialog.setOnDismissListener(this);
			mDlgDownloadDialog.show();
		}
		catch (Exception e) {
				Log.i(LOG_TAG,e.toString());
			}
		return mDlgDownloadDialog;
	}
	
	private Dialog launchPermissionNotAvailable() {
		try {
			userAlert = new UserAlert(this);
			userAlert.setInfo(UserAlert.ALERT_OPTION_OK,
					getString(R.string.STR_NO_PERMISSION_AVLBL_HEADER),
					getString(R.string.STR_NO_PERMISSION_AVLBL_DESC),
					mAlertDuration);
			userAlert.setOnDismissListener(this);
			userAlert.show();
		} catch (ApplicationException appException) {
			Log.v(LOG_TAG, appException.toString());
			this.finish();
		}
		return userAlert;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog from onCreate with mDialogID. Each case catches its own exceptions,
		// so a failed launch only logs, and the method returns whatever dialog was assigned,
		// otherwise null.
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_ERROR_ALERT_DURING_DOWNLOAD:
				try {
					String errorString;
					int errorCode;
					// With an active session, its error code is turned into text by the manager;
					// without one, the fixed code 504 is used.
					ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();					
					if(activeSessionInfo != null) {		
						errorCode = activeSessionInfo.getErrorCode();
						errorString = mAppMgr.getStringForErrorCode(errorCode);
					}
					else {
						Log.v(LOG_TAG, "onCreateDialog() invoked, activeSessionInfo object is null from ApplicationManager.");
						errorString = mAppMgr.getStringForErrorCode(504);
					}

					dialog = launchUserAlert(errorString);
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_FIRMWARE_UPDATE_SUCCESS:
			case DIALOG_FIRMWARE_UPDATE_FAILURE:
				try {
					dialog = launchUpdateResultAlert();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_SESSION_ALREADY_IN_PROGRESS:
				try {
					dialog = launchSessionInProgressDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}				
				break;
			case DIALOG_DOWNLOADING:
				try {
					launchDownloadingDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_WIFI_SWITCH:
				try {
					dialog = launchWifiSwitchDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_WIFI_INTERRUPT:
				try {
					dialog = launchWifiInterruptDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_ERROR_ALERT_DURING_VERIFY:
				try {
					// The verify error always shows the same fixed string and does not consult the
					// session.
					dialog = launchUserAlert(getString(R.string.STR_VERIFY_ERROR_402));
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_ERROR_ALERT_DURING_BACKGROUND_UI_FOTA:
				try {
					String errorString;
					ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();					
					if(activeSessionInfo != null) {	
						int errorCode = activeSessionInfo.getErrorCode();
						errorString = mAppMgr.getStringForErrorCode(errorCode);
					}
					else {
						Log.v(LOG_TAG, "onUpdateResultAvailable() invoked,ActiveSessionInfo object is null from ApplicationManager. ");
						// Same lookup as the download error, but the fallback code when no session
						// exists is 409.
						errorString = mAppMgr.getStringForErrorCode(409);
					}

					launchUserAlert(errorString);
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_DEVICE_UP_TO_DATE_ALERT_DURING_BACKGROUND_UI_FOTA:
				try {
					launchDeviceUpToDateAlert();			
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}				
				break;
			case DIALOG_WIFI_ONLY:
				try {
					launchWiFiOnlyDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}
				break;
			case DIALOG_FEE_NOTICE:
				try {
					launchFeeNoticeDlg();
				} catch (Exception e) {
					Log.i(LOG_TAG,e.toString());
				}	
				break;
			case DIALOG_PERMISSION_NOT_AVAILABLE:
				try{
						dialog = launchPermissionNotAvailable();
					}catch(Exception e){
						Log.i(LOG_TAG,e.toString());
				}
				break;
			default:
				try{
						Log.v(LOG_TAG, "No dialog ID matched !!!.");
						// Unknown IDs, including the -1 default, finish the activity immediately.
						this.finish();
					}catch(Exception e){
						Log.i(LOG_TAG,e.toString());
				}
		}
		return dialog;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.v(LOG_TAG, "BackgroundActivity isActive set to active...");
		// Runs on every start, so an instance returning from the background sets the shared flag
		// again.
		isActive = true;
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		Log.v(LOG_TAG, "onStop() invoked. BackgroundActivity isActive set to inactive...");
		isActive = false;
		releaseScreen();
		// The check is on the type of the registered current activity, not on this instance. If an
		// update alert ID is persisted, it is cleared and any update-result dialog is dismissed.
		Activity tmpActivity = ApplicationManager.getInstance().getCurrentActivity();
		if((tmpActivity != null) && (tmpActivity instanceof BackgroundActivity))
		{
			//Delete it if it's the this activity
			if(-1 != getUserResponseUpdateAlertID())
			{
				Log.v(LOG_TAG, "Removing BackgroundActivity forcefully for Update result alert.");
				removeUserResponseUpdateAlertID();
				if(null != mDlgUpdateResult) 
					mDlgUpdateResult.dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// After an OK on the fee notice, the manager is asked to show DIALOG_DOWNLOADING. This
		// happens before remove() and before this instance unregisters itself.
		if((mDialogID == DIALOG_FEE_NOTICE) 
		&& (DlgFeeNotice.dismissReason() == DlgFeeNotice.DISSMISS_ON_OK))
		{
			Log.v(LOG_TAG, "Show downloading dialog...");
			mAppMgr.showBlurActivity(DIALOG_DOWNLOADING);
		}

		releaseScreen();
		// Dismisses any dialog still held. Its onDismiss may also reset the current activity,
		// which the next line sets to null regardless.
		remove();
		Log.v(LOG_TAG, "setCurrentActivity invoked onDestroy \'NULL\'.");
		mAppMgr.setCurrentActivity(null);
		Log.v(LOG_TAG, "Destroyed.");
	}
}
