/*
 * Shows a pending update package's size and description and reports the user's decision through a
 * ResultReceiver passed in the launching intent. onCreate starts a background task that registers
 * this activity as current (waiting on a shared semaphore when MainScreen's flag is set), then
 * lays out the screen; with the DSU trigger set it presses the download button itself. The
 * download button leads to a fee notice dialog (1), a wifi-only dialog (2), or neither (0), which
 * sends response 1 and shows an in-progress dialog. Dialog dismissals go through onDismiss, which
 * maps the dialog to a response code and finishes. Each instance sends at most one response,
 * guarded by defaultUserResponseCode.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.download.DownloadManager;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;
import com.qualcomm.qti.qdma.util.DeviceInfo;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.util.concurrent.SynchronousQueue;

/**
 * The ConfirmDownloadScreen activity Displays the first screen
 * before downloading a package. It provides options and
 * information about the package to help user opt to download
 * or not.
 */
public class ConfirmDownloadScreen extends Activity implements DialogInterface.OnDismissListener {

	/**
	 * Contains the ResultReceiver
	 */
	public static final String IPTH_RESULT_RECEIVER = "com.qualcomm.qti.qdma.ResultReceiver";

	private final String LOG_TAG = "ConfirmDownloadScreen";
	/**
	 * Static, so one queue is shared by every instance; this class never puts or takes on it and
	 * only hands it out through getUIFlowQue.
	 */
	private static SynchronousQueue<byte[]> uiFlowSyncQue = new SynchronousQueue<byte[]>();

	/**
	 * Greater than zero while no response has been sent yet.
	 */
	private int defaultUserResponseCode = 1;

	/**
	 * String that contains the description of a download.
	 */
	private String mStrDownloadDescription;

	/**
	 * ResultReceiver used to send the user's response.
	 */
	private ResultReceiver mResult;

	/**
	 * Empty until sessionInitiatorSpecificInit stores a format string in it.
	 */
	private String mStrNewDownloadInfo = "";

	private UserAlert mDeviceUpdateAvailableAlert = null;

	/**
	 * Evaluated when the object is constructed, before onCreate, so it reads the resource through
	 * ApplicationManager's static context rather than through this activity.
	 */
	private short mAlertDuration = (short) ConfigResourceUtil.getInt(
			ApplicationManager.getContext(),
			R.string.STR_ALERT_DURATION_IN_SECONDS);

	/** Dialog for Wifi Only Download */
	private DlgWifiOnly mDlgWifiOnly = null;
	/** Dialog for Fee Notice */
	private DlgFeeNotice mDlgFeeNotice = null;
	/** Dialog shown while the download is in progress */
	private DlgDownloadDialog mDlgDownloadDialog = null;

	/** Current dialog ID, used for distinguish Wifi Only or Fee Notice */
	private int mDialogID = -1;

	/**
	 * Non-null only while the more-info dialog exists; onDismiss and onDestroy set it back to
	 * null.
	 */
	private MoreInfo moreInfoDlg = null;
	/**
	 * onDismiss compares a dialog's runtime class name against this exact string, so a subclass or
	 * renamed MoreInfo would fall through to the wifi-only and fee-notice handling.
	 */
	private final String CLASS_NAME_DLG_MORE_INFO = "com.qualcomm.qti.qdma.ui.MoreInfo";

	/**
	 * Formatted package size with its unit.
	 */
	private String pkgSizeString = null;

	/**
	 * layoutUI compares the package size against these thresholds, and its integer division
	 * truncates.
	 */
	private final int KB = 1024;
	private final int MB = 1024 * 1024;

	/**
	 * Assigned in onCreate before the SetCurrentActivityTask thread starts, so the task registers
	 * a non-null activity.
	 */
	private ConfirmDownloadScreen mInstance = null;

	/**
	 * The ApplicationManager instance.
	 */
	private ApplicationManager mAppMgr;

	private DownloadManager mDownloadManager;

	/**
	 * Both buttons registered in layoutUI share this listener, which tells them apart by view id.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ID_UPDATE_AVLBL_LEARN_MORE) {
				Log.i(LOG_TAG, "User clicks learn more.");
				launchMoreInfoDlg();
			} else if (v.getId() == R.id.BTN_DOWNLOAD_AND_INSTALL) {
				Log.i(LOG_TAG, "User clicks download & install.");
				// Query the screen to display.
				int screenChosen = CheckWifi.whichScreenToDisplay(mAppMgr);
				// With the DSU trigger and download type set and no wifi available, the wifi-only
				// screen is forced, whatever CheckWifi chose.
				if (mAppMgr.getDSUTrigger()
						&& mAppMgr.getDSUDownloadType() == true
						&& NetworkStat.isWifiNetworkAvail(mAppMgr) == false) {
					screenChosen = 2;
				}

				// A value other than 0, 1 or 2 does nothing, so the screen stays open and no
				// response is sent.
				switch (screenChosen) {
				case 1:
					Log.i(LOG_TAG, "Display fee notice screen.");
					// showDialog routes through onCreateDialog, which records the id in mDialogID
					// so onDismiss knows which response to send.
					showDialog(1);
					break;
				case 2:
					Log.i(LOG_TAG, "Display wifi only screen.");
					showDialog(2);
					break;
				// The in-progress dialog is shown directly rather than through showDialog, so
				// mDialogID stays -1 and its later dismissal in onDismiss only finishes; the
				// response 1 sent here is the only one.
				case 0:
					Log.i(LOG_TAG, "No screen to display.");
					// Send the user's response
					notifyUserResponse(1);
					// Show the download in progress dialog
					launchDownloadInProgressAlert();
					break;
				}
			} else {
				ConfirmDownloadScreen.this.finish();
			}
		}
	}; // buttonClickListener

	/**
	 * This method will start the more info dialog.
	 */
	private void launchMoreInfoDlg() {
		ActiveSessionInfo activeSessionInfo;
		String pkgLongDescription;
		String version;
		String packageSize;

		// The do/while(false) lets each break skip creating and showing the dialog.
		do {

			try {
				ApplicationManager mAppMgr = (ApplicationManager) getApplicationContext();
				activeSessionInfo = ApplicationManager.getActiveSession();
				if (activeSessionInfo == null) {
					Log.w(LOG_TAG,
							"No active session, no need to display more information screen...");
					// Sends the same code 3 that onBackPressed sends, then skips the dialog.
					notifyUserResponse(3);
					break;
				}
				pkgLongDescription = DMENativeInterface.getPkgLongDescription();
				version = DeviceInfo.getFirmwareVersion();
				// This raw byte count is only logged; the dialog receives pkgSizeString, which
				// layoutUI fills in only after it finds an active session.
				packageSize = Integer.toString(activeSessionInfo.getPkgSize());

				Log.i(LOG_TAG,
						"DMENativeInterface.getPkgLongDescription() ---> pkgLongDescription :"
								+ pkgLongDescription);

				// An empty long description falls back to the session's short description.
				if (pkgLongDescription == null || pkgLongDescription.length() == 0) {
					pkgLongDescription = activeSessionInfo.getDescription();
				}

				Log.i(LOG_TAG, "pkgLongDescription :" + pkgLongDescription);
				Log.i(LOG_TAG,
						String.format(
								"pkgLongDescription : %s\nversion : %s\npackageSize : %s\n",
								pkgLongDescription, version, packageSize));
				moreInfoDlg = new MoreInfo(this);
				moreInfoDlg.setMoreInfo("May be used in future", pkgSizeString,
						version, pkgLongDescription);
			} catch (ApplicationException e) {
				Log.w(LOG_TAG,
						"Invalid arguments passed for launching more info dialog.");
				break;
			}

			// Reached only when the try block completed, so moreInfoDlg is set; registering this
			// activity lets onDismiss clear the field.
			moreInfoDlg.setOnDismissListener(this);
			moreInfoDlg.show();
		} while (false);

	} // launchMoreInfoDlg

	/**
	 * Layout the whole UI with data was reset to display in, when needs to do
	 * updating screen clearup then will need to call this method as well.
	 */
	private void layoutUI() {

		Log.v(LOG_TAG, "layoutUI() invoked.");
		// First Layout the views
		setContentView(R.layout.update_available);
		Button btnhidden = (Button) findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL);
		if (btnhidden != null) {
			btnhidden.setOnClickListener(buttonClickListener);
		}
		Button btn = (Button) findViewById(R.id.ID_UPDATE_AVLBL_LEARN_MORE);
		if (btn != null) {
			btn.setOnClickListener(buttonClickListener);
		}
		// In DSU mode both buttons are hidden, because onCreate presses the download button on the
		// user's behalf.
		if (mAppMgr.getDSUTrigger()) {
			if (btnhidden != null) {
				btnhidden.setEnabled(false);
				btnhidden.setVisibility(View.GONE);
			}
			btn.setVisibility(View.INVISIBLE);
		} else {
			// Outside DSU mode the checking text is hidden instead.
			TextView textInfo= (TextView) findViewById(R.id.TXT_DOWNLOAD_AND_INSTALL_CHECKING);
			if(textInfo != null){
				textInfo.setVisibility(View.GONE);
			}
		}

		// Next render the views based on pkg type
		ActiveSessionInfo activeSessionInfo;

		ApplicationManager mAppMgr = (ApplicationManager) getApplicationContext();
		activeSessionInfo = ApplicationManager.getActiveSession();
		// Without a session the method returns before sizing, so pkgSizeString stays null and the
		// description views keep their layout defaults.
		if (activeSessionInfo == null) {
			Log.w(LOG_TAG,
					"not to display confirm downloading screen since there is no active session..");
			notifyUserResponse(3);
			return;
		}

		String pkgShortDescription = activeSessionInfo.getDescription();
		String pkgLongDescription = DMENativeInterface.getPkgLongDescription();

		// Learn More is hidden only when both the long and the short descriptions are empty.
		if ((pkgLongDescription == null || pkgLongDescription.length() == 0)
				&& (pkgShortDescription == null || pkgShortDescription
						.length() == 0)) {
			// If there is no description for package, hide Learn More button.
			Log.v(LOG_TAG,
					"No description for package, hide Learn More button.");
			btn.setVisibility(View.INVISIBLE);
		}

		int pkgSize = activeSessionInfo.getPkgSize();
		int size;
		String unit;

		// Example: 1536 bytes gives 1536 / 1024 = 1, shown as "1 KB"; 5,500,000 bytes gives
		// 5,500,000 / 1,048,576 = 5, shown as "5 MB".
		if (pkgSize < KB) {
			size = pkgSize;
			unit = "Bytes";
		} else if (pkgSize < MB) {
			size = pkgSize / KB;
			unit = "KB";
		} else {
			size = pkgSize / MB;
			unit = "MB";
		}
		pkgSizeString = String.format("%d %s", size, unit);

		TextView textInfo = (TextView) findViewById(R.id.UPDATE_AVAILABLE_UPDATE_INFO);
		if (textInfo != null) {
			// The resource is a format string whose placeholder receives the formatted size.
			String resString = getString(R.string.STR_UPDATE_AVAILABLE_UPDATE_INFO);
			String newUpdateAvailableDesc = String.format(resString,
					pkgSizeString);
			textInfo.setText(newUpdateAvailableDesc);
		}

		TextView textPkgDesc = (TextView) findViewById(R.id.UPDATE_PACKAGE_DESCRIPTION);
		if (textPkgDesc != null) {
			// Only the short description is shown here; if it is null, the view keeps its layout
			// text.
			String updateInfo = activeSessionInfo.getDescription();
			if (updateInfo != null) {
				textPkgDesc.setText(updateInfo);
			}
		}
	}

	private String sessionInitiatorSpecificInit() {
		Log.v(LOG_TAG, "sessionInitiatorSpecificInit() invoked.");
		String str = null;
		ApplicationManager mAppMgr = this.mAppMgr;
		ActiveSessionInfo activeSession = ApplicationManager
				.getActiveSession();
		if (activeSession != null) {

			mStrDownloadDescription = activeSession.getDescription();

			// 2 is a carrier initiated session
			if (activeSession.getSessionInitiator() == DMEConstants.DM_SESSION_INITIATOR_DEVICE) {

				// Display a different UI to the user for carrier initiated
				mStrNewDownloadInfo = getString(R.string.STR_NEW_SOFTWARE_AVAILABLE_TIMER);
				String formatStr = String.format(mStrNewDownloadInfo,
						0, 0);
				if (mStrDownloadDescription != null) {
					Log.v(LOG_TAG,
							"CI session and pkg description is not null.");
					str = formatStr + "\n\n" + mStrDownloadDescription;
				} else {
					Log.v(LOG_TAG, "CI session and pkg description is null.");
					str = formatStr + "\n\n";
				}
			} else { // user initiated or unknown type

				if (mStrDownloadDescription != null) {
					Log.v(LOG_TAG,
							"Not a CI session and pkg description is not null.");
					str = mStrDownloadDescription;
				}
			}
		} else {
			Log.v(LOG_TAG,
					"sessionInitiatorSpecificInit() invoked, activeSession is null.");
		}
		return str;
	}

	// CountDownTimer call backs
	public void onCountDownTimerStart() {
		Log.v(LOG_TAG, "onCountDownTimerStart");
	}

	public void onCountDownTimerPause() {
		Log.v(LOG_TAG, "onCountDownTimerPause");
	}

	public void onCountDownTimerResume() {
		Log.v(LOG_TAG, "onCountDownTimerResume");
	}

	public void onCountDownTimerFinish() {
		Log.v(LOG_TAG, "onCountDownTimerFinish");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Must be assigned before the background thread and layoutUI, because both read it.
		mAppMgr = (ApplicationManager) getApplicationContext();
		mInstance = this;
		mDownloadManager = mAppMgr.downloadManager();

		// Runs alongside the rest of onCreate, so registration as current activity may finish
		// after the UI is laid out.
		Thread mThread = new Thread(new SetCurrentActivityTask());
		mThread.start();

		// May be null; notifyUserResponse then sends nothing but still marks the response as
		// given.
		mResult = getIntent().getParcelableExtra(IPTH_RESULT_RECEIVER);

		// Turn the screen on and dismiss the keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Static and set here; no code in this class sets it back to false.
		isActiveFlag = true;

		// Layout UI
		layoutUI();

		if (mAppMgr.getDSUTrigger()) {
			Button btn = (Button) findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL);
			// performClick invokes the listener directly, even though layoutUI disabled and hid
			// this button.
			btn.performClick();
		}
	}

	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "onResume");
		super.onResume();

		ApplicationManager mAppMgr = this.mAppMgr;
		ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
		if (activeSessionInfo != null) {
			if (activeSessionInfo.getSessionInitiator() == DMEConstants.DM_SESSION_INITIATOR_DEVICE) {
				Log.v(LOG_TAG, "onResume() - Initializing download timer");
			}
		}
	}

	@Override
	protected void onPause() {
		Log.v(LOG_TAG, "onPause");
		super.onPause();

		ApplicationManager mAppMgr = this.mAppMgr;

		ActiveSessionInfo activeSessionInfo = ApplicationManager
				.getActiveSession();
		if (activeSessionInfo != null) {
			if (activeSessionInfo.getSessionInitiator() == DMEConstants.DM_SESSION_INITIATOR_DEVICE) {
				Log.v(LOG_TAG, "onPause() - Deleting download timer");
			}
		}

	}

	@Override
	protected void onDestroy() {
		Log.v(LOG_TAG, "onDestroy");
		super.onDestroy();

		// Dialogs still open are dismissed so they don't outlive the activity's window.
		if (moreInfoDlg != null) {
			moreInfoDlg.dismiss();
			moreInfoDlg = null;
		}
		if (mDlgDownloadDialog != null) {
			mDlgDownloadDialog.dismiss();
			mDlgDownloadDialog = null;
		}

		Log.i(LOG_TAG, "Set current activity to null...");
		// Undoes the registration that SetCurrentActivityTask made.
		ApplicationManager.getInstance().setCurrentActivity(null);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity; code 3 is still sent only if no response was
		// sent earlier.
		notifyUserResponse(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key so the default handling never runs.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Ignore the search key.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Notifies the user of any response. But only once. That is; if the
	 * response is already posted; a further notification is not passed to the
	 * user.
	 */
	private void notifyUserResponse(int responseCode) {
		Log.i(LOG_TAG, "notifyUserResponse() invoked. defaultUserResponseCode is " +
		defaultUserResponseCode);

		// Response will be sent to user only if it is
		// not yet sent.
		if (defaultUserResponseCode > 0) {
			
			if (mResult != null) {
				Log.i(LOG_TAG, "Send mResult...");
				mResult.send(responseCode, null);
			}
			// Cleared even when mResult is null, so a missing receiver still counts as answered.
			defaultUserResponseCode = 0;

		}
	}

	/**
	 * Public variant that also finishes, but only when no response was sent yet; otherwise it
	 * neither sends nor finishes.
	 */
	public void notifyUserResponseAndFinish(int responseCode) {
		if (defaultUserResponseCode > 0) {
			Log.v(LOG_TAG, "notifyUserResponseAndFinish() invoked.");
			if (mResult != null) {
				mResult.send(responseCode, null);
			}
			defaultUserResponseCode = 0;
			finish();
		}
	}

	private Dialog launchDownloadInProgressAlert() {
		// Obtain the duration:
		String tmpStr = ApplicationManager.getContext().getString(
				R.string.STR_SPLASH_SCREEN_DURATION);
		// Integer.parseInt throws NumberFormatException if the trimmed resource is not a whole
		// number.
		int durationInSeconds = Integer.parseInt(tmpStr.trim());

		mDlgDownloadDialog = new DlgDownloadDialog(this, durationInSeconds);
		mDlgDownloadDialog.setOnDismissListener(this);
		mDlgDownloadDialog.show();
		return mDlgDownloadDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Ids 1 and 2 match the values chosen in the click listener; 3 opens the in-progress
		// dialog.
		if (id == 2) {
			dialog = launchWifiOnlyDlg();
		} else if (id == 1) {
			dialog = launchFeeNoticeDlg();
		} else if (id == 3) { // Download in progress
			dialog = launchDownloadInProgressAlert();
		} else {
			Log.w(LOG_TAG, "Invalid dialog id " + id);
			// An unknown id finishes the activity, yet mDialogID still takes that id and null is
			// returned.
			finish();
		}
		mDialogID = id;
		return dialog;
	}

	private Dialog launchWifiOnlyDlg() {
		String tmpStr = ApplicationManager.getContext().getString(
				R.string.STR_ALERT_DURATION_IN_SECONDS);
		// The wifi-only dialog receives this alert duration in seconds.
		int durationInSeconds = Integer.parseInt(tmpStr.trim());

		mDlgWifiOnly = new DlgWifiOnly(this, durationInSeconds);
		mDlgWifiOnly.setOnDismissListener(this);
		mDlgWifiOnly.show();
		return mDlgWifiOnly;
	}

	private Dialog launchFeeNoticeDlg() {
		String tmpStr = ApplicationManager.getContext().getString(
				R.string.STR_ALERT_DURATION_IN_SECONDS);
		int durationInSeconds = Integer.parseInt(tmpStr.trim());

		mDlgFeeNotice = new DlgFeeNotice(this, -1);
		mDlgFeeNotice.setOnDismissListener(this);
		mDlgFeeNotice.show();
		return mDlgFeeNotice;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// More-info dismissals only clear the field and return, so they neither answer nor close
		// the screen.
		if (dialog.getClass().getName().equals(CLASS_NAME_DLG_MORE_INFO)) {
			Log.v(LOG_TAG, "Dialog More info dismissed.");
			moreInfoDlg = null;
			return;
		}
		// Response processing for Wifi Only and Fee Notice
		if (mDialogID == 2) {
			Log.v(LOG_TAG, "Wifi Only screen dismissed...");
			notifyUserResponse(100);
		} else if (mDialogID == 1) {
			Log.v(LOG_TAG, "Fee notice screen dismissed...");
			if (DlgFeeNotice.dismissReason() == DlgFeeNotice.DISSMISS_ON_OK) {
				notifyUserResponse(1);
			} else {
				Log.v(LOG_TAG, "Response IPTH_UI_RETURN_NO_WIFI_CANCEL.");
				notifyUserResponse(100);
			}
		}
		// Reset so a later dismissal of another dialog doesn't reuse this id's response.
		mDialogID = -1;

		// For both Wifi Only and FEE Notice, dismiss the download confirmation
		// dialog
		Log.v(LOG_TAG, "dismiss the download confirmation screen..");
		// Each non-MoreInfo dismissal ends here, including the in-progress dialog's.
		finish();
	} // onDismiss

	public static SynchronousQueue<byte[]> getUIFlowQue() {
		return uiFlowSyncQue;
	}

	/**
	 * Static, so isActive reports on the class rather than on one instance.
	 */
	private static boolean isActiveFlag = false;

	public static boolean isActive() {
		return isActiveFlag;
	}
	
	/**
	 * Runs on its own thread so that waiting for the semaphore never blocks the UI thread.
	 */
	private class SetCurrentActivityTask implements Runnable{

		@Override
		public void run() {
			// Without the MainScreen flag there is no removal to wait for, and this activity is
			// registered as current at once.
			if(!MainScreen.getConfirmScreenFlag()){
				mAppMgr.setCurrentActivity(mInstance);
			} else {
				Log.v(LOG_TAG, "waiting for mainscreen remove to complete...");
				try {
					// Blocks until the UI-flow semaphore is available; an exception is only
					// logged, and registration continues.
					ApplicationManager.getInstance().acquireUIFlowSemaphore();
				} catch (Exception e) {
					Log.v(LOG_TAG, "acquireUIFlowSemaphore exception: "+e.toString());
				}
				Log.v(LOG_TAG, "waiting for mainscreen remove to complete... done");
				if (mAppMgr != null) {
					Log.v(LOG_TAG, "Set current activity...");
					mAppMgr.setCurrentActivity(mInstance);
				}
				// The flag is reset and the semaphore released only after registration, so the
				// next waiter sees this activity already set as current.
				MainScreen.resetConfirmScreenFlag();
				ApplicationManager.getInstance().releaseUIFlowSemaphore();
			}
		}
	}
} // End of class
