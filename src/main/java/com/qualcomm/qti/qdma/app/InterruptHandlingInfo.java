package com.qualcomm.qti.qdma.app;

/**
 * The interrupt handling information 
 *
 */
public class InterruptHandlingInfo {
	
	/**
	 * Both fields start at 0 and only hold values. Neither setter enforces a range.
	 */
	private int phoneCallStatus =0;
	private int reserved = 0;

	public InterruptHandlingInfo() {	
	}
	
	/**
	 * Set the phone call status
	 * @param callStatus
	 */
	public void setPhoneCallStatus(int callStatus){
		phoneCallStatus = callStatus;
	}
	
	/**
	 * Get the current phone call status
	 * @return the status of phone call
	 */
	public int getPhoneCallStatus(){
		return phoneCallStatus;
	}
	
	/**
	 * Set the reserved value
	 * @param event
	 */
	public void setReserved(int event){
		reserved = event;
	}
	
	/**
	 * Get reserved
	 * @return the reserved value
	 */
	public int getReserved(){
		return reserved;
	}
}
