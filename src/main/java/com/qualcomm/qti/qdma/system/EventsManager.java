/*
 * Converts Android system events into Message objects and posts them to a handler. The events are
 * airplane mode, call state, cell location (used for roaming), Wi-Fi state and default-network
 * changes. Each message carries a group code in what and a state code from the same hundred in
 * arg1. registerEvent and unregisterEvent take a group code and attach or detach the matching
 * static listener. Because of this, there is one registration of each kind per process. Call and
 * roaming listeners post straight to ActiveCareService. The other listeners go through
 * sendEventsMsgToHandler, which sends to QDMATransferService's handler instead while a download is
 * flagged as begun.
 */
package com.qualcomm.qti.qdma.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.transfer.QDMATransferService;
import com.qualcomm.qti.qdma.util.NetworkStat;

/**
 *  This class handles all the events (call listener, Roaming listener etc) coming from Android OS
 *  and sends this event to Active Care Service.
 */
public class EventsManager {

    protected static final String LOG_TAG = "EventsManager";

    /**
     * Group codes (100, 200, 300, 400, 500) go in msg.what and select listeners in registerEvent.
     * The codes in the same hundred (101, 102, 201, and so on) go in msg.arg1.
     */
    public static final int IPTH_EVENT_CALL_STATE_CHANGE = 100;
    public static final int IPTH_EVENT_CALL_OFF_HOOK = 101;
    public static final int IPTH_EVENT_CALL_ON_HOOK = 102;

    public static final int IPTH_EVENT_AIRPLANE_MODE_CHANGE = 200;
    public static final int IPTH_EVENT_AIRPLANE_ON = 201;
    public static final int IPTH_EVENT_AIRPLANE_OFF = 202;

    public static final int IPTH_EVENT_WIFI_STATE_CHANGE = 300;
    public static final int IPTH_EVENT_WIFI_ON = 301;
    public static final int IPTH_EVENT_WIFI_OFF = 302;

    protected static final int IPTH_EVENT_ROAMING = 0;
    public static final int IPTH_EVENT_ROAMING_STATE = 400;
    public static final int IPTH_EVENT_IN_ROAMING = 401;
    public static final int IPTH_EVENT_IN_HOME = 402;

    public static final int IPTH_EVENT_CONNECTIVITY_STATE_CHANGE = 500;
    public static final int IPTH_EVENT_CONNECTIVITY_MOBILE_DATA_CONNECTED = 503;

    /**
     * Set on ringing or off-hook and cleared on idle, so an ON_HOOK event follows only a call that
     * was actually seen.
     */
    private static volatile boolean isThereAnActivePhoneCall = false;
    /**
     * Records that an IN_ROAMING event was sent, so IN_HOME is sent once on return home rather
     * than on every home-network cell change.
     */
    private static boolean isRoamingExecuted = false;

    /**
     * Kept so a later register or unregister can remove the callback that is currently active.
     */
    private static ConnectivityManager.NetworkCallback connChangeCallback = null;
    /**
     * Remembers the last Wi-Fi network reported as available. onLost can then still recognise it
     * when getNetworkCapabilities returns null for the lost network.
     */
    private static Network lastWifiNetwork = null;

    /** Event Listener for Airplane Mode Changes */
    private static BroadcastReceiver airplaneModeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w("airplaneModeListener", "Received ACTION_AIRPLANE_MODE_CHANGED");
            // A missing "state" extra defaults to false and is reported as airplane mode OFF.
            boolean state = intent.getBooleanExtra("state", false);
            Message msg = new Message();
            if (state) {
                Log.i(LOG_TAG, "Airplane mode is turned ON");
                msg.what = IPTH_EVENT_AIRPLANE_MODE_CHANGE;
                msg.arg1 = IPTH_EVENT_AIRPLANE_ON;
            } else {
                Log.i(LOG_TAG, "Airplane mode is turned OFF");
                msg.what = IPTH_EVENT_AIRPLANE_MODE_CHANGE;
                msg.arg1 = IPTH_EVENT_AIRPLANE_OFF;
            }
            sendEventsMsgToHandler(msg);
        }
    };

    /** Event Listener for Phone Call Changes */
    private static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing is reported with the same OFF_HOOK code as an answered call, so the receiver
            // cannot tell the two apart.
            if(TelephonyManager.CALL_STATE_RINGING == state) {
                Log.v(LOG_TAG, "CALL_STATE_RINGING received");
                isThereAnActivePhoneCall = true;
                Message msg = new Message();
                msg.what = IPTH_EVENT_CALL_STATE_CHANGE;
                msg.arg1 = IPTH_EVENT_CALL_OFF_HOOK;
                ActiveCareService.getServiceHandler().sendMessage(msg);
            } else if (TelephonyManager.CALL_STATE_IDLE == state) {
                Log.v(LOG_TAG, "CALL_STATE_IDLE received");
                // An idle report with no call seen before it sends no event.
                if (isThereAnActivePhoneCall) {
                    Log.v(LOG_TAG, " IPTH_EVENT_CALL_ON_HOOK");
                    isThereAnActivePhoneCall = false;
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_CALL_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_CALL_ON_HOOK;
                    ActiveCareService.getServiceHandler().sendMessage(msg);
                }
            } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Log.v(LOG_TAG, "CALL_STATE_OFFHOOK received");
                isThereAnActivePhoneCall = true;
                Message msg = new Message();
                msg.what = IPTH_EVENT_CALL_STATE_CHANGE;
                msg.arg1 = IPTH_EVENT_CALL_OFF_HOOK;
                ActiveCareService.getServiceHandler().sendMessage(msg);
            } else {
                // Any other state clears the active-call flag without posting, so a following IDLE
                // will not produce ON_HOOK.
                isThereAnActivePhoneCall = false;
                Log.v(LOG_TAG,"Unknown phone call state received" + state);
            }
        }
    };

    /** Event Listener for Cell Location Change */
    private static PhoneStateListener cellLocationListener = new PhoneStateListener() {
        public void onCellLocationChanged(CellLocation location) {
            // While roaming, IN_ROAMING is sent on every cell location change, with no
            // deduplication. IN_HOME is sent only on the first change after roaming.
            if (NetworkStat.isRoaming()) {
                Log.v(LOG_TAG, "Currently Device using Roaming network");
                Message msg = new Message();
                msg.what = IPTH_EVENT_ROAMING_STATE;
                msg.arg1 = IPTH_EVENT_IN_ROAMING;
                ActiveCareService.getServiceHandler().sendMessage(msg);
                isRoamingExecuted = true;
            } else {
                if(isRoamingExecuted == true) {
                    isRoamingExecuted = false;
                    Log.v(LOG_TAG, "Currently Device using Home network ");
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_ROAMING_STATE;
                    msg.arg1 = IPTH_EVENT_IN_HOME;
                    ActiveCareService.getServiceHandler().sendMessage(msg);
                }
            }
        }
    };

    /** Event Listener for WIFI State Change*/
    private static BroadcastReceiver wifiStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG,"Received WIFI_STATE_CHANGE_ACTION");

            String action = intent.getAction();
            if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Registering for this sticky broadcast immediately delivers the current Wi-Fi
                // state. Skipping it prevents registration alone from posting an event.
                if (isInitialStickyBroadcast()) {
                    Log.d(LOG_TAG,"Sticky wifi state broadcast, ignore");
                    return;
                }
                // Only the transitional ENABLING and DISABLING states post events; ENABLED and
                // DISABLED are ignored.
                if(wifiState == WifiManager.WIFI_STATE_ENABLING) {
                    Log.i(LOG_TAG,"Received WIFI_STATE_CHANGED_ACTION : WIFI_STATE_ON");
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_WIFI_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_WIFI_ON;
                    sendEventsMsgToHandler(msg);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
                    Log.i(LOG_TAG,"Received WIFI_STATE_CHANGED_ACTION : WIFI_STATE_OFF");
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_WIFI_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_WIFI_OFF;
                    sendEventsMsgToHandler(msg);
                } else if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                    Log.i(LOG_TAG,"Received WIFI_STATE_CHANGED_ACTION : WIFI_STATE_UNKNOWN");
                }
            }
        }
    };

    /**
     * Register Event
     * @param Event event id to listen for
     */
    public static void registerEvent(final int Event ) {
        // Codes other than the five group codes, such as 401 or 0, are silently ignored.
        if (Event == IPTH_EVENT_CALL_STATE_CHANGE) {
            startCallStateListener();
        } else if (Event == IPTH_EVENT_AIRPLANE_MODE_CHANGE) {
            startAirplaneModeListener();
        } else if (Event == IPTH_EVENT_WIFI_STATE_CHANGE) {
            startWifiStateChangeListener();
        } else if (Event == IPTH_EVENT_ROAMING_STATE) {
            startRoamingStateListener();
        } else if (Event == IPTH_EVENT_CONNECTIVITY_STATE_CHANGE) {
            startConnectivityStateChangeListener();
        }
    }

    /** Start WIFI State Change Listener */
    private static void startWifiStateChangeListener() {
        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ApplicationManager.getContext().registerReceiver(wifiStateListener, myFilter);
    }

    /** Start Airplane Mode Change Listener */
    private static void  startAirplaneModeListener() {
        ApplicationManager.getContext().registerReceiver(airplaneModeListener,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    /** Start Call State Listener */
    private static void startCallStateListener() {
        TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** Start Roaming State Listener */
    private static void startRoamingStateListener() {
        TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Cell location changes are the trigger for re-checking NetworkStat.isRoaming.
        tm.listen(cellLocationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    /** Start Connectivity State Change Listener */
    private static void startConnectivityStateChangeListener() {
        ConnectivityManager cm = (ConnectivityManager) ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.i(LOG_TAG, "ConnectivityManager instance is null");
            return;
        }

        // Removing the previous callback first means repeated registerEvent(500) calls leave
        // exactly one callback registered.
        if (connChangeCallback != null) {
            cm.unregisterNetworkCallback(connChangeCallback);
            connChangeCallback = null;
        }

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (network == null)    return;
                ConnectivityManager cm = (ConnectivityManager)ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    Log.i(LOG_TAG, "no available network");
                    return;
                }

                final NetworkCapabilities ncs = cm.getNetworkCapabilities(network);
                if (ncs == null) {
                    Log.i(LOG_TAG, "no available network");
                    return;
                }

                // Wi-Fi is tested before cellular, so a network reporting both transports is
                // treated as Wi-Fi. Networks without the INTERNET capability, or with other
                // transports, post nothing.
                if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Log.v(LOG_TAG, "Wifi network connected... notify activecare service");
                    lastWifiNetwork = network;
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_WIFI_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_WIFI_ON;
                    sendEventsMsgToHandler(msg);
                } else if (ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Log.v(LOG_TAG, "Mobile data network connected...");
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_CONNECTIVITY_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_CONNECTIVITY_MOBILE_DATA_CONNECTED;
                    sendEventsMsgToHandler(msg);
                }
            }

            @Override
            public void onLost(Network network) {
                if (network == null)    return;

                ConnectivityManager cm = (ConnectivityManager)ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return;

                final NetworkCapabilities ncs = cm.getNetworkCapabilities(network);
                // Checked before the capabilities so a lost Wi-Fi network is still recognised when
                // its capabilities are already gone.
                final boolean wasWifi = network.equals(lastWifiNetwork);
                // Without capabilities and without matching the remembered Wi-Fi network, there is
                // nothing to classify; losing a cellular network never posts an event.
                if (ncs == null && !wasWifi) {
                    Log.i(LOG_TAG, "no available network");
                    return;
                }

                // When ncs is null, wasWifi is true here, and the short-circuit keeps hasTransport
                // from being called on null.
                if (wasWifi || ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    lastWifiNetwork = null;
                    Log.v(LOG_TAG, "Wifi network disconnected... notify activecare service");
                    Message msg = new Message();
                    msg.what = IPTH_EVENT_WIFI_STATE_CHANGE;
                    msg.arg1 = IPTH_EVENT_WIFI_OFF;
                    sendEventsMsgToHandler(msg);
                }
            }
        };

        // Only the system default network is tracked, so these callbacks fire as the default
        // changes, for example from Wi-Fi to cellular. The field is assigned in the same statement
        // so unregisterEvent and later registrations can find the callback.
        cm.registerDefaultNetworkCallback(connChangeCallback = callback);
    }

    /**
     * UnRegister Event
     * @param Event event id to stop listening for
     */
    public static void unregisterEvent(final int Event ) {
        // Both telephony events share one branch; LISTEN_NONE stops whichever listener the code
        // selects, 400 for cell location and 100 for call state.
        if (Event == IPTH_EVENT_CALL_STATE_CHANGE || Event == IPTH_EVENT_ROAMING_STATE) {
            TelephonyManager tm = (TelephonyManager) ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(Event == IPTH_EVENT_ROAMING_STATE ? cellLocationListener : phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else if (Event == IPTH_EVENT_AIRPLANE_MODE_CHANGE) {
            try {
                // unregisterReceiver throws when the receiver is not registered, and the empty
                // catch makes a repeated or premature unregister have no effect.
                ApplicationManager.getContext().unregisterReceiver(airplaneModeListener);
            }
            catch (Exception e) {
            }
        } else if (Event == IPTH_EVENT_WIFI_STATE_CHANGE) {
            try {
                ApplicationManager.getContext().unregisterReceiver(wifiStateListener);
            }
            catch (Exception e) {
            }
        } else if (Event == IPTH_EVENT_CONNECTIVITY_STATE_CHANGE) {
            try {
                if (connChangeCallback != null) {
                    ConnectivityManager cm = (ConnectivityManager) ApplicationManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        cm.unregisterNetworkCallback(connChangeCallback);
                    }
                    // Clearing the field stops a later unregister or register from removing the
                    // same callback again.
                    connChangeCallback = null;
                }

            }
            catch (Exception e) {
            }
        }
    }

    /** send msg to ActiveCareService or QDMA service */
    private static void sendEventsMsgToHandler(Message msg) {
        // The "dl_begin" flag is re-read from device-protected storage on every event, so routing
        // follows its current value.
        Context dbctx = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        SharedPreferences sp = dbctx.getSharedPreferences("prefs_dl", Context.MODE_PRIVATE);
        boolean bFlag = sp.getBoolean("dl_begin", false);
        // For example, dl_begin true with a live transfer handler sends the message to
        // QDMATransferService. dl_begin false, or a null transfer handler, sends it to
        // ActiveCareService.
        if (!bFlag || QDMATransferService.getQDMATransferServiceHandler() == null) {
            Log.v(LOG_TAG,"sendEventsMsgToHandler to ActiveCareService handler");
            ActiveCareService.getServiceHandler().sendMessage(msg);
        }
        else {
            Log.v(LOG_TAG,"sendEventsMsgToHandler to QDMA handler");
            QDMATransferService.getQDMATransferServiceHandler().sendMessage(msg);
        }
    }

}
