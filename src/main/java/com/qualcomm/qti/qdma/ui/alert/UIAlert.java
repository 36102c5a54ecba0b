package com.qualcomm.qti.qdma.ui.alert;

import android.content.Context;
import android.graphics.Bitmap;

import com.qualcomm.qti.innodme.util.ActiveCareTimer;
import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;

import java.util.Vector;

/**
 * UIAlert handles generic user interface related queries during an active care<br>
 * session. An UIAlert is displayed using the device's UI features, depending on the type<br>
 * of alert specified. UIAlerts can be used for confirming a request from the user<br>
 * or for obtaining additional inputs from the user in order to fulfill some requests.<br>
 * Validity: Defined with respect to the scope of a Session.<br>
 *
 */
public final class UIAlert 
{
	private static final String LOG_TAG = "UIAlert";
	
	/* 
	 * response values of a UIAlert
	 */
	
	/** constant used to represent reject to UIAlert*/
	public static final String REJECT = "0";
	
	/** constant used to represent accept to UIAlert*/
	public static final String ACCEPT = "1";
    
    private IDMActivityController iActivityController;
    
    /**
     * UIAlert type constant
     */
    private int alertType = -1;
    
    /**
     * TIMEOUT value used if no TIMEOUT or invalid TIMEOUT value is passed.
     */
    private int defaultTimeOut = 30;
	
	/**
     * Configured TIMEOUT in seconds
     */
    private int timeOut = defaultTimeOut;
    
  	/**
	 * Textual data that must always be displayed to the user in the body<br>
	 * of the UIAlert.
	 */
	private String prompt = null;
	
	/**
     * This list contains the various sets of information that must be displayed for <br>
     * individual selection on a multiple choice IPTH_UIALERT_SINGLECHOICE or IPTH_UIALERT_MULTICHOICE UIAlert. <br> First option is 1, second option is 2, etc. <br> <br>
     */
	private Vector<String> items = null;
	
	
	/**
     * The maximum expected length for the text user input that is to be provided<br>
     * by the device user.
     */
	private int maxLength = 0;
	
	/**
	 * Echo type of the text input (1 = password).
	 */
	private short ePasswd = 0;
	
	/**
	 * This string is used to display default response.
	 */
	private String dResp = null;
	
	/**
	 * This variable holds texttype UIAlert sub-type.
	 */
	private int tType = 0;
		
	/**
	 * UIAlert response code set by the user to convey result of the UIAlert operation
	 */
	private int retCode = UIAlertReturnCode.UIALERT_RETURN_NOT_EXECUTED;
	
	
	/*
	 * min/max TIMEOUT of a dialogue
	 * 
	 * 		min TIMEOUT < max TIMEOUT 						(20s < 3600s)
	 */
	
	/**
     * Minimum configurable TIMEOUT value of a prompt button 
     */
	private int minTimeOut = 20; 
	
    /**
     * Maximum configurable TIMEOUT value of a prompt button
     */
    private int  maxTimeOut = 3600;    // default 1 hour
	
    /**
     * session TIMEOUT timer
     */
	private ActiveCareTimer mAlertTimer;
	
	/**
	 * Interface implemented by different modules of type UIAlert
	 */
	private  ICountDownTimerListener mListener = null;
	
	/**
	 * show confirm dialog //IPTH_UIALERT_CONFIRM
	 */
	private UiAlertConfirm mConfirmDspl = null;
	
	/**
	 * show text input popup //IPTH_UIALERT_TEXTINPUT
	 */
	private UiAlertInputAlpha mInputDspl = null;
	
	/**
	 * show single or multiple selection dialog
	 */
	private UiAlertNChoice mChoiceDspl = null;
	
	/**
     * Setup Text input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> Alpha-numeric
     */
    public static final int UI_TEXT_INPUT_ALPHA                  = 0;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> Numeric
     */
    public static final int UI_TEXT_INPUT_ALPHA_NUMBER               = 1;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> Date
     */
    public static final int UI_TEXT_INPUT_ALPHA_DATE                 = 2;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> Time
     */
    public static final int UI_TEXT_INPUT_ALPHA_TIME                 = 3;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> telephone numbers
     */
    public static final int UI_TEXT_INPUT_ALPHA_PHONE_NUMBER         = 4;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> IP address
     */
    public static final int UI_TEXT_INPUT_ALPHA_IP_ADDRES            = 5;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> date and time
     */
    public static final int UI_TEXT_INPUT_ALPHA_DATE_TIME            = 20;
    
    /**
     * Setup numeric input(IPTH_UIALERT_TEXTINPUT) type of UIAlert : <br> PASSWORD
     */
    public static final short UI_TEXT_INPUT_ALPHA_PASSWORD          = 1;
    
	/**
	 * UIAlert constructor
	 * 
	 * @param ac, controller notified of the user's answer
 	 * @param a_type, UIAlert type (communicated by the system) that is used to differentiate  <br>
	 * and set dialogue box with various data input types.
	 */
	public UIAlert(IDMActivityController ac, int a_type)
	{
		this.iActivityController = ac;
		// Types outside 0..109 are rejected here. Inside that range, display() shows a dialog only
		// for types 0 to 4 and returns 1 for all others.
		if (a_type < 0 || a_type > 109)
		{
			throw new RuntimeException("Invalid UI Alert Type");
		}
		this.alertType = a_type;    /* UIAlert type */
		tType = 0;          /* UIAlert subtype */
		/* Default min, max, default, and timeout */
		minTimeOut = DMConfiguration.UIAlertMinTimeout;
		maxTimeOut = DMConfiguration.UIAlertMaxTimeout;
		defaultTimeOut = maxTimeOut; 
		// This is also the length filter of a text input alert unless setMaxInputLength() changes
		// it.
		maxLength = DMConfiguration.UIAlertMaxUserInputLength; /*UIAlert Max length*/
		this.mAlertTimer = null;
		this.timeOut = defaultTimeOut;
	}
	
	/**
	 * Returns the type of the UIAlert.
	 * 
	 * @return 	Returns the UIAlert type
	 */
	public int getType()
	{
		return this.alertType;
		
	}
	
	/**
	 * Returns the return code for the UIAlert
	 * 
	 * @return 	one of the defined constant values within the {@linkplain UIAlertReturnCode} class:<br>
	 * <br>{@linkplain UIAlertReturnCode#UIALERT_RETURN_CANCEL} <br>
	 * {@linkplain UIAlertReturnCode#UIALERT_RETURN_DEFER} <br>
	 * {@linkplain UIAlertReturnCode#UIALERT_RETURN_NOT_EXECUTED} (default) <br>
	 * {@linkplain UIAlertReturnCode#UIALERT_RETURN_OK} <br>
	 * {@linkplain UIAlertReturnCode#UIALERT_RETURN_TIMEOUT}
	 * 
	 */
	public int getRetCode()
	{
		return this.retCode;
	}
	
	/**
	 * This method sets the TIMEOUT value represented in seconds, <br>
	 * clamped to the minimum and maximum TIMEOUT.
	 * 
	 * @param time after which the UIAlert should be closed
	 */
	public void setTimeOut(int time)
	{
		// Clamping happens only here, so the bounds must be set before this call; later bound
		// changes leave the stored value alone. Min is applied first, so if min > max the max
		// wins. With the constructor bounds, setTimeOut(60) stores 10.
		if (time < minTimeOut)
		{
			time = minTimeOut;
		}
		
		if (time > maxTimeOut)
		{
			time = maxTimeOut;
		}
		
		this.timeOut = time;
	}
	
	/**
	 * Returns the TIMEOUT value represented in seconds.
	 * 
	 * @return time after which the UIAlert should be closed
	 */
	public int getTimeOut()
	{
		return this.timeOut;
	}
	
	
	
	/**
	 * These methods define the minimum and maximum TIMEOUT value represented in seconds.
	 */
	
	public void setMinTimeOut(int time)
	{
		// There is no check against maxTimeOut or the current timeout; the bound only takes effect
		// in the next setTimeOut().
		minTimeOut = time;
	}
	
	
	public void setMaxtimeOut(int time)
	{
		maxTimeOut = time;
	}

	/**
	 * This method sets the UIAlert display prompt. <br>
	 * The prompt should be displayed to the user during the UIAlert.
	 * 
	 * @param prompt, must not be null
	 */
	public void setPrompt(String prompt)
	{
		if ( prompt != null)
		{
			this.prompt = prompt;
		}
		else
		{
	       throw new RuntimeException("UI Alert Display text must not be blank.");
		}
	}
	
	/**
	 * This method sets the items list that can be used for<br>
	 * selection on a multiple choice IPTH_UIALERT_SINGLECHOICE<br>
	 * or IPTH_UIALERT_MULTICHOICE UIAlert.
	 * 
	 * @param items, the list of items to be set
	 * 
	 */
	public void setItems(Vector<String> items)
	{
		this.items = items;
	}
	
	/**
	 * This method sets the maximum length of the user input text for<br>
	 * a text input UIAlert(IPTH_UIALERT_TEXTINPUT).
	 * 
	 * @param length, the maximum length of the text input for <br>
	 * IPTH_UIALERT_TEXTINPUT  UIAlert
	 * 
	 * 
	 */
	 public void setMaxInputLength(int length)
	 {
		 this.maxLength = length;
	 }
	 
	 /**
      * This method sets the text input sub-type of the UIAlert.
	  * 
	  * @param subType, the UIAlert sub-type; values outside 1..5 are ignored
	  */
	 public void setTextInputType(int subType)
	 {
		 // Only 1 (number) to 5 (IP address) are accepted. 0 and UI_TEXT_INPUT_ALPHA_DATE_TIME
		 // (20) are ignored and keep the previous sub-type, which starts as 0 (alpha).
		 if (subType > UI_TEXT_INPUT_ALPHA && subType <= UI_TEXT_INPUT_ALPHA_IP_ADDRES)
		 {
		     this.tType = subType;
		 }
	 }
	 
    /**
	 * This method sets the default response. This is used to configure default response in 
	 * the UIALert display or if there is any timeout. In case of TextInput, this is the<br>
	 * default input. In other cases parameter can be null.
	 * 
	 * @param aResp, the default response for other UI Alerts
	 * 
	 * 
	 */
     public void setDefaultResponse(String aResp)
     {
    	 this.dResp = aResp;
     }

	/**
	 * This method makes the platform to display the dialog box with<br>
	 * the appropriate UIAlert type
	 * 
	 * @param c, Context object
	 * 
	 * @return the response code of the display operation
	 * 
	 */
	public int display(Context c)
	{
		if (prompt == null )
		{
			throw new IllegalStateException("Invalid prompt for UIAlert");
		}
		
			
		// Each branch stores its dialog in mListener. display() must run before init() so the
		// timer reports to that dialog; the default branch sets no listener.
		switch (this.alertType)
		{
			/**
			 * type 0: UIAlert message box with an OK button only
			 */
			case DMConfiguration.UIALERT_DISPLAY :
				// Types 0 and 1 differ only in this flag, which decides whether a reject button is
				// shown.
				boolean bConfirm = false;
				mConfirmDspl = new UiAlertConfirm(c, iActivityController, prompt, dResp, bConfirm);
				
				Bitmap	smallImage1 = null;
				String reserved1 = null;
				int ret1 = mConfirmDspl.display(c.getResources().getString(R.string.STR_APP_NAME), smallImage1, reserved1);
				retCode = ret1;
				mListener = mConfirmDspl;
				break;
				
			/**
			 * type 1: UIAlert message box with OK and reject buttons
			 */
			case DMConfiguration.UIALERT_CONFIRM:
				bConfirm = true;
				mConfirmDspl = new UiAlertConfirm(c, iActivityController, prompt, dResp, bConfirm);
				
				smallImage1 = null;
				reserved1 = null;
				ret1 = mConfirmDspl.display(c.getResources().getString(R.string.STR_APP_NAME), smallImage1, reserved1);
				retCode = ret1;
				mListener = mConfirmDspl;
				break;
					
			/**
			 * type 2: UIAlert with text inputs for user entered text string
			 * 		   
			 */

			case DMConfiguration.UIALERT_TEXTINPUT :
				// ePasswd, maxLength and tType are read at this point, so their setters must be
				// called before display().
				mInputDspl = new UiAlertInputAlpha(c, iActivityController, prompt, dResp, maxLength, tType );
				mInputDspl.setEchoType(ePasswd);
				Bitmap	smallImage = null;
				String reserved = null;
				int	ret = mInputDspl.display(c.getResources().getString(R.string.STR_QDMA_ACTIVECARE), smallImage, reserved);
				retCode = ret;
				mListener = mInputDspl;
				break;
				
			/**
			 * type 3: UIAlert with single option selection
			 * 		  
			 */
				
			case DMConfiguration.UIALERT_SINGLECHOICE :
				
			/**
			 * type 4: UIAlert with multi option selection
			 * 		  
			 */
				
			case DMConfiguration.UIALERT_MULTICHOICE :
				
				// Types 3 and 4 share this branch and differ only in the alertType passed to
				// UiAlertNChoice.
				if (items == null)
				{
					throw new IllegalStateException("Items cannot be null");
				}
				
				/**
				 *  The default response names the default selected items:
				 *  
				 *    	- 1-2-3	--> means multiple default selected items  
				 *      - 1		--> single default selected item 
				 *    
				 *  If it is null or names an item out of range, item 1 is used.
				 */
				if (dResp == null)
				{
					dResp = "1";
				}
				else 
				{
					// With 3 items, "1-3" is kept, while "1-4" and "2-x" both become "1" (the
					// catch handles non-numeric parts). The fallback overwrites dResp, so it
					// persists for later calls.
					String[] sarr = dResp.split ("-");
					for ( int i = 0 ; i < sarr.length ; i++ )
					{
						 try
						 {
							 if ( Integer.parseInt (sarr[i]) < 1 || Integer.parseInt (sarr[i]) > items.size() )
							 {
								 dResp = "1";
								 break;
							 }
						 }
						 catch (Exception ex) 
						 {
							 dResp = "1";
							 break;
						 }
					}
				}
				
				
				Bitmap	smallImage2 = null;
				String reserved2 = null;
				mChoiceDspl = new UiAlertNChoice(c, iActivityController, prompt, items, "InnoPath ActiveCare", dResp, this.alertType);
				int ret2 = mChoiceDspl.display(c.getResources().getString(R.string.STR_QDMA_ACTIVECARE), smallImage2, reserved2);
				retCode = ret2;
				mListener = mChoiceDspl;
				break;
                
			default:
				// Returns 1 without showing anything and leaves retCode unchanged.
				return 1;
		}
		
		// For the confirm and text input dialogs this is what their display() returned once shown;
		// the user's answer arrives later through the activity controller.
		return retCode;
		
	}
	
	
	/**
	 * This method initializes the UIAlert TIMEOUT timer<br>
	 * 
	 */
	public void init()
	{
		// delete() also force-dismisses a type 0 or 1 dialog with a reject answer, so
		// re-initialising a running confirm alert ends it.
		if (mAlertTimer != null)
		{
			delete();
		}
		// Seconds are converted to milliseconds: the constructor default of 10 s gives 10000 ms.
		// mListener is null if display() was not called or took the default branch.
		mAlertTimer = ActiveCareTimer.instance(mListener, this.timeOut * 1000);
		
		if (mAlertTimer != null)
		{
			 mAlertTimer.start();
		
			Log.i(LOG_TAG, "--->initAlertTimer() returns ActiveCareTimer and starts");

		}
		else

		{

			Log.i(LOG_TAG, "--->initAlertTimer() returns ActiveCareTimer = null");

		}
		
	}
	
	/**
	 * This method deletes the UIAlert TIMEOUT timer
	 * 
	 */
	public void delete()
	{
		if (mAlertTimer != null)
		{

			mAlertTimer.delete();

			
		 }
	        else
	        {
	        	 Log.i(LOG_TAG, "--->deleteAlertTimer(): ActiveCareTimer already null ");
	        }
     
		// Only confirm dialogs are closed here. mConfirmDspl is set only by display(), so for
		// types 0 and 1 this must follow display(). The timer reference itself is kept.
		switch (this.alertType)
		{
			case DMConfiguration.UIALERT_DISPLAY :
			case DMConfiguration.UIALERT_CONFIRM:
				mConfirmDspl.forceDismiss();  // dismiss a UIAlert screen when the session time out
				break;
			case DMConfiguration.UIALERT_TEXTINPUT :
				Log.e(LOG_TAG, "TODO handle dismiss alert screen" +
						" for IPTH_UIALERT_TEXTINPUT");
				
				break;
			case DMConfiguration.UIALERT_SINGLECHOICE :
			case DMConfiguration.UIALERT_MULTICHOICE :
				Log.e(LOG_TAG, "TODO handle dismiss alert screen" +
				" for IPTH_UIALERT_SINGLECHOICE or IPTH_UIALERT_MULTICHOICE");
				break;
			default:
		}

	}
	
	  /**
		 * This method stops the UIAlert TIMEOUT timer
		 * 
		 */
	 public void pause()
	 {

		   if (mAlertTimer != null)
		   {

			mAlertTimer.pause();

		   }

		   else
		   {

			Log.i(LOG_TAG, "--->pauseAlertTimer(): ActiveCareTimer already null ");

		   }

	 
	 }

	 /**
		 * This method resumes the UIAlert TIMEOUT timer
		 * 
		 */
	 public void resume()

	 {

		   if(mAlertTimer !=null)
		   {

			mAlertTimer.resume();

		   }
		   else
		   {

			Log.i(LOG_TAG, "--->resumeAlertTimer(): ActiveCareTimer already null ");

		   }

	 }
	 
	/**
	 * This method sets the EchoType value 
	 *	1 = password (input is masked)
	 *	other = plain input
	 * @param et, the EchoType value
	 */
	public void setEchoType(short et)
	{
		// Read by display() for type 2 only, so set it before display().
		this.ePasswd = et;
	}
}
