/*
 * Answers connectivity questions for the rest of the app from ConnectivityManager, WifiManager,
 * TelephonyManager and the global airplane-mode setting, using static methods with no shared
 * state. getActiveNetwork is the core: it classifies the active network as WiFi, mobile or none
 * (-1), and isNetworkAvail, isWifiNetworkAvail, checkCurrentBearer and getActiveNetworkInfo build
 * on it. The blocking variants first check the radio switches through isWiFiEnabled and
 * isMobileDataEnabled, so they return at once when nothing can connect. They then poll on the
 * calling thread with Thread.sleep until the network appears or the wait budget runs out, which
 * blocks the caller for up to about maxWaitSecs.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.lang.reflect.Method;

public final class NetworkStat {
    private static final String LOG_TAG = "NetworkStat";

    /**
     * Reports only whether the WiFi radio is switched on, not whether it is connected; a missing
     * WifiManager counts as off.
     */
    private static boolean isWiFiEnabled(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (wm.isWifiEnabled()) {
                Log.i(LOG_TAG, "WiFi Enabled.");
                return true;
            } else {
                Log.i(LOG_TAG, "WiFi Disabled.");
                return false;
            }
        } else {
            Log.i(LOG_TAG, "No WiFI.");
            return false;
        }
    }

    /**
     * Reads the mobile-data switch by calling getMobileDataEnabled through reflection on the
     * runtime ConnectivityManager class. getDeclaredMethod does not see inherited methods. Any
     * failure, whether a missing method, an access error or an invocation error, falls through to
     * false, so false can mean either disabled or unknown.
     */
    private static boolean isMobileDataEnabled(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        try {

            Class<?> cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            // setAccessible lets the call go through even when the method is not public.
            method.setAccessible(true);

            if ((Boolean) method.invoke(connectivityManager)) {
                Log.i(LOG_TAG, "MobileData Enabled.");
                return true;
            } else {
                Log.i(LOG_TAG, "MobileData Disabled.");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * -1 is the only "none" value from getActiveNetwork; ConnectivityManager.TYPE_MOBILE is 0 and
     * TYPE_WIFI is 1, so both pass the > -1 test.
     */
    public static boolean isNetworkAvail(Context ctx) {
        return getActiveNetwork(ctx) > -1;
    }

    /**
     * Classifies only the default (active) network and returns TYPE_WIFI, TYPE_MOBILE or -1. A
     * network must use the transport and also have NET_CAPABILITY_INTERNET; one with neither a
     * WiFi nor a cellular transport, such as Ethernet, yields -1.
     */
    public static int getActiveNetwork(Context ctx) {
        Log.i(LOG_TAG, "getActiveNetwork(ctx) invoked.");
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            Log.i(LOG_TAG, "connectivityManager == null");
            return -1;
        }

        Network n = connectivityManager.getActiveNetwork();
        if (n == null) {
            Log.i(LOG_TAG, "no available network");
            return -1;
        }

        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);
        if (nc == null) {
            Log.d(LOG_TAG, "no available network");
            return -1;
        }

        // WiFi is tested first, so a network that reports both WiFi and cellular transports is
        // classed as WiFi.
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.d(LOG_TAG, "WIFI is available");
            return ConnectivityManager.TYPE_WIFI;
        }
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.d(LOG_TAG, "mobile is available");
            return ConnectivityManager.TYPE_MOBILE;
        }

        return -1;

    }

    /**
     * Non-blocking form; gives the same result as isNetworkAvail, without the radio-switch
     * precheck of the three-argument overload.
     */
    public static boolean isDataNetworkAvail(Context ctx) {
        return isNetworkAvail(ctx);
    }

    public static boolean isDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) {
        Log.i(LOG_TAG, "isDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) invoked.");

        // Returns false at once when both radios are off, even if some other transport is up; this
        // precheck also applies to the non-blocking branch below.
        if (!isWiFiEnabled(ctx) && !isMobileDataEnabled(ctx)) {
            Log.i(LOG_TAG, "Both mobile and wifi network are disabled. No wait...");
            return false;
        }

        if (false == isBlockedCall) {
            Log.i(LOG_TAG, "false == isBlockedCall");
            return isNetworkAvail(ctx);
        }

        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        // Polls every 5 seconds and stops when WaitSecs reaches maxWaitSecs or the clock passes
        // startTime + 1000 * maxWaitSecs, whichever comes first. Example with maxWaitSecs = 12:
        // checks at WaitSecs 0, 5 and 10 fail, WaitSecs becomes 15, the loop ends and false is
        // returned after about 15 seconds of sleep. With maxWaitSecs <= 0 the loop never runs and
        // false is returned without a single check.
        while ((WaitSecs < maxWaitSecs) && (Time.getCurrentTime_TimeZoneAware() <= startTime + 1000 * maxWaitSecs))
        {
            if (!isNetworkAvail(ctx))
            {
                WaitSecs += 5;
                // An interrupt is only logged; the loop continues with WaitSecs already advanced.
                try {
                    Thread.sleep(5 * 1000L);
                } catch (Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            }
            else
            {
                Log.i(LOG_TAG, "Data network is available");
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }

    /**
     * True only when the active network, not merely any network, is WiFi with internet.
     */
    public static boolean isWifiNetworkAvail(Context ctx) {
        return getActiveNetwork(ctx) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Unlike getActiveNetwork, scans every network the system knows, so it returns true when a
     * cellular network with internet exists even while WiFi is the default.
     */
    public static boolean isMobileDataNetworkAvail(Context ctx) {
        Log.i(LOG_TAG, "isMobileDataNetworkAvail(Context ctx) invoked.");
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.i(LOG_TAG, "connectivityManager == null");
            return false;
        }

        Network [] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return false;
        }

        for (Network network : networks) {

            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same polling scheme as isDataNetworkAvail but is gated only on the mobile-data
     * switch; WiFi state is ignored.
     */
    public static boolean isMobileDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) {
        Log.i(LOG_TAG, "isMobileDataNetworkAvail(Context ctx, boolean isBlockedCall, long maxWaitSecs) invoked.");
        if (!isMobileDataEnabled(ctx)) {
            Log.i(LOG_TAG, "mobile network are disabled. No wait...");
            return false;
        }

        if (false == isBlockedCall) {
            Log.i(LOG_TAG, "false == isBlockedCall");
            return isMobileDataNetworkAvail(ctx);
        }

        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        // Same stop rules and 5-second step as in isDataNetworkAvail, with each check scanning all
        // networks for cellular internet.
        while ((WaitSecs < maxWaitSecs) && (Time.getCurrentTime_TimeZoneAware() <= startTime + 1000 * maxWaitSecs)) {
            if (!isMobileDataNetworkAvail(ctx)) {
                WaitSecs += 5;
                try {
                    Thread.sleep(5 * 1000L);
                } catch (Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            } else {
                Log.i(LOG_TAG, "WWAN network is available");
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }

    /**
     * Waits for WiFi to become the active internet network, using the context from
     * ActiveCareService.get(), and polls in 1-second steps. For example, maxWaitSecs = 3 allows
     * checks at 0, 1 and 2 seconds, with about 3 seconds of sleep in the worst case.
     */
    public static boolean isWifiConnectionReady(long maxWaitSecs) {
        Log.i(LOG_TAG, "isWifiConnectionReady(long maxWaitSecs) invoked.");
        Context ctx = ActiveCareService.get();
        if (!isWiFiEnabled(ctx)) {
            Log.i(LOG_TAG, "WiFi network is disabled. No wait");
            return false;
        }
        boolean ret_val = false;
        long WaitSecs = 0;
        long startTime = Time.getCurrentTime_TimeZoneAware();
        while ((WaitSecs < maxWaitSecs) && (Time.getCurrentTime_TimeZoneAware() <= startTime + 1000 * maxWaitSecs)) {

            if (getActiveNetwork(ctx) != ConnectivityManager.TYPE_WIFI) {
                Log.i(LOG_TAG, "wifi connection is NOT ready as of now.");

                // Wait for 1 second if wifi link is not present
                WaitSecs++;
                try {
                    Thread.sleep(1 * 1000L);
                } catch (Exception ex) {
                    android.util.Log.e(LOG_TAG, ex.toString(), ex);
                }
            } else {
                ret_val = true;
                break;
            }
        }

        return ret_val;
    }

    /**
     * Uses the application context from ApplicationManager; a missing TelephonyManager counts as
     * not roaming.
     */
    public static boolean isRoaming() {
        TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.isNetworkRoaming();
        }
        return false;
    }

    /**
     * True only when telephony reports roaming and the active network lacks
     * NET_CAPABILITY_INTERNET. Without a ConnectivityManager, an active network or its
     * capabilities it returns false, so having no network at all is not reported as roaming data
     * being unavailable.
     */
    public static boolean isRoamingDataUnAvailable() {
        boolean ret = false;
        ConnectivityManager cm =
                (ConnectivityManager) ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            Log.i(LOG_TAG, "isRoamingDataAvailable, cm is null");
            return false;
        }

        Network n = cm.getActiveNetwork();
        if (n == null) {
            return false;
        }

        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
        if (nc == null) {
            return false;
        }

        if (isRoaming() && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            Log.i(LOG_TAG, "isRoamingDataAvailable, isRoaming = " + !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                    + " and isAvailable = " + nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
            ret = true;
        }
        return ret;
    }

    /**
     * Maps the active network to WIFI, CELLULAR or UNKNOWN. getActiveNetwork is queried again for
     * the second test, so the two tests can see different states if the network changes in
     * between.
     */
    public static String checkCurrentBearer() { //Default value should be UNKNOWN
        String ret_str = "UNKNOWN";

        Context ctx = ActiveCareService.get();
        Log.i(LOG_TAG, "checkCurrentBearer() invoked.");
        if (getActiveNetwork(ctx) == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (getActiveNetwork(ctx) == ConnectivityManager.TYPE_MOBILE) {
            return "CELLULAR";
        }

        return ret_str;
    }

    /**
     * A missing airplane-mode setting defaults to 0, which reads as off.
     */
    static boolean isAirplaneMode(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    //Returns networkType:dataNetworkType:isMetered
    public static String getActiveNetworkInfo() {
        // Returns null when no ConnectivityManager exists; otherwise a string such as "1:0:0" for
        // unmetered WiFi. The middle field stays 0 unless the network is classed as mobile.
        String info = null;
        Context ctx = ApplicationManager.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            int nNetworkType = getActiveNetwork(ctx);
            int nSubType = 0;

            if (nNetworkType == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // For mobile networks the middle field is the TelephonyManager data network
                    // type constant.
                    nSubType = tm.getDataNetworkType();
                }
            }

            // The metered flag comes from the system's default network, queried separately from
            // the getActiveNetwork call above.
            boolean bMetered = connectivityManager.isActiveNetworkMetered();
            info = nNetworkType + ":" + nSubType + ":" + (bMetered ? "1" : "0");
        }

        return info;
    }
}
