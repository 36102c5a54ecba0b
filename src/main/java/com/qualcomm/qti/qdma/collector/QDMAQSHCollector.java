/*
 * Forwards telephony changes to a native peer over an Android local socket. init registers a
 * SIM-state broadcast receiver, a subscription listener and a phone-state listener, and finish
 * unregisters them, so finish needs init to have run first. When the SIM becomes ready the
 * receiver sends an MCC/MNC indication, and on every service-state change the phone listener sends
 * a roaming indication. Each send connects, writes one big-endian packet and disconnects, with
 * mSocket, mInput and mOutput holding the connection between those steps.
 */
package com.qualcomm.qti.qdma.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QDMAQSHCollector {

    private static final String LOG_TAG = "QDMAQSHCollector";

    private static final String QDMASocketPath = "/dev/socket/qdma/";
    /**
     * Resolved in the reserved namespace by localSocketConnect.
     */
    private static final String QSHSocketName = "qdma/qdma-campmgr-s";

    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    /**
     * Created eagerly when the class loads; init must be called on it before any callback can use
     * mSubscriptionManager.
     */
    private static QDMAQSHCollector mInstance = new QDMAQSHCollector();

    public static QDMAQSHCollector getsInstance() {
        return mInstance;
    }

    private LocalSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;

    private Context mContext;

    /**
     * The single status byte that localSocketReadStatus treats as success; any other value,
     * including -1 at end of stream, counts as failure.
     */
    private static int NO_ERROR = 1;

    /* indication message types */
    private static int ROAMING_STATUS_CHANGE_IND = 1;
    private static int DEFAULT_SUB_CHANGE_IND =  2;
    private static int MCC_MNC_CHANGE_IND = 3;

    /* indication message sizes in bytes */
    private static int SIZE_OF_ROAMING_STATUS_CHANGE_IND    = 9;
    /**
     * Sizes follow the packet layout: a roaming packet is 4 (indication number) + 4 (payload
     * length) + 1 (roaming flag) = 9, and a subscription packet is 4 + 4 + 4 (subscription id) + 2
     * (MCC) + 2 (MNC) = 16.
     */
    private static int SIZE_OF_DEFAULT_SUB_CHANGE_IND       = 16;
    private static int SIZE_OF_MCC_MNC_CHANGE_IND           = 16;


    public void init(Context context)
    {
        mContext = context;

        // Kept in a field because finish and the SIM receiver both use it.
        mSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SIM_STATE_CHANGED);
        // The receiver stays registered until finish; calling finish without a matching init makes
        // unregisterReceiver throw IllegalArgumentException.
        context.registerReceiver(mReceiver, filter);

        mSubscriptionManager.addOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The two flags are combined bitwise; only the service-state callback talks to the socket,
        // and the cell-location callback just logs.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    public void finish(Context context)
    {
        context.unregisterReceiver(mReceiver);

        mSubscriptionManager.removeOnSubscriptionsChangedListener(mOnSubscriptionsChangedListener);

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // LISTEN_NONE stops all callbacks for this listener.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private final SubscriptionManager.OnSubscriptionsChangedListener mOnSubscriptionsChangedListener
            = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            Log.i(LOG_TAG, "onSubscriptionsChanged");
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(LOG_TAG, "onReceive invoked.");

            if (action.equals(ACTION_SIM_STATE_CHANGED)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = tm.getSimState();

                Log.i(LOG_TAG, "SIM_STATE_CHANGED, state = " + state);

                // Read before the state check, but used only when the SIM is ready.
                int subId = SubscriptionManager.getDefaultSubscriptionId();
                // Both stay 0 when no active subscription is found or a lookup throws, and the
                // zeros are still sent.
                int mcc = 0, mnc = 0;

                if (state == TelephonyManager.SIM_STATE_READY) {
                    try {

                        Log.i(LOG_TAG, "default subId = " + subId);
                        // Any exception here, such as a missing phone-state permission, is logged
                        // and leaves mcc and mnc at 0.
                        SubscriptionInfo subInfo = mSubscriptionManager.getActiveSubscriptionInfo(subId);
                        if (subInfo != null) {
                            mcc = subInfo.getMcc();
                            mnc = subInfo.getMnc();
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e(LOG_TAG, "getDefaultSubscriptionId: system exception for : " + e.toString());
                    }

                    Log.i(LOG_TAG, "mcc = " + mcc + " / mnc = " + mnc);

                    // Sends indication number 3 with subscription id 1, and the roaming byte goes
                    // unused; for MCC 310 and MNC 260 the bytes are 00000003 00000008 00000001
                    // 0136 0104. The write result is ignored, and the socket is closed whatever
                    // happens.
                    if (localSocketConnect()) {
                        // TODO: check if they will be valid data.
                        localSocketWriteData(MCC_MNC_CHANGE_IND, 3, (byte)0, 1, mcc, mnc);
                        localSocketDisconnect();
                    } else {
                        Log.i(LOG_TAG, "localSocketConnect failed");
                    }
                }
            }
        }
    };

    private SubscriptionManager mSubscriptionManager;


    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

            Log.v(LOG_TAG, "phoneListener onCellLocationChanged");
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            Log.v(LOG_TAG, "phoneListener onServiceStateChanged : " + serviceState.toString());
            Log.v(LOG_TAG, "isRoaming : " + serviceState.getRoaming());
            // A new connection is made on each callback; the 9-byte packet is 00000001 00000001
            // followed by 01 when roaming or 00 otherwise.
            if (localSocketConnect())
            {
                if (serviceState.getRoaming())
                {
                    // is Roaming
                    localSocketWriteData(ROAMING_STATUS_CHANGE_IND, 1, (byte)1, 0, 0, 0);
                }
                else
                {
                    // is not Roaming
                    localSocketWriteData(ROAMING_STATUS_CHANGE_IND, 1, (byte)0, 0, 0, 0);
                }
                localSocketDisconnect();
            }
            else
            {
                Log.i(LOG_TAG, "localSocketConnect failed");
            }
        }
    };

    private boolean localSocketConnect()
    {
        // Reuses a live connection, but because every caller disconnects after writing, the field
        // is normally null here.
        if (mSocket != null && mSocket.isConnected()) {
            Log.i(LOG_TAG, "localSocketConnect - already connected");
            return true;
        }

        try
        {
            // A fresh socket is made on each attempt; on IOException the half-open socket is
            // closed and all three fields are cleared before returning false.
            mSocket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(QSHSocketName, LocalSocketAddress.Namespace.RESERVED);

            mSocket.connect(address);

            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();

        }
        catch(IOException ioe)
        {
            localSocketDisconnect();
            Log.e(LOG_TAG, "localSocketConnect IOExcption handling : " + ioe.toString());
            return false;
        }

        // The method returns true in both branches; this check only changes what is logged.
        if (mSocket.isConnected()) {
            Log.i(LOG_TAG, "localSocketConnect - connected");
        } else {
            Log.i(LOG_TAG, "localSocketConnect - not connected");
        }

        return true;
    }

    private void localSocketDisconnect()
    {
        try
        {
            // The socket is closed before its streams; the fields are cleared even when a close
            // throws, so the next connect starts fresh.
            if (mSocket != null ) mSocket.close();
            if (mInput != null  ) mInput.close();
            if (mOutput != null ) mOutput.close();
        }
        catch(IOException ioe)
        {
            Log.e(LOG_TAG, "localSocketDisconnect IOExcption handling : " + ioe.toString());
        }
        Log.i(LOG_TAG, "localSocketDisconnect - done");

        mSocket = null;
        mInput = null;
        mOutput = null;
    }

    /**
     * Blocks until one byte arrives; on IOException it also drops the connection.
     */
    private boolean localSocketReadStatus()
    {
        int status = 0;
        try {
            status = mInput.read();
            if (status != NO_ERROR)
            {
                Log.i(LOG_TAG, "localSocketReadStatus - read error status : " + status);
                return false;
            }
            Log.i(LOG_TAG, "localSocketReadStatus - succeed status : " + status);
            return true;
        }
        catch (IOException ioe)
        {
            localSocketDisconnect();
            Log.e(LOG_TAG, "localSocketReadStatus IOExcption handling : " + ioe.toString());
        }

        return false;
    }

    /**
     * Builds the packet for msgType, then writes it in one call; indicationNum fills the first int
     * on its own, separate from msgType. Returns false for an unknown type without writing
     * anything.
     */
    private boolean
    localSocketWriteData(int msgType,
                         int indicationNum,
                         byte roaming,
                         int subscriptionId,
                         int MCC,
                         int MNC)
    {
        ByteBuffer buf;
        if (msgType == ROAMING_STATUS_CHANGE_IND)
        {
            buf = ByteBuffer.allocate(SIZE_OF_ROAMING_STATUS_CHANGE_IND);
            ((Buffer) buf).clear();
            // Big-endian is also ByteBuffer's default; the peer reads every int and short most
            // significant byte first.
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putInt(indicationNum);
            // Payload length: one byte for the roaming flag.
            buf.putInt(1);
            buf.put(roaming);
        }
        else if (msgType == DEFAULT_SUB_CHANGE_IND)
        {
            buf = ByteBuffer.allocate(SIZE_OF_DEFAULT_SUB_CHANGE_IND);
            ((Buffer) buf).clear();
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putInt(indicationNum);
            // Payload length 8 = 4-byte subscription id + 2-byte MCC + 2-byte MNC.
            buf.putInt(8);
            buf.putInt(subscriptionId);
            // The cast keeps the low 16 bits, so three-digit codes such as 310 fit unchanged.
            buf.putShort((short)MCC);
            buf.putShort((short)MNC);
        }
        else if (msgType == MCC_MNC_CHANGE_IND)
        {
            buf = ByteBuffer.allocate(SIZE_OF_MCC_MNC_CHANGE_IND);
            ((Buffer) buf).clear();
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.putInt(indicationNum);
            // Same 8-byte payload length as the default-subscription packet, so both share one
            // layout.
            buf.putInt(8);
            buf.putInt(subscriptionId);
            buf.putShort((short)MCC);
            buf.putShort((short)MNC);
        }
        else
        {
            Log.i(LOG_TAG, "localSocketWriteData - invalid msgType");
            return false;
        }

        try {
            // allocate sizes the backing array exactly, so the whole array is the whole packet; no
            // status reply is read afterwards.
            mOutput.write(buf.array(),0, buf.array().length);
            return true;
        }
        catch (IOException ioe)
        {
            localSocketDisconnect();
            Log.e(LOG_TAG, "localSocketWriteData IOExcption handling : " + ioe.toString());
        }

        return false;
    }
}
