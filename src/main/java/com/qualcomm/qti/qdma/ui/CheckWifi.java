/*
 * Decides how Wi-Fi and mobile data affect a device-management session and which prompts to raise.
 * OnBeginOfSession runs at session start: if Wi-Fi is on, it either shows a dialog on the calling
 * activity's UI thread (user-initiated FOTA) or launches BackgroundActivity with the session type
 * and data bundled, then returns true so the caller holds the session. Network callbacks post
 * progress pause or resume events to the native engine and open BackgroundActivity dialogs.
 * whichScreenToDisplay weighs the active package's size, the configured size limit and the package
 * Wi-Fi-only flag. OnEndOfSession turns Wi-Fi back on when a persisted flag asks for it.
 */
package com.qualcomm.qti.qdma.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.PersistentStore;

public class CheckWifi {
    private static final String LOG_TAG = "CheckWifi";
    public static boolean isWifiDisabledForFota = false;
    private static DlgWifiSwitch mDlgWifiSwitch = null;
    protected static Context mCtx = null;
    public static String WIFI_DLG_SESSION_TYPE = "com.qualcomm.qti.qdma.CheckWifi.sessionType";
    public static String WIFI_DLG_BYTE_DATA = "com.qualcomm.qti.qdma.CheckWifi.byteData";
    public static String WIFI_DLG_EXTRA_PARAMS = "com.qualcomm.qti.qdma.CheckWifi.extraParams";

    /**
     * Persistent-store key built from the hash of a fixed string, widened to long; OnEndOfSession
     * reads and removes it, and ResetRestoreWifiFlag writes false under it.
     */
    public static final long WIFI_DISABLED_FOR_FOTA_FLAG = "com.qualcomm.qti.qdma.CheckWifi".hashCode();

    private static ApplicationManager mAppMgr = null; // singleton
    /**
     * Returns true when a Wi-Fi prompt was raised and the caller should not start the session yet;
     * returns false when the session may proceed.
     */
    public static boolean OnBeginOfSession(Context ctx, short sessionType, byte[] byteData)
    {
    	// Kept in a static field because the lambda below reads mCtx rather than ctx.
    	mCtx = ctx;
        mAppMgr = (ApplicationManager)ctx.getApplicationContext();

    	if (sessionType == DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA)
    	{
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.isWifiEnabled()) {

                // Starts the native engine and reloads config on every call; a false result skips
                // the prompt even though Wi-Fi is on.
                boolean checkWifiFlag = isCheckWifiRequired(mCtx);
                Log.v(LOG_TAG, "checkWifiFlag=" + checkWifiFlag);
                if (!checkWifiFlag) {
                    Log.i(LOG_TAG, "network intelligence is turned on"
                            + " so disable wifi check.");
                    return false;
                }

                Log.i(LOG_TAG, "WIFI is enabled, show the turn off wifi dialog...");

                // The caller is MainScreen's worker thread; the dialog is built on the UI thread.
                ((android.app.Activity) mCtx).runOnUiThread(() -> {
                // mCtx must be an Activity that also implements DialogInterface.OnDismissListener,
                // or the casts here and on the next line throw ClassCastException.
                mDlgWifiSwitch = new DlgWifiSwitch(mCtx, sessionType, byteData);
                mDlgWifiSwitch.setOnDismissListener((DialogInterface.OnDismissListener) mCtx);
                mDlgWifiSwitch.show();
                });
                // Returns before the dialog exists, because runOnUiThread only queues the work
                // when called off the UI thread.
                return true;
            }
            else {
                Log.i(LOG_TAG, "WIFI is disabled, proceed to start the session...");
                return false;
            }
    	}
        else {
            WifiManager wm2 = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wm2 != null && wm2.isWifiEnabled()) {
                Log.i(LOG_TAG, "WIFI is enabled, start background activity and show the turn off wifi dialog2..");
                // The bundle carries the session type and raw data so BackgroundActivity can
                // continue the session after its dialog; FLAG_ACTIVITY_NEW_TASK lets the launch
                // work from a non-Activity context.
                Intent in = new Intent(mCtx, BackgroundActivity.class);
                Bundle b = new Bundle();
                b.putShort(WIFI_DLG_SESSION_TYPE, sessionType);
                b.putByteArray(WIFI_DLG_BYTE_DATA, byteData);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra(WIFI_DLG_EXTRA_PARAMS, b);
                // 105 selects which dialog BackgroundActivity shows; the other callbacks pass 111
                // and 106.
                in.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY", 105);
                mCtx.startActivity(in);
                return true;
            } else {
                Log.i(LOG_TAG, "Wifi is not enabled, proceed to start the session");
                return false;
            }
        }
    }

    public static void OnMobileDataNetworkConnected(Context ctx)
    {
        Log.i(LOG_TAG, "OnMobileDataNetorkConnected..");
        // 0: no display, 1: fee notice screen, 2: wifi only screen
        int screenID = whichScreenToDisplay(ctx);

        // Screen 1 pauses the progress bar in the engine before raising dialog 111, so the pause
        // is posted even if the activity fails to start.
        if (screenID == 1) {
            Log.i(LOG_TAG, "OnMobileDataNetorkConnected: post event IPTH_EVENT_PROGRESSBAR_PAUSE");
            DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE,
                                       DMENativeInterface.aCancelFumoCallback);
            Intent in = new Intent(ctx, BackgroundActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY",
               111);
            ctx.startActivity(in);
        }
        else if (screenID == 2) {
            Log.i(LOG_TAG, "not to display wifi only screen during downloading...");
        }
        else {
            // Reached for screen 0; with no manager or no session, state and action stay -1 and no
            // resume is posted.
            ApplicationManager appMgr = ApplicationManager.getInstance();
            ActiveSessionInfo activeSession = (appMgr != null) ? appMgr.getActiveSession() : null;

            int state = -1;
            int action = -1;
            if (activeSession != null) {
                state = activeSession.getState();
                action = activeSession.getAction();
            }

            // Resume is posted only when action is 2 and state is 4.
            if (action == 2 &&
                state != 2 &&
                state == 4) {
                Log.i(LOG_TAG, "Mobile data connected -> post event IPTH_EVENT_PROGRESSBAR_RESUME");
                DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME,
                                          DMENativeInterface.aCancelFumoCallback);
            }
        }
    }
    public static void OnWifiEnabled(Context ctx)
    {
         // Does not check whether Wi-Fi is actually on; it relies on being called from a
         // Wi-Fi-enabled event.
         boolean checkWifiFlag = isCheckWifiRequired(ctx);
         Log.v(LOG_TAG, "checkWifiFlag=" + checkWifiFlag);
         if (!checkWifiFlag) {
             return;
         }

         Log.i(LOG_TAG, "OnWifiEnabled: post event IPTH_EVENT_PROGRESSBAR_PAUSE");
         // Progress is paused first so the engine stops before the interrupt dialog appears.
         DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE,
                                       DMENativeInterface.aCancelFumoCallback);

         Log.i(LOG_TAG, "WIFI is enabled, show the wifi interrupt dialog...");
         Intent in = new Intent(ctx, BackgroundActivity.class);
         in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         in.putExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY",
                     106);
         ctx.startActivity(in);
    }

    /**
     * Changes Wi-Fi only when its state differs, and does not record anything for a later restore.
     */
    public static void disableWifi(Context ctx)
    {
        if( ctx == null ) {
            Log.e(LOG_TAG, "ctx is null in disableWifi...");
            return;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        Log.i(LOG_TAG, "disabling WiFi....");

        if (wm != null) {
        	if (wm.isWifiEnabled()) {
        		wm.setWifiEnabled(false);
        		Log.i(LOG_TAG, "wifi disabled...");
        	}
        } else {
            Log.e(LOG_TAG, "WifiManager=null, unable to disable wifi");
        }
    }

    public static void enableWifi(Context ctx)
    {
        if( ctx == null ) {
            Log.e(LOG_TAG, "ctx is null in enableWifi...");
            return;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        Log.i(LOG_TAG, "enabling WiFi....");

        if (wm != null) {
            if (!wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
                Log.i(LOG_TAG, "wifi enabled...");
            }
        } else {
            Log.e(LOG_TAG, "WifiManager=null, unable to enable wifi..");
        }
    }

    public static void OnEndOfSession(Context ctx)
    {
        // Defaults to no restore, so a missing flag, a non-Boolean value or any store exception
        // leaves Wi-Fi as it is.
        boolean isRestoreWifiRequired = false;

        try {
            Boolean bObj = (Boolean)PersistentStore.get(WIFI_DISABLED_FOR_FOTA_FLAG);
            if (bObj != null) {
                isRestoreWifiRequired = bObj.booleanValue();
                // The flag is removed once read, so a second OnEndOfSession call does not
                // re-enable Wi-Fi again.
                PersistentStore.remove(WIFI_DISABLED_FOR_FOTA_FLAG);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isRestoreWifiRequired) {
            enableWifi(ctx);
        }
    }

    public static boolean IsWifiDisabledForFota()
    {
        return isWifiDisabledForFota;
    }

    /**
     * Boolean.parseBoolean yields false for null or any value other than "true" in any case, so a
     * missing CheckWifiRequired entry disables the Wi-Fi check.
     */
    public static boolean isCheckWifiRequired(Context ctx) {
        /**
         * Load the config and update the preferences.
         */
        DMEFacade.startEngineNative();
        Config.getInstance().updateSettings(ctx, R.xml.initial_config);
        boolean isCheckWifiRequiredFlag = Boolean.parseBoolean(Config.getInstance()
                                                               .get("CheckWifiRequired"));
        return isCheckWifiRequiredFlag;
    }

    public static void ResetRestoreWifiFlag()
    {
        try {
            Log.v(LOG_TAG, "Reset restore wifi flag...");
            // Writes false instead of removing the key, so OnEndOfSession still finds a value,
            // reads false, skips the restore and then removes it.
            PersistentStore.add(WIFI_DISABLED_FOR_FOTA_FLAG, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns 0 for no display, 1 for the fee notice screen, 2 for the wifi only screen.
    public static int whichScreenToDisplay(Context ctx)
    {
	// Stays 0 when the engine returns no Wi-Fi-only flag, which counts as not Wi-Fi-only.
	int pkgWiFiOnlyFlag = 0;
	int pkgSizeLimit = 0;

	ApplicationManager appMgr = ApplicationManager.getInstance();
	if (appMgr == null) {
	    Log.i(LOG_TAG, "ApplicationManager is null, no need to display fee notice/wifi only screen...");
	    return 0;
	}

	ActiveSessionInfo activeSessionInfo = appMgr.getActiveSession();

	if (activeSessionInfo == null) {
	    Log.i(LOG_TAG, "No active session, no need to display fee notice/wifi only screen...");
	    return 0;
	}

	int pkgSize = activeSessionInfo.getPkgSize();
	// A negative size marks an unknown package size, which suppresses both screens.
	if( pkgSize < 0 ) {
	    Log.i(LOG_TAG, "Invalid pkg size, no need to display fee notice/wifi only screen...");
	    return 0;
	}

    String tmpStr = DMEFacade.mtreeGetNative("./InnoPath/Custom/Configuration/IMDMC/DLSettings/PkgSizeLimit");
	if( tmpStr == null ) {
	    Log.i(LOG_TAG, "Invalid URI for Package Size Limit node...");
        pkgSizeLimit = 0;
    } else {
        // Integer.parseInt throws NumberFormatException for a non-numeric node value, and it is
        // not caught here.
        pkgSizeLimit = Integer.parseInt(tmpStr);
	}

    Log.i(LOG_TAG, "Package size limit= " + pkgSizeLimit + ".. Pkg size=" + pkgSize);

    tmpStr = DMENativeInterface.getPkgWiFiOnlyFlag();
	if( tmpStr == null ) {
	    Log.i(LOG_TAG, "Invalid URI for package level WiFi only flag.");
	} else {
	    pkgWiFiOnlyFlag = Integer.parseInt(tmpStr);
	}
	Log.i(LOG_TAG, "Package level WiFi only flag = " + pkgWiFiOnlyFlag);

	// Any available Wi-Fi overrides size and flag checks and returns 0.
	if (NetworkStat.isWifiNetworkAvail(ctx)) {
	    Log.i(LOG_TAG, "whichScreenToDisplay returns NO_DISPLAY_SCREEN since wifi is available..");
	    return 0;
	}
	
	// A limit of 0, from a missing node or an explicit 0, forces the Wi-Fi-only screen for every
	// package. Example: limit 50000 and size 60000 return 2; size 40000 with flag 0 falls through
	// to the fee check.
	if( pkgSizeLimit == 0 ||
	    pkgSize > pkgSizeLimit ||
	    pkgWiFiOnlyFlag == 1)
	{
	    Log.i(LOG_TAG, "whichScreenToDisplay returns WIFI_ONLY_SCREEN");
	    return 2;
	}

	// The fee notice is shown once: setting the flag before returning 1 makes the next call return
	// 0. Without mobile data the result is also 0.
	if (appMgr.getFeeNoticeFlag() == false && NetworkStat.isMobileDataNetworkAvail(ctx) == true)
	{
	    Log.i(LOG_TAG, "fee notice flag == false; whichScreenToDisplay returns FEE_NOTICE_SCREEN");
	    appMgr.setFeeNoticeFlag(true);
	    return 1;
	}
	else
	{
	    Log.i(LOG_TAG, "fee notice falg == true; whichScreenToDisplay returns NO_DISPLAY_SCREEN due to fee notice screen already shown once");
        return 0;
	}
    }


    /**
     * Uses the same size lookup as whichScreenToDisplay but ignores Wi-Fi and the Wi-Fi-only flag.
     * With limit 0, a size of 0 returns false and any positive size returns true.
     */
    public static boolean doesPkgSizeExceedLimit(Context ctx)
    {
        int pkgSizeLimit = 0;

        ApplicationManager appMgr = ApplicationManager.getInstance();
        if (appMgr == null) {
            Log.i(LOG_TAG, "ApplicationManager is null, no need to display fee notice/wifi only screen...");
            return false;
        }

        ActiveSessionInfo activeSessionInfo = appMgr.getActiveSession();

        if (activeSessionInfo == null) {
            Log.i(LOG_TAG, "No active session...");
            return false;
        }

        int pkgSize = activeSessionInfo.getPkgSize();
        if( pkgSize < 0 ) {
            Log.i(LOG_TAG, "Invalid pkg size...");
            return false;
        }

        String tmpStr = DMEFacade.mtreeGetNative("./InnoPath/Custom/Configuration/IMDMC/DLSettings/PkgSizeLimit");
        if( tmpStr == null ) {
            Log.i(LOG_TAG, "Invalid URI for Package Size Limit node...");
        pkgSizeLimit = 0;
        } else {
            pkgSizeLimit = Integer.parseInt(tmpStr);
        }

        Log.i(LOG_TAG, "Package size limit= " + pkgSizeLimit + ". Pkg size=" + pkgSize);

        // Strictly greater: a size equal to the limit does not exceed it.
        if( pkgSize > pkgSizeLimit) {
            return true;
        }

        return false;
    }

    /**
     * Only an engine value of exactly 1 counts; null gives false, and a non-numeric value throws
     * from parseInt.
     */
    public static boolean isPkgSetForWiFiOnly(Context ctx)
    {
        int pkgWiFiOnlyFlag = 0;

	String tmpStr = DMENativeInterface.getPkgWiFiOnlyFlag();
	if( tmpStr == null ) {
	    Log.i(LOG_TAG, "Invalid URI for package level WiFi only flag.");
	} else {
	    pkgWiFiOnlyFlag = Integer.parseInt(tmpStr);
	}
	Log.i(LOG_TAG, "Package level WiFi only flag = " + pkgWiFiOnlyFlag);

	if (pkgWiFiOnlyFlag == 1) {
	    return true;
	}
	else {
	    return false;
	}
    }
}
