package com.qualcomm.qti.qdma.defer;

/**
 * This interface should provide methods to control the state of WiFi system of an Android
 * device.
 */
public interface IWiFiController {

	/**
	 * this method should enable the WiFi device 
	 * @return - true always if enable was done
	 */
	public boolean enable();
	
	/**
	 * this method should disable the WiFi device 
	 * @return - true always if disable was done
	 */
	public boolean disable();
	
	/**
	 * this method should return boolean value indicating whether the WiFi device
	 * was enabled at the time of call
	 * @return - true if already enabled else false
	 */
	public boolean wasEnabled();
	
	/**
	 * this method should store the supplied WiFiState object into an internal space of this class
	 * so that the value can be restored later
	 * @param aState - object holding various info of WiFi system
	 */
	public void storeCurrentState(WiFiState aState);
	
	/**
	 * this method should return the WiFi state of an earlier stored setting (e.g., on disk)
	 */
	public WiFiState restorePreviousState();
	
	/**
	 * this method should return the current state of WiFi system
	 */
	public boolean isEnabled();
}
