package com.qualcomm.qti.qdma.ui.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

/**
 * Confirmation dialog of a UIAlert with an OK button and, at session<br>
 * beginning, a reject button. The answer is reported to the activity controller.
 */
public class UiAlertConfirm implements ICountDownTimerListener{
	private static final String LOG_TAG = "UiAlertConfirm";

	private Context iContext = null;

	private String iInformationMessage = null;

	private IDMActivityController iActivityController;

	private String iResponse;
	/*
	 * which button is clicked by user? 1 is OK button, 3 is reject button,
	 * 2 is back key or no button
	 */
	private int iWhichButtonClicked;
	
	private boolean isSessionBeginning;

	/**
	 * Flag to know whether dialog is dismissed
	 */
	private boolean isDismissed = false;
	
	/**
	 * Dialog object
	 */
	private Dialog mMyCustomDialog = null;

	/**
	 * Create new UiAlertConfirm<br>
	 * 
	 * @param c
	 *            : context used to build the dialog
	 * @param ac
	 *            : controller notified of the answer
	 * @param informationMessage
	 *            : message shown in the dialog
	 * @param aDefaultresponse
	 *            : response reported if no button is clicked
	 * @param isBeginning
	 *            : whether a reject button is shown
	 */
	public UiAlertConfirm(Context c, IDMActivityController ac,
			String informationMessage, String aDefaultresponse, boolean isBeginning) {
		
		this.iContext = c;
		this.iInformationMessage = informationMessage;
		this.iActivityController = ac;
		this.iResponse = aDefaultresponse;
		
		// Code 2 (back key or no button) applies until a button is pressed; iResponse keeps the
		// default response until then.
		this.iWhichButtonClicked = 2;

		this.isSessionBeginning = isBeginning;
	}

	/**
	 * Show the custom dialog
	 */
	public int display(String title, Bitmap aSmallBitmap, String aReserved) {
		// Always OK, because the dialog is shown without waiting for the user. The answer is
		// reported later through the controller.
		int	ret = UIAlertReturnCode.UIALERT_RETURN_OK;

		if (this.mMyCustomDialog == null) {
			init(title);
		}
		
		return ret ;
	}

	/**
	 * Build and show the alert dialog
	 * 
	 * @param aTitle
	 *            dialog title
	 */
	private void init(String aTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
		builder.setMessage(iInformationMessage);
		       
		 builder.setPositiveButton(iContext.getResources().getString(R.string.STR_OK), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                // Action for "OK" button is clicked
	                   iWhichButtonClicked=1;
	                   iResponse = UIAlert.ACCEPT;
	                   dismiss();
	           }
	       });
		 
		 // The reject button is added only when isBeginning was true: type 0 passes false, type 1
		 // passes true.
		 if(isSessionBeginning == true){
			  builder.setNegativeButton(iContext.getResources().getString(R.string.STR_REJECT_BTN),  new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                // Action for "Reject" button is clicked
				                   iWhichButtonClicked=3;
				                   iResponse = UIAlert.REJECT;
				                   dismiss();
				           }
				       });
		 }
		 
		 builder.setTitle(aTitle);
		 builder.setIcon(iContext.getResources().getDrawable(R.drawable.icon));
		       
		    mMyCustomDialog = builder.create();
		    
		   mMyCustomDialog.setOnKeyListener(new Dialog.OnKeyListener() {
	           
	           @Override
	           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	           {
	              // Returning true consumes the back key, so the dialog is not cancelled without a
	              // report. Back reports code 2 with the current response. The listener sees both
	              // key down and key up; isDismissed turns the second call into a no-op.
	              if(KeyEvent.KEYCODE_BACK==event.getKeyCode())
	              {
	            	  Log.i(LOG_TAG, "Back key pressed");
	            	  iWhichButtonClicked=2;
		              dismiss();
	                   return true;
	              }
	              else
	              {
	                   return false;
	              }
	           }

	      });
		   mMyCustomDialog.show();

	}

	
	/**
	 * This method is used to force dismiss dialog <br> when session timed out.
	 */
	public void forceDismiss(){
		// Reports a reject (3, REJECT) regardless of earlier state. Unlike dismiss(), it does not
		// call removeActivity().
		if (!this.isDismissed) {
		mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		iWhichButtonClicked=3;
		this.iResponse = UIAlert.REJECT;
		this.iActivityController.onButtonClick(this.iWhichButtonClicked);
		this.iActivityController.responseSelected(iResponse);
		this.isDismissed = true;
	}
	}
	
	/**
	 * Dismiss the dialog and report the answer
	 */
	private void dismiss() 
	{
		// This flag ensures the answer is reported once, whether the OK button, reject button,
		// back key, timer or forceDismiss() comes first.
		if (!this.isDismissed) {
		mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		this.iActivityController.onButtonClick(this.iWhichButtonClicked);
		this.iActivityController.responseSelected(iResponse);
		this.iActivityController.removeActivity();
		this.isDismissed = true;
		}
	}
	
	/**
	 * Dismiss the dialog when timeout and report the answer
	 * 
	 */
	private void dismissTimeOut() 
	{
		// A timeout counts as OK (1) but keeps iResponse, which is the default response unless a
		// button already changed it.
		iWhichButtonClicked = 1;
		dismiss();
	}
	
	 @Override
	    public void onCountDownTimerStart() {

	    Log.i(LOG_TAG, "--->onCountDownTimerStart");
	    }

	    @Override
	    public void onCountDownTimerPause() {

	   Log.i(LOG_TAG, "--->onCountDownTimerPause");
	    }

	    @Override
	    public void onCountDownTimerResume() {

	    Log.i(LOG_TAG, "--->onCountDownTimerResume");
	    }
	    /**
	     * This method is called by a CountDownTimer object on every tick of the timer.
	     * 
	     * @param aMillisUntilFinished the time remaining until the timer expires.
	     */
	    @Override
	    public void onCountDownTimerTick(long aMillisUntilFinished) {

	        Log.i(LOG_TAG, "--->onCountDownTimerTick \t aMillisUntilFinished : " + aMillisUntilFinished);
	    }

	    /**
	     * This method is called by a CountDownTimer object on timeout of the timer.
	     * 
	     */
	    @Override
	    public void onCountDownTimerFinish() {

	       Log.i(LOG_TAG, "--->onCountDownTimerFinish");

	       dismissTimeOut();
	    }

	
}
