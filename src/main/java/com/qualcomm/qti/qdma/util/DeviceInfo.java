package com.qualcomm.qti.qdma.util;

import android.os.Build;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.lang.reflect.Method;

/** Retrieve device information. */
public class DeviceInfo {
	private static final String LOG_TAG="DeviceInfo";
	
  /**
   * Retrieve the device update firmware image version.
   *
   * @return Device update firmware image version.
   */
  public static String getFirmwareVersion() {
    String firmwareVersion = DMENativeInterface.getFwV();

    if (firmwareVersion != null) {
      // Only trailing newlines are removed, so "1.2\n\n" becomes "1.2" and inner newlines stay.
      firmwareVersion = firmwareVersion.replaceAll("[\n]+$", "");
      Log.v(LOG_TAG, "firmwareVersion from DME : " + firmwareVersion);
    }

    return firmwareVersion;
  }


  /**
   * Retrieve the device Android system image version.
   *
   * @return Android system image version.
   */
  public static String getAndroidSystemImage() {

    String androidSystemImage = android.os.Build.VERSION.RELEASE;

    if (androidSystemImage != null) {
      return androidSystemImage;
    } else {
      return null;
    }
  }


  /**
   * Retrieve the device Radio image version.
   *
   * @return Radio image version.
   */
  public static String getRadioImage() {

    String radioImage = null;
    try {
      // SystemProperties is not public API, so it is reached by reflection. get is static, so the
      // receiver passed to invoke is ignored.
      Class<?> cls = Class.forName("android.os.SystemProperties");
      Method meth = cls.getDeclaredMethod("get", String.class);
      radioImage = (String) meth.invoke(cls, new String("gsm.version.baseband"));

      // An empty property and any reflection failure both give null, so callers test for null
      // only.
      if (radioImage != null && radioImage.length() == 0) {
        radioImage = null;
      }
    } catch (Exception e) {
      radioImage = null;
    }
    return radioImage;
  }


  /**
   * Build the version info text from the firmware, system and radio image
   * versions that are available.
   *
   * @return formatted version info
   */
  public static String getFormattedVersionInfo() {

    // Appends one line for each version that is not null and skips the others.
    String firmwareVersion = getFirmwareVersion();
    String androidSystemImage = getAndroidSystemImage();
    String radioImage = getRadioImage();


    String versionInfo = (String) ApplicationManager.getContext().getText(R.string.STR_VERSION_INFO);

    if (firmwareVersion != null) {
      // The text built so far plus the next resource is run through String.format with one
      // argument, so each appended resource must hold exactly one placeholder for its own value.
      versionInfo = String.format(versionInfo
          + ApplicationManager.getContext().getText(R.string.STR_FIRMWARE_VERSION), firmwareVersion);
    }
    if (androidSystemImage != null) {
      versionInfo = String.format(versionInfo
          + ApplicationManager.getContext().getText(R.string.STR_SYSTEM_IMAGE), androidSystemImage);
    }
    if (radioImage != null) {
      versionInfo = String.format(versionInfo
          + ApplicationManager.getContext().getText(R.string.STR_RADIO_IMAGE), radioImage);
    }
    return versionInfo;
  }
}
