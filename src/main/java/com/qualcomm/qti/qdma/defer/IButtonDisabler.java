package com.qualcomm.qti.qdma.defer;

/**
 * Any implementation of this interface should disable remind-me-later button of Update Screen.
 */
public interface IButtonDisabler {

	/**
	 * the implementation should disable remind-me-later button of Update Screen
	 */
	void disableRemindMeLater();
	
}
