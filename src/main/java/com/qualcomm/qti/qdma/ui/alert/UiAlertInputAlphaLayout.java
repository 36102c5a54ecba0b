package com.qualcomm.qti.qdma.ui.alert;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualcomm.qti.qdma.R;

/**
 * Content view of the text input dialog: an icon and information text above an edit box, then a
 * spacer, then a single OK button. setUpViews() must run before any setter or getInputText(),
 * because it creates the views they use.
 */
public class UiAlertInputAlphaLayout extends LinearLayout {

	/** Reference for default small image */
	final static int mDefaultImageIDForInfoIcon = R.drawable.icon;

	/** Constant Spacing of 15 pixels between components */
	final static int SPACING_BETWEEN_COMPONENTS = 15;

	/** Context of activity */
	Context iContext;

	/** Information text view. */
	TextView iInformationText;

	/** Information icon at left */
	ImageView iInformationIcon;

	/** Text panel */
	LinearLayout iTextEditPanel;
	
	LinearLayout iMiddlePanel;
	
	String iTextFieldStr;
	
	EditText iEditBox;

	/** Buttons */

	Button iButtonCancel, iButtonOK;
	
	private int iSubType;
	
	private int iMaxAllowedTextLength;
	
	short	ePasswd;

	/** Buttons callback */
	View.OnClickListener iButtonClickListener, iButtonCancelClickListener;

	/**
	 * Create a new text input layout
	 * 
	 * @param context
	 *            instance of related activity
	 * @param aTextFieldStr
	 *            information text shown above the input
	 * @param aMaxAllowedTextLength
	 *            maximum input length
	 * @param aSubType
	 *            text input sub-type
	 * @param echoPasswd
	 *            echo type, 1 masks the input as a password
	 */
	public UiAlertInputAlphaLayout(Context context,
			String aTextFieldStr, int aMaxAllowedTextLength, int aSubType, short echoPasswd) {
		super(context);
		iContext = context;
		iInformationText = null;
		iMiddlePanel = null;
		iInformationIcon = null;
		iEditBox = null;
		
		iTextFieldStr = aTextFieldStr;
		iSubType = aSubType;
		iMaxAllowedTextLength = aMaxAllowedTextLength;
		ePasswd = echoPasswd;
		setOrientation(VERTICAL);
		setPadding(10, 10, 10, 10);
		setGravity(Gravity.CENTER);

	}

	public void setUpViews() {
		
		iMiddlePanel = new LinearLayout(iContext);
		iMiddlePanel.setOrientation(HORIZONTAL);
		iMiddlePanel.setGravity(Gravity.CENTER);
		
		iTextEditPanel = new LinearLayout(iContext);
		iTextEditPanel.setOrientation(VERTICAL);
		iTextEditPanel.setGravity(Gravity.START);
		
		/**
		 * Information "i" icon
		 */
		iInformationIcon = new ImageView(iContext);
		iInformationIcon.setImageResource(mDefaultImageIDForInfoIcon);
		
		/**
		 * Blank space between icon and textview
		 */
		View imgTxtPlaceHolder = new View(iContext);
		
		iInformationText = new TextView(iContext);
		iInformationText.setText(iTextFieldStr);
		// Sizes are in raw pixels, so the text is not scaled by screen density or font settings.
		iInformationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		iInformationText.setGravity(Gravity.START);

		/**
		 * Blank space between the input panel and the buttons
		 */
		View placeholder = new View(iContext);
		
		/**
		 * Input box
		 */
		iEditBox = new EditText(iContext);
		iEditBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
		
		boolean theSetFilterTag = true;
		int theInputType = 0;
		
		InputFilter[] FilterArray = new InputFilter[1];
		// Limits input to iMaxAllowedTextLength characters. With the UIAlert default of 10, an
		// eleventh character is refused.
		FilterArray[0] = new InputFilter.LengthFilter(iMaxAllowedTextLength);
		
		switch(iSubType){
		case UIAlert.UI_TEXT_INPUT_ALPHA:
			theSetFilterTag = true;
			// Masking applies only to the alpha sub-type; for every other sub-type, echo type 1
			// has no effect.
			if (ePasswd == 1)
			{
				theInputType = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD;
				iEditBox.setTransformationMethod((PasswordTransformationMethod.getInstance()));
			}
			else
			{
				theInputType = InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			}
			break;
		case UIAlert.UI_TEXT_INPUT_ALPHA_DATE:
			theSetFilterTag = true;
			theInputType = InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE;
			break;
		case UIAlert.UI_TEXT_INPUT_ALPHA_NUMBER:
			theSetFilterTag = true;
			theInputType = InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL;
			break;
		case UIAlert.UI_TEXT_INPUT_ALPHA_DATE_TIME:
			// Date-time is the only sub-type without the length filter.
			theSetFilterTag = false;
			theInputType = InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_NORMAL ;
			break;
		case UIAlert.UI_TEXT_INPUT_ALPHA_IP_ADDRES:
			theSetFilterTag = true;
			// Digits and dots on the phone keypad: the number class takes only one dot.
			theInputType = InputType.TYPE_CLASS_PHONE;
			break;
		case UIAlert.UI_TEXT_INPUT_ALPHA_PHONE_NUMBER:
			theSetFilterTag = true;
			theInputType = InputType.TYPE_CLASS_PHONE;
			break;
		
		case UIAlert.UI_TEXT_INPUT_ALPHA_TIME:
			theSetFilterTag = true;
			theInputType = InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME;
			break;
		// Any sub-type not listed gets plain text input with the length filter.
		default:
			theSetFilterTag = true;
			theInputType = InputType.TYPE_CLASS_TEXT;
			break;
		}
		
		iEditBox.setInputType(theInputType);

		
		/* set the max length */
		if (theSetFilterTag == true)
		{
			iEditBox.setFilters(FilterArray);
		}
		
		iMiddlePanel.addView(iInformationIcon);
	    // Leaves a 10 x 10 px gap between the icon and the text panel.
	    iMiddlePanel.addView(imgTxtPlaceHolder, new LayoutParams(10, 10));
	    iTextEditPanel.addView(iInformationText);
	    iTextEditPanel.addView(iEditBox);
	    iMiddlePanel.addView(iTextEditPanel);
	    
		addView(iMiddlePanel, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		/** Blank space between the input panel and the buttons */
		addView(placeholder, new LayoutParams(LayoutParams.FILL_PARENT,
				SPACING_BETWEEN_COMPONENTS));
		
		/**
		 * Buttons involved in InPath UI alert dialog
		 */

		LinearLayout buttonPanel_OK_CANCEL_Layout = new LinearLayout(iContext);
		buttonPanel_OK_CANCEL_Layout.setOrientation(HORIZONTAL);
		buttonPanel_OK_CANCEL_Layout.setGravity(Gravity.CENTER);

		/** OK button init */

		iButtonOK = new Button(iContext);
		iButtonOK.setText(iContext.getResources().getString(R.string.STR_OK)); 	/* Default button: OK */
		
		// iButtonClickListener is whatever setOnClickListener() stored before this call; a
		// listener set later is never attached.
		iButtonOK.setOnClickListener(iButtonClickListener);
		buttonPanel_OK_CANCEL_Layout.addView(iButtonOK, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(buttonPanel_OK_CANCEL_Layout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		
	}

	/**
	 * Stores the listener for the OK button; it is attached in setUpViews()
	 * 
	 * @param b
	 *            : listener of the OK button
	 */
	@Override
	public void setOnClickListener(OnClickListener b) {
		// super is not called, so clicks on the layout itself do nothing. Only the OK button
		// receives this listener, and only if it is set before setUpViews().
		iButtonClickListener = b;
	}
	
	public void setTitle(String aTtitle)
	{
		// non-using function, to keep supporting old interface		
	}
	
	public void setInformationMessage(String aInforamtionMsg)
	{
		// iInformationText is null until setUpViews() has run.
		this.iInformationText.setText(aInforamtionMsg);
	}
	
	public void setSmallImage(Bitmap aSmallBitmap)
	{
		/**
		 * Set the given image, or the default icon, to the image view
		 */
		if (aSmallBitmap == null)
		{
			iInformationIcon.setImageResource(mDefaultImageIDForInfoIcon);
		}
		else
		{
			iInformationIcon.setImageBitmap(aSmallBitmap);
		}
		
	}
	
	
	public String getInputText()
	{
		// Requires setUpViews(); returns the edit box text as typed.
		return iEditBox.getText().toString();
	}
}
