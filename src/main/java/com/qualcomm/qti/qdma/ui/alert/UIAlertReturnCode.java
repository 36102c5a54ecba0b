package com.qualcomm.qti.qdma.ui.alert;

/**
 * The class encapsulating all the possible return/result values defined for<br> 
 * an UIAlert session.<br>
 */
public class UIAlertReturnCode 
{
	// @brief Constant indicating the user cancel the operation to a UIAlert or UIAlert not executed 
	public static final int UIALERT_RETURN_CANCEL = 3;

	// @brief Constant indicating the user defer the operation to a UIAlert 
	public static final int UIALERT_RETURN_DEFER = 5;

	// @brief Constant indicating the UIAlert execution is not completed
	public static final int UIALERT_RETURN_NOT_EXECUTED = 2; 

	// @brief Constant indicating the user acknowledge the processing of UIAlert
	public static final int UIALERT_RETURN_OK = 1;

	// @brief Constant indicating the UIAlert timer is expired
	public static final int UIALERT_RETURN_TIMEOUT = 4;

}
