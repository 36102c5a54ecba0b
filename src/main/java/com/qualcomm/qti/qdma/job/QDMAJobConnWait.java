/*
 * Waits for network connectivity on behalf of one job client and starts that client's session once
 * a suitable network appears. setConnectWait stores the context, client ID and wanted connection
 * type in static fields, and start() registers a default-network callback that reads them. Because
 * all state is static, only one wait exists at a time, and setConnectWait must run before start()
 * or the callback has no context. When a match is found, the callback unregisters itself, cancels
 * the client's alarm and starts a delivery or on-demand session.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.NetworkStat;

public class QDMAJobConnWait {
    private static final String LOG_TAG = "QDMAJobConnWait";
    /**
     * The callback currently registered with ConnectivityManager; it is non-null only between
     * register() and unregister().
     */
    private static ConnectivityManager.NetworkCallback connChangeCallback = null;
    /**
     * Guards against registering a second callback when start() is called twice without a stop().
     */
    private static boolean isRegistered = false;
    private static String clientId;
    private static int expectedConnType;
    private static Context mContext;
    public static void setConnectWait(Context context, String clientID, int connectType) {
        Log.i(LOG_TAG, "setConnectWait clientID : " + clientID + ", connType: " + connectType);
        mContext = context;
        expectedConnType = connectType;
        clientId = clientID;
    }
    public static void start() {
        register();
    }

    public static void stop() {
        unregister();
    }

    /**
     * Builds the callback and registers it. The system calls onAvailable each time a default
     * network becomes available, so this runs more than once until stop() is called.
     */
    private static void connectivityReceiver() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        connChangeCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(LOG_TAG, "BroadcastReceiver expectedConnType : " + expectedConnType);
                QDMAJobManager qdmaJobManager = new QDMAJobManager();
                // Values below 2 ask for one specific connection type, which must equal what
                // NetworkStat reports as active. Values of 2 or more accept any available network.
                if (expectedConnType < 2) {
                    if (NetworkStat.getActiveNetwork(mContext) == expectedConnType) {
                        Log.i(LOG_TAG, "connected connected : " + expectedConnType);
                        // Unregister first so later network changes cannot start a second session.
                        // Then cancel the client's alarm so the scheduler receiver does not also
                        // fire for this wait.
                        stop();
                        QDMAJobScheduler.cancelScheduler(mContext, clientId);
                        // A request type above 0 is run as a delivery session; 0 or below runs as
                        // an on-demand session.
                        if (qdmaJobManager.getQDMAJobReqType(mContext, clientId) > 0) {
                            qdmaJobManager.runQdmaJobDeliverySessionStart(mContext, clientId);
                        } else {
                            qdmaJobManager.runQdmaJobOnDemandSessionStart(mContext, clientId);
                        }
                    } else {
                        Log.i(LOG_TAG, "expectedConnType is not available ");
                    }
                } else {
                    if (NetworkStat.isNetworkAvail(mContext)) {
                        stop();
                        QDMAJobScheduler.cancelScheduler(mContext, clientId);
                        if (qdmaJobManager.getQDMAJobReqType(mContext, clientId) > 0) {
                            qdmaJobManager.runQdmaJobDeliverySessionStart(mContext, clientId);
                        } else {
                            qdmaJobManager.runQdmaJobOnDemandSessionStart(mContext, clientId);
                        }
                    } else {
                        Log.i(LOG_TAG, "any networks are not available ");
                    }
                }
            }
        };
        cm.registerDefaultNetworkCallback(connChangeCallback);
    }

    private static void register() {
        if (isRegistered) {
            return;
        }
        // Marked registered only after registerDefaultNetworkCallback returns, so an exception
        // there leaves the flag false.
        connectivityReceiver();
        isRegistered = true;
    }

    private static void unregister() {
        if (!isRegistered) {
            return;
        }
        // The flag and the callback are cleared even when no ConnectivityManager is returned, so
        // the next start() registers a fresh callback.
        if (connChangeCallback != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(connChangeCallback);
            }
            connChangeCallback = null;
        }
        isRegistered = false;
    }
}
