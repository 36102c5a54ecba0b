/*
 * Builds the user agent string for transfer requests from a slash-separated device context string.
 * When the context has exactly IDX_ELEMENT_END fields, makeUserAgent recomputes the AP and MP boot
 * times, overwrites the connection type and, if one is given, the request source field, then
 * rejoins the fields; any other field count keeps the context as is. It then appends the
 * throttling flag, the app version name, the device ID from the management tree and the
 * correlator, each after a "/". A null context gives just version/device ID/correlator, and any
 * exception makes it return the context unchanged.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.util.ArrayList;
import java.util.List;

public class QDMATransferUserAgent {
	
	private static final String LOG_TAG				= "QDMATransferUserAgent";
	/**
	 * Management tree path read for the device ID that goes into every user agent.
	 */
	private final String QDMA_DEVICE_ID_URI = "./DevInfo/DevId";
    private final String QDMA_VERSION_NODE = "./DevInfo/Ext/Qdma/Version";
    
    /**
    * qdmaContext elements are separated by "/"
    * qdmaContext sequence
    * [0]-->OS_Name 
    * [1]-->OS Version 
    * [2]-->Manufacturer Name 
    * [3]-->Model Name 
    * [4]-->ChipSet Name 
    * [5]-->Mobile Carrier Info 
    * [6]-->User Agent String 
    * [7]-->PC ID 
    * [8]-->TAC of IMEI of master SIM 
    * [9]-->ChipSet Serial number 
    * [10]-->MCC and MNC 
    * [11]-->Brand 
    * [12]-->AP boot up time [seconds] 
    * [13]-->MP boot up time [seconds] 
    * 
    */
    private int IDX_ELEMENT_OS              		=0;
    private int IDX_ELEMENT_OS_VER          		=1;
    private int IDX_ELEMENT_MANUFACTURER    		=2;
    private int IDX_ELEMENT_MODEL           		=3;
    private int IDX_ELEMENT_CHIPSET         		=4;
    private int IDX_ELEMENT_CARRIER         		=5;
    private int IDX_ELEMENT_UA_STRING       		=6;
    private int IDX_ELEMENT_PCID            		=7;
    private int IDX_ELEMENT_TAC_IMEI        		=8;
    private int IDX_ELEMENT_CHIPSET_SERIAL  		=9;
    private int IDX_ELEMENT_MCC_MNC         		=10;
    private int IDX_ELEMENT_BRAND           		=11;
    private int IDX_ELEMENT_AP_BOOT_TIME    		=12;
    private int IDX_ELEMENT_MP_BOOT_TIME    		=13;
    
    /**
     * Positions 14 to 17 extend the sequence documented above; IDX_ELEMENT_END is the exact field
     * count a context needs before its fields are rewritten.
     */
    private int IDX_ELEMENT_SW_IMAGES    			=14;
    private int IDX_ELEMENT_XTRA_VER     			=15;
    private int IDX_ELEMENT_CONN_TYPE    			=16;
    private int IDX_ELEMENT_QDMA_DATA_REQ    		=17;
    private int IDX_ELEMENT_END    		  		=18;
    
    /**
    * return new user agent name
    * @return	String
    */	
   public String makeUserAgent(String qdmaContext,String corrleator, int connectionType, String requestSource) {		   
   		Context context = ApplicationManager.getContext();
        
        try { 
            // A failed package lookup throws into the catch below, which returns qdmaContext
            // unchanged.
            String strQDMAVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.i(LOG_TAG,"makeUserAgent, strQDMAVer = " + strQDMAVer);
            
            String strQDMADevId = DMEFacade.mtreeGetNative(QDMA_DEVICE_ID_URI);
            Log.i(LOG_TAG,"makeUserAgent, strQDMADevId = " + strQDMADevId);
            
            String mUserAgentName = "";
            if(qdmaContext != null) {
                //replace aportion of qdmaContext
                String[] splitStr = qdmaContext.split("/", -1);
                // split with limit -1 keeps trailing empty fields, so "a/b/" counts as 3 elements
                // and field positions stay aligned with the IDX_ELEMENT constants.
                int elementsCount = splitStr.length;
                Log.i(LOG_TAG,"makeUserAgent, eleCnt = " + elementsCount);
                String replacedStr = qdmaContext;
                    
                //Recalculate AP / MP boot time
                if (elementsCount == IDX_ELEMENT_END ) {                

                    // The AP time is seconds since boot, and the MP time is shifted by the same
                    // elapsed amount. For example, a stored AP 100 and MP 90 with 400 s elapsed
                    // now give AP 400 and MP 390. A non-numeric stored time throws
                    // NumberFormatException, which the catch below handles.
                    long apBootTimeSec = SystemClock.elapsedRealtime() / 1000; //convert to second. 
                    
                    //Calculate MP boot up time
                    long mpBootTimeSec = Long.parseLong(splitStr[IDX_ELEMENT_MP_BOOT_TIME]) + (apBootTimeSec - Long.parseLong(splitStr[IDX_ELEMENT_AP_BOOT_TIME]));                

                    Log.i(LOG_TAG,"makeUserAgent, apBootSec = " + apBootTimeSec + " / mpBootSec:" + mpBootTimeSec);
                    splitStr[IDX_ELEMENT_AP_BOOT_TIME] = Long.toString(apBootTimeSec);
                    splitStr[IDX_ELEMENT_MP_BOOT_TIME] = Long.toString(mpBootTimeSec);
                    
                    //Reset other UA elements
                    splitStr[IDX_ELEMENT_CONN_TYPE] = Integer.toString(connectionType);
                    // A null requestSource keeps the request-source field already in the context.
                    if (requestSource != null) {
                    	splitStr[IDX_ELEMENT_QDMA_DATA_REQ] = requestSource;
                    }
                    
                    List<String> strList = new ArrayList<String>();
                    int index = 0;
                    for(String s : splitStr) {
                        index++;
                        strList.add(s);
                    }
                    //User agent element without QDMA app version, QDMA-Registraion Status, dmCorrelator
                    replacedStr = TextUtils.join("/", strList); 
                }
            
                mUserAgentName = replacedStr;
                
            	Log.i(LOG_TAG,"makeUserAgent, replacedStr = " + mUserAgentName);

                //Add Throttling status
                String strThrottlingStatus = "0";
            	// The status is "0" when the device-protected "pci" preference throttling_enable
            	// is true or absent, and "1" when it is false.
            	if (context.createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE)
						.getBoolean("throttling_enable", true)) {
            		strThrottlingStatus = "0";
            	} else {
            		strThrottlingStatus = "1";
            	}
            	Log.i(LOG_TAG,"makeUserAgent, strThrottlingStatus = " + strThrottlingStatus);

                mUserAgentName += "/" + strThrottlingStatus;            	
            	
	            //Add QDMA app version
	            mUserAgentName += "/" + strQDMAVer;

	            //Add DevID
	            mUserAgentName += "/" + strQDMADevId;

	            //add dmCorrelator
	            mUserAgentName += "/" + corrleator;
	            Log.i(LOG_TAG,"makeUserAgent, userAgent = " + mUserAgentName);
            }
            else  {
                // With no context, only the version, device ID and correlator make up the agent.
                mUserAgentName = strQDMAVer + "/" +strQDMADevId+"/"+corrleator;
            }
            return mUserAgentName;
        } catch (Exception e) {
           Log.i(LOG_TAG, e.getMessage());
        }
         
          // Reached only after an exception; the caller gets the context unmodified, which is null
          // when the context was null.
          return qdmaContext;
    }
   
}
