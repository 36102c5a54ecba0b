/*
 * Owns one choice dialog for the activity controller: it checks the subtype, builds the matching
 * single- or multiple-choice layout, shows it in a Dialog, and reports the outcome when the user
 * presses OK, presses Back or the count-down timer ends. Each exit path makes the same sequence of
 * controller calls: onButtonClick with 1 for OK or 2 for Back or timeout, then responseSelected
 * with the answer, then removeActivity. The dialog reference is cleared on every exit, so the next
 * display call builds a fresh layout and dialog.
 */
package com.qualcomm.qti.qdma.ui.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;

import java.util.Vector;

public class UiAlertNChoice implements ICountDownTimerListener {

	private static final String LOG_TAG = "UiAlertNChoice";

	public static final int SINGLE_CHOICE_DIALOG = 3;

	public static final int MULTI_CHOICE_DIALOG = 4;

	private Dialog mMyCustomDialog = null;
	
	/**
	 * Starts at 1 and is overwritten on each exit path just before the controller is told.
	 */
	private int iWhichButtonClicked;

	//----------------------
	/**
	 * iCustomDialogLayout is assigned in init method, depending on iSubType:
	 * 1. single choice layout (RadioGroup) for SINGLE_CHOICE_DIALOG
	 * 2. multiple choice layout (CheckBox list) for MULTI_CHOICE_DIALOG
	 */
	private UiAlertNChoiceBase iCustomDialogLayout = null;
	private Vector<String> iItems;
	private String iTitle;
	private String iInformationMessage;
	private Context iContext;
	//----------------------

	private IDMActivityController iActivityController;
	
	/**
	 * Stays null until OK is pressed, and a Back press passes it to the controller as it stands.
	 */
	private String iInputResponse;
	
	private String iDefaultResponse;
	
	private int iSubType;

	public UiAlertNChoice(Context c, IDMActivityController ac, String informationMessage,
			Vector<String> aItems, String aTitle, String resp, int aSubType) {
		
		iContext = c;
		iInformationMessage = informationMessage;
		iItems = aItems;
		iTitle = aTitle;
		iActivityController = ac;
		iWhichButtonClicked = 1;
		iDefaultResponse = resp;
		
		// Rejecting other subtypes here means that init's two branches always assign
		// iCustomDialogLayout.
		if (aSubType == UiAlertNChoice.MULTI_CHOICE_DIALOG || aSubType == UiAlertNChoice.SINGLE_CHOICE_DIALOG) {
			iSubType = aSubType;
		} else {
			throw new IllegalStateException("Invalid subtype ofr multi-choice single choice dialog");
		}

	}
	
	/**
	 * Always returns 1. The title only takes effect when no dialog is open and a new one is built.
	 */
	public int display(String title, Bitmap mSmallBitmap, String aReserved) {
		int ret = 1;
		if (mMyCustomDialog == null) {
			init(title);
		}
		// Must follow init, since setUpViews creates the text view that this call writes to.
		iCustomDialogLayout.setInformationMessage(iInformationMessage);
		iCustomDialogLayout.setSmallImage(mSmallBitmap);

		return ret;
	}
	
	/**
	 * please see the description of iCustomDialogLayout; creates the layout and
	 * shows it in a dialog.
	 * 
	 * @param aTitle
	 *            : title of the dialog box
	 */
	private void init(String aTitle) {

		if (iSubType == MULTI_CHOICE_DIALOG) {
			iCustomDialogLayout = new UiAlertMultipleChoiceLayout(iContext, iInformationMessage, iItems, aTitle, null,
					iSubType, iDefaultResponse);
		} else if (iSubType == SINGLE_CHOICE_DIALOG) {
			iCustomDialogLayout = new UiAlertSingleChoiceLayout(iContext, iInformationMessage, iItems, aTitle, null,
					iSubType, iDefaultResponse);
		}
		 

		// This only stores the listener for the OK button rather than making the layout clickable,
		// and it has to come before setUpViews, which wires it in.
		iCustomDialogLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iWhichButtonClicked = 1;
				iInputResponse = iCustomDialogLayout.getInputText();
				//check if user selected some value
				if (iInputResponse == null) {
					// The multiple-choice layout returns null when nothing is checked; the
					// single-choice layout never does.
					iInputResponse = iDefaultResponse;
					Log.d("MULTI_CHOICE", "user did not select any value");
				}
				dismiss();
			}

		});

		iCustomDialogLayout.setUpViews();

		mMyCustomDialog = new Dialog(iContext);
		mMyCustomDialog.setContentView(iCustomDialogLayout);

		mMyCustomDialog.setTitle(aTitle);

		mMyCustomDialog.setOnKeyListener(new Dialog.OnKeyListener() {

			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Checks only the key code, not the action, and consumes the event so the dialog's
				// own back handling does not run.
				if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
					Log.i(LOG_TAG, "Back key pressed");
					iWhichButtonClicked = 2;
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		mMyCustomDialog.show();
	}

	private void dismiss() {
		mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		iActivityController.onButtonClick(iWhichButtonClicked);

		iActivityController.responseSelected(iInputResponse);
		iActivityController.removeActivity();
	}

	private void dismissTimeOut() {
		iWhichButtonClicked = 2;
		mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		iActivityController.onButtonClick(iWhichButtonClicked);
		// Unlike a Back press, a timeout with no OK press still reports the default response.
		if (iInputResponse == null) {
			iInputResponse = iDefaultResponse;
		}
		iActivityController.responseSelected(iInputResponse);
		iActivityController.removeActivity();
	}

	public void onCountDownTimerStart() {
		Log.i(LOG_TAG, "--->onCountDownTimerStart");
	}

	public void onCountDownTimerPause() {
		Log.i(LOG_TAG, "--->onCountDownTimerPause");
	}

	public void onCountDownTimerResume() {
		Log.i(LOG_TAG, "--->onCountDownTimerResume");
	}

	public void onCountDownTimerTick(long aMillisUntilFinished) {
		Log.i(LOG_TAG, "--->onCountDownTimerTick \t aMillisUntilFinished : " + aMillisUntilFinished);
	}

	public void onCountDownTimerFinish() {
		Log.i(LOG_TAG, "--->onCountDownTimerFinish");
		// Only the finish callback acts; the other timer callbacks just log.
		dismissTimeOut();
	}

}
