package com.qualcomm.qti.qdma.ui.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;

/**
 * Text input dialog of a UIAlert. The entered text is reported<br>
 * to the activity controller.
 */
public class UiAlertInputAlpha implements ICountDownTimerListener {
	private static final String LOG_TAG = "UiAlertInputAlpha";

	private Context iContext = null;

	private String iInformationMessage = null;
	
	private IDMActivityController iActivityController;
	
	private String	iInputResponse;
	/*
	 * which button is clicked by user? 1 is Ok Button 2 is timeout
	 */
	private int		iWhichButtonClicked;
	
	/**
	 * Max allowed string length
	 */
	private int iMaxAllowedTextLength;

	/**
	 * Sub type
	 */
	private int iSubType;
	/**
	 * Dialog object
	 */
	private Dialog mMyCustomDialog = null;

	/**
	 * Echo type of the input (1 = password)
	 */
	private short ePasswd = 0;
	/**
	 * Custom dialog layout
	 */
	private UiAlertInputAlphaLayout iCustomDialogLayout = null;

	/**
	 * Create new UiAlertInputAlpha<br>
	 * 
	 * @param c
	 *            context used to build the dialog
	 * @param ac
	 *            controller notified of the answer
	 * @param informationMessage
	 *            : information text shown above the input
	 * @param aDefaultresponse
	 *            : response reported on timeout
	 * @param maxLength
	 *            : maximum input length
	 * @param aSubType
	 *            : text input sub-type
	 */
	public UiAlertInputAlpha(Context c, IDMActivityController ac,
			String informationMessage, String aDefaultresponse,
			int maxLength, int aSubType) {
		this.iContext = c;

		this.iInformationMessage = informationMessage;
		
		this.iActivityController = ac;
		
		this.iInputResponse = aDefaultresponse;
		// UIALERT_RETURN_OK is 1, the same code the OK button reports.
		this.iWhichButtonClicked = UIAlertReturnCode.UIALERT_RETURN_OK;
		
		this.iMaxAllowedTextLength = maxLength;
		this.iSubType = aSubType;
	}

	public void setEchoType(short et)
	{
			this.ePasswd = et;
	}

	/**
	 * Show the custom dialog
	 */
	public int display(String title, Bitmap aSmallBitmap, String aReserved) {
		int ret = 1;
		
		// The layout is built only when no dialog is open; otherwise only the message and image
		// are refreshed.
		if (this.mMyCustomDialog == null) {
			init(title);
		}

		this.iCustomDialogLayout
				.setInformationMessage(this.iInformationMessage);
		this.iCustomDialogLayout
				.setSmallImage(aSmallBitmap);
		
		return ret;
	}

	/**
	 * Build and show the input dialog
	 * 
	 * @param aTitle
	 *            dialog title
	 */
	private void init(String aTitle) {
		// ePasswd is read here, so setEchoType() must come before the first display().
		this.iCustomDialogLayout = new UiAlertInputAlphaLayout(
				this.iContext, this.iInformationMessage, this.iMaxAllowedTextLength, this.iSubType, this.ePasswd);

		// The layout only stores this listener and attaches it to its OK button in setUpViews(),
		// so it must be set before that call.
		this.iCustomDialogLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iWhichButtonClicked = 1;
				iInputResponse = iCustomDialogLayout.getInputText();
				dismiss();

			}
		});
		
		this.iCustomDialogLayout.setUpViews();
		
		this.mMyCustomDialog  = new Dialog(this.iContext);

		// set The custom dialog view. We can add some more views to the below
		// established view
		this.mMyCustomDialog.setContentView(this.iCustomDialogLayout);
		this.mMyCustomDialog.setTitle(aTitle);
		this.mMyCustomDialog.show();

	}


	private void dismiss() 
	{
		this.mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		this.iActivityController.onButtonClick(this.iWhichButtonClicked);
		this.iActivityController.responseSelected(iInputResponse);
		this.iActivityController.removeActivity();
	}
	
	private void dismissTimeOut() 
	{
		// A timeout reports code 2 with iInputResponse still holding the default response; text
		// typed so far is not read.
		iWhichButtonClicked = 2;
		this.mMyCustomDialog.dismiss();
		mMyCustomDialog = null;
		this.iActivityController.onButtonClick(this.iWhichButtonClicked);
		this.iActivityController.responseSelected(iInputResponse);
		this.iActivityController.removeActivity();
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
