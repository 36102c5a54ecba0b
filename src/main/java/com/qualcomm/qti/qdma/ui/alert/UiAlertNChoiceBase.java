/*
 * Abstract base for the two dialog bodies, holding the inputs they share and turning the default
 * response string into initial selections. Subclasses build their views in setUpViews, and
 * setInformationMessage only works after that, because the text view starts out null.
 */
package com.qualcomm.qti.qdma.ui.alert;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public abstract class UiAlertNChoiceBase extends LinearLayout {
	
	protected Context iContext;
	
	protected TextView iInformationText;
	
	/**
	 * click listener for the OK button
	 */
	protected View.OnClickListener iButtonClickListener;
	
	protected Button iButtonOK;
	
	protected String iInforamtionMsg;
	
	protected Vector<String> iCheckBoxLabelList;
	
	protected String iTitle;
	
	protected int iSubType;
	
	/**
	 * For single choice this is a 1-based id such as "2"; for multi choice it is 1-based ids
	 * joined by "-", such as "1-3".
	 */
	protected String iDealutSlectedIds;
	
	protected UiAlertNChoiceBase(Context c, String aInforamtionMsg, Vector<String> aChoiceLabels, String aTitle, 
			int aSubType, String defaultResponse) {
		super(c);
		
		iContext = c;
		
		iInformationText = null;
		
		iInforamtionMsg = aInforamtionMsg;
		
		iCheckBoxLabelList = aChoiceLabels;
		
		iTitle = aTitle;
		
		iSubType = aSubType;
		
		iDealutSlectedIds = defaultResponse;
	}
	
	/**
	 * Overrides View.setOnClickListener so that it only stores the listener; subclasses attach it
	 * to the OK button in setUpViews.
	 */
	public void setOnClickListener(View.OnClickListener b) {
		iButtonClickListener = b;
	}
	
	public void setTitle(String aTtitle){
		iTitle = aTtitle;
	}
	
	public void setInformationMessage(String aInforamtionMsg) {
		iInformationText.setText(aInforamtionMsg);
	}
	
	/**
	 * Does nothing; neither layout shown here displays the bitmap.
	 */
	public void setSmallImage (Bitmap aSmallBitmap) {};
	
	public abstract void setUpViews();
	
	public abstract String getInputText();
	
	protected int getCheckedButtonId() {
		int whichRadioButtonIsChecked = 0;
		if (iSubType == UiAlertNChoice.SINGLE_CHOICE_DIALOG) {	 	
			// For example, "2" gives 2. A non-numeric default throws NumberFormatException, and
			// any other subtype returns 0.
			whichRadioButtonIsChecked = Integer.valueOf(iDealutSlectedIds);
		}
		return whichRadioButtonIsChecked;
	}
	
	protected  int[] getCheckedButtonsId() {
		int[] checkedButtonsIndex = null;
		
		if (iSubType == UiAlertNChoice.MULTI_CHOICE_DIALOG) {
			// For example, "1-3" splits to {"1", "3"} and gives {1, 3}; a single-choice subtype
			// returns null.
			String[] sarr = iDealutSlectedIds.split("-");
			checkedButtonsIndex = new int[sarr.length];
			for (int i = 0; i < sarr.length; i++) {
				checkedButtonsIndex[i] = Integer.parseInt(sarr[i]);
			}

		}
		
		return checkedButtonsIndex;
	}
	
	
	 
}
