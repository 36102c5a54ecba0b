package com.qualcomm.qti.qdma.defer;

/**
 * attributes defining the state related to a WiFi based system 
 */
public class WiFiState {

	/**
	 * No accessors exist; a new instance holds false, null and zero.
	 */
	private boolean mIsEnabled;
	private String mSSID;
	private int mStrength;
	
	public WiFiState() {
	}
}
