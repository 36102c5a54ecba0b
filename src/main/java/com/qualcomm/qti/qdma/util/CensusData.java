package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Collects device, build and telephony values for census reporting. Telephony getters return
 * UNKNOWN instead of null or an empty value when data is unavailable.
 */
public class CensusData
{
  public static final String UNKNOWN = "unknown";

  private static final String LOG_TAG = "CensusData";
  private TelephonyManager telephonyManager;

  public CensusData(Context context)
  {
    this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  public String getChipset()
  {
    // The chipset is reported as the board name.
    return android.os.Build.BOARD;

  }

  /**
   * Return the brand name of the device
   * 
   * @return brand name
   */
  public String getBrand()
  {
    return android.os.Build.BRAND;
  }

  /**
   * Return the device name
   * 
   * @return device name
   */
  public String getDevice()
  {
    return android.os.Build.DEVICE;
  }

  public String getHardware()
  {
    return android.os.Build.HARDWARE;
  }

  /**
   * Return the product name
   * 
   * @return product name of device
   */
  public String getProduct()
  {
    return android.os.Build.PRODUCT;
  }

  /**
   * Return the build ID
   * 
   * @return build ID
   */
  public String getBuildId()
  {
    return android.os.Build.ID;
  }

  /**
   * Return the platform version
   * 
   * @return platform version
   */
  public String getOsVersion()
  {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * Return the Type Approval Code of the device
   * 
   * @return Type Approval Code
   */
  public String getTAC()
  {
    String IMEI = telephonyManager.getImei();

    // The first 8 digits of an IMEI form the Type Approval Code. A missing or shorter IMEI gives
    // UNKNOWN.
    if (IMEI != null && IMEI.length() >= 8)
    {
      return IMEI.substring(0, 8);
    }
    else
    {
      return CensusData.UNKNOWN;
    }
  }

  /**
   * Return the image build version
   * 
   * @return always "unknown"
   */
  public String getImageBuildVersion()
  {
    return CensusData.UNKNOWN;
  }

  /**
   * Chipset serial number
   * 
   * @return always "unknown"
   */
  public String getChipsetSerial()
  {
    return CensusData.UNKNOWN;
  }

  /**
   * Get Serving Operator Name
   * 
   * @return the network operator name, or "unknown" if not available
   */
  public String getServingOperatorName()
  {
    String val = telephonyManager.getNetworkOperatorName();

    // An empty name counts as unavailable.
    return (val != null && val.length() >= 1) ? val : CensusData.UNKNOWN;
	  
  }

  /**
   * Get Serving Operator
   *
   * For GSM the network operator as "MCC|MNC", for CDMA the system ID,
   * otherwise "unknown".
   */
  public String getServingOperator() {
    String str = CensusData.UNKNOWN;
    
    int phoneType = telephonyManager.getPhoneType();
    switch (phoneType) {
      case TelephonyManager.PHONE_TYPE_GSM: {
        // The value is MCC followed directly by MNC, and the MCC is 3 digits. A separator goes
        // after the third character, so "310260" becomes "310|260". Values of 3 characters or
        // fewer are returned unchanged.
        String val = telephonyManager.getNetworkOperator();
		if(val != null && val.length() > 0) {
		  if (val.length() > 3) {
            StringBuilder sb = new StringBuilder(val);
            sb.insert(3, '|');
		    str = sb.toString();
		  }
		  else {
		  	str = val;
		  }
		}
        break;          	
      }
      case TelephonyManager.PHONE_TYPE_CDMA: {
    	// The first CDMA cell that has an identity supplies the system ID. A result of 0 or less,
    	// which is also the value when no cell matches, leaves UNKNOWN.
    	int nSid = 0;
    	  
        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        if (cellInfoList != null) {
          for (CellInfo info: cellInfoList) {
            if (info instanceof CellInfoCdma) {
              CellInfoCdma infoCdma = (CellInfoCdma) info;
              CellIdentityCdma identityCdma = infoCdma.getCellIdentity();
              if (identityCdma != null) {
                nSid = identityCdma.getSystemId();
                break;
              }
            }
          }
        }
        if (nSid > 0) {
          str = String.valueOf(nSid);
        }
        break;          	
      }
      default: {
        break;          	
      }
    }
    return str;
  }  
  
  /**
   * Returns one entry per SIM slot, from slot 0 up to the highest active slot, joined with ';'.
   * Slots without an active subscription stay empty, so only slot 1 active with "X" gives ";X".
   */
  public String getSimOperatorName() {
	  
	SubscriptionManager sm = (SubscriptionManager)(ApplicationManager.getContext().
	                         getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE));
	if(sm == null) {
	  return CensusData.UNKNOWN;
	}
	
	List<SubscriptionInfo> siList = sm.getActiveSubscriptionInfoList();
   
    if(siList == null) {
	  return CensusData.UNKNOWN;
    }
    
    int nSize = siList.size();
    if(nSize == 0) {
      return CensusData.UNKNOWN;
    }
    
    // Starts at 0, so the list always has at least one entry.
    int nLastSlotIdx = 0;
    for(int i = 0; i < nSize; i++) {
    	
      int nIdx = siList.get(i).getSimSlotIndex();
      if(nLastSlotIdx < nIdx) {
        nLastSlotIdx = nIdx;
      }
    }
    
    List<String> list = new ArrayList<String>();
    for(int i = 0; i <= nLastSlotIdx; i++) {
      list.add("");
    }
    
    for(int i = 0; i < nSize; i++) {

      SubscriptionInfo si = siList.get(i); 
      if(si == null) {
    	  continue;
      }
      
      String strCarrierName = (si.getCarrierName() == null) ? CensusData.UNKNOWN 
    		                  : si.getCarrierName().toString().replaceAll(";", "%3B") ;
      
      list.set(si.getSimSlotIndex(), strCarrierName);
    }

    return(TextUtils.join(";", list));
  } 

  private void getSystemService(String telephonySubscriptionService) {
  }
  
  /**
   * Get SIM Operator
   *
   * The format is "MCC|MNC" (the system ID for CDMA). Multiple SIMs are
   * separated by ';' and ordered by SIM slot index ascendingly.
   */
  public String getSimOperator() {
	  
	SubscriptionManager sm = (SubscriptionManager)(ApplicationManager.getContext().
	                         getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE));
	if(sm == null) {
	  return CensusData.UNKNOWN;
	}
	
	List<SubscriptionInfo> siList = sm.getActiveSubscriptionInfoList();
   
    if(siList == null) {
	  return CensusData.UNKNOWN;
    }
    
    int nSize = siList.size();
    if(nSize == 0) {
      return CensusData.UNKNOWN;
    }
    
    int nLastSlotIdx = 0;
    for(int i = 0; i < nSize; i++) {
    	
      int nIdx = siList.get(i).getSimSlotIndex();
      if(nLastSlotIdx < nIdx) {
        nLastSlotIdx = nIdx;
      }
    }
    
    List<String> list = new ArrayList<String>();
    for(int i = 0; i <= nLastSlotIdx; i++) {
      list.add("");
    }
    
    for(int i = 0; i < nSize; i++) {

      SubscriptionInfo si = siList.get(i); 
      if(si == null) {
    	  continue;
      }
      
      // The phone type comes from the single TelephonyManager, so every slot uses the same format.
      // Under CDMA every slot gets the same system ID.
      String strMCC_MNC = CensusData.UNKNOWN;
      int phoneType = telephonyManager.getPhoneType();
      switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_GSM: {
          // Both parts are written as plain integers with no zero padding. For example, MCC 310
          // and MNC 26 give "310|26".
          strMCC_MNC = String.format(Locale.getDefault(), "%d|%d", si.getMcc(), si.getMnc());
          break;          	
        }
        case TelephonyManager.PHONE_TYPE_CDMA: {
        	int nSid = 0;
       
            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            if (cellInfoList != null) {
              for (CellInfo info: cellInfoList) {
                if (info instanceof CellInfoCdma) {
                  CellInfoCdma infoCdma = (CellInfoCdma) info;
                  CellIdentityCdma identityCdma = infoCdma.getCellIdentity();
                  if (identityCdma != null) {
                    nSid = identityCdma.getSystemId();
                    break;
                  }
                }
              }
            }
            if (nSid > 0) {
              strMCC_MNC = String.valueOf(nSid);
            }
            break;          	
        }
        default: {
          break;          	
        }
      }
      list.set(si.getSimSlotIndex(), strMCC_MNC);
    }

    return(TextUtils.join(";", list));
  }
  /**
   * Get Display
   *
   * Return the build Display of Android Device
   *
   * @Return The Build Display
   */
  public String getDisplay()
  {
    return Build.DISPLAY;
  }

  /**
   * Get Host
   *
   * Return the build Host of Android Device
   *
   * @Return The Build Host
   */
  public String getHost()
  {
    return Build.HOST;
  }

  /**
   * Get Serial
   *
   * Return the build Serial No of Android Device
   *
   * @Return The Build Serial No
   */

  public String getSerial()
  {
    return Build.getSerial();
  }

  /**
   * Get Fingerprint
   *
   * Return the build Fingerprint of Android Device.
   *
   * @Return Build Fingerprint
   */
  public String getFingerprint()
  {
    return Build.FINGERPRINT;
  }

  /**
   * Get IMEI
   *
   * Return IMEI of Android Device
   *
   * @Return IMEI
   */
  public String getIMEI()
  {
    String IMEI = telephonyManager.getImei();

    if (IMEI == null)
    {
      return CensusData.UNKNOWN;
    }
    else
    {
      return IMEI;
    }
  }

  /**
   * Get Localtime
   *
   * @Return Locatime format: YYYY-MM-DD'T'HH:mm:ss(timezone)
   *         (YYYY-MM-DD'T'HH:mm:ss+hh:mm)
   */
  public String getLocalTime()
  {
    // ZZZZZ writes the offset with a colon, as in 2000-01-01T12:00:00+05:30, using the default
    // time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    Date date = new Date();

    return dateFormat.format(date);
  }

  /**
   * Get Active Network Interface
   *
   * @return Returns the active network interface type
   */
  public String getActiveNetworkInfo()
  {
    String type = NetworkStat.getActiveNetworkInfo();

    // A null network type becomes UNKNOWN.
    return (type != null) ? type : CensusData.UNKNOWN;
  }

  /**
   * Get Elapsed Realtime Clock
   *
   * @return Returns the elapsed time since boot in seconds. Includes time spent sleeping
   */
  public String getSystemElapsedRealtime()
  {
    // Integer division truncates, so 90500 ms becomes "90".
    return String.valueOf(SystemClock.elapsedRealtime() / 1000);
  }

  /**
   * If the device is roaming or not
   *
   * @return 1 for Roaming, 0 for not Roaming
   */
  public String isRoaming()
  {
    return NetworkStat.isRoaming() ? "1" : "0";
  }
}
