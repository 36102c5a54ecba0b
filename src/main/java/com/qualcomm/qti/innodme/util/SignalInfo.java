/*
 * Measures signal strength as a percentage by registering a receiver for a signal-strength
 * broadcast and blocking until the receiver reports a value or a 2-second wait runs out.
 * getSignalStrengthInPercent builds a fresh lock and condition, holds the lock while registering,
 * and waits on the condition. The inner receiver converts the broadcast's GSM or CDMA/EVDO extra
 * to a percentage, stores it in the shared field, sets the available flag and signals. The phone
 * type and the voice/data choice made at construction select which extra is read.
 */
package com.qualcomm.qti.innodme.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class SignalInfo {


    private static final String LOG_TAG = "SignalInfo";
    private static final String INTENT_SIGNAL_STRENGTH = "android.intent.action.SIG_STR";
    /**
     * Never reset between calls, so a call that times out returns the value stored by an earlier
     * call on this object, or -1 if none was stored.
     */
    private int signalStrengthInPercent = -1;
    private ReentrantLock signalStrengthLock = null;
    private Condition signalStrength = null;
    /**
     * Written by the receiver's onReceive and read by the wait loop, which rechecks it after every
     * wakeup from await.
     */
    private volatile boolean signalStrengthAvailable = false;
    private TelephonyManager telephonyMgr = null;
    private boolean isGSM = false;
    private boolean mDataType = false;

    public static final String NETWORKTYPE_1xRTT = "1xRTT";
    public static final String NETWORKTYPE_EVDO_0 = "1xEvDO";
    public static final String NETWORKTYPE_EVDO_A = "1xEvDO";
    private Context context;

    public enum RSSI_TYPE {
        RSSI_VOICE,
        RSSI_DATA
    }

    /**
     * Only RSSI_DATA changes behaviour: it makes non-GSM readings depend on the current network
     * type instead of always using the CdmaDbm extra.
     */
    public SignalInfo(Context context, RSSI_TYPE rssiType) {
        if(rssiType == RSSI_TYPE.RSSI_DATA) {
            mDataType = true;
        }
        this.context = context;
    }

    public int getSignalStrengthInPercent() {
        SignalStrengthListener signalStrengthListener = null;
        try {
            telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr == null) {
                throw (new Exception(
                        "Failed to retrieve \"TelephonyManager\" instance from system."));
            }

            // Any phone type other than GSM takes the CDMA path in the receiver.
            isGSM = telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
            signalStrengthLock = new ReentrantLock();
            signalStrength = signalStrengthLock.newCondition();
            // The lock is taken before registering, so the receiver's own lock call blocks until
            // await releases it and the signal cannot be sent before this thread is waiting.
            signalStrengthLock.lock();

            signalStrengthAvailable = false;
            IntentFilter signalStrengthFilter = new IntentFilter(INTENT_SIGNAL_STRENGTH);
            signalStrengthListener = new SignalStrengthListener();
            context.registerReceiver(signalStrengthListener, signalStrengthFilter);
            // Each await waits up to 2 seconds; a false return means timeout and ends the loop
            // with whatever value the field already holds.
            while (!signalStrengthAvailable) {
                if (!signalStrength.await(2, TimeUnit.SECONDS)) {
                    Log.v(LOG_TAG,
                            "signalStrength.await(2L,TimeUnit.SECONDS) time elapsed. Returned without signal strength.");
                    break;
                }
            }

        } catch (Exception e) {
            // Failures are only logged; the method still falls through to return the current field
            // value.
            Log.v(LOG_TAG, e.toString());
        }
        finally {
            // After unregistering, later broadcasts no longer update the field.
            if(signalStrengthListener != null)
                context.unregisterReceiver(signalStrengthListener);

            if (telephonyMgr != null) {
                telephonyMgr = null;
            }

            // After await returns this thread holds the lock again; it is released and dropped so
            // the next call builds a new lock and condition.
            if ((signalStrengthLock != null) && (signalStrengthLock.isLocked())) {
                signalStrengthLock.unlock();
                signalStrengthLock = null;
            }
            signalStrength = null;
        }

        return signalStrengthInPercent;
    }

    public static void main(String[] args) {

    }

    private class SignalStrengthListener extends BroadcastReceiver {
        private static final String LOG_TAG = "SignalStrengthListener";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action.equals(INTENT_SIGNAL_STRENGTH)) {
                        Bundle bundle = intent.getExtras();
                        if (isGSM) {
                            signalStrengthInPercent = getGSMSignalStrengthInPercentage(bundle
                                    .getInt("GsmSignalStrength"));
                        }
                        else {
                            // For data testcases get the EVDO/1x RSSI measurements.
                            if(!mDataType)
                                signalStrengthInPercent = getCDMASignalStrengthInPercentage(bundle
                                        .getInt("CdmaDbm"));
                            else {
                                // The network type picks the extra: EVDO rev 0 or A read EvdoDbm,
                                // 1xRTT reads CdmaDbm, and any other type leaves the percentage
                                // unchanged while still marking it available.
                                int systemType = getRFCurrentSystem();
                                switch(systemType)
                                {
                                    // EVDO_REV_0, EVDO_REV_A
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        signalStrengthInPercent = getCDMASignalStrengthInPercentage(bundle
                                                .getInt("EvdoDbm"));
                                        break;
                                    // ONEXRTT
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        signalStrengthInPercent = getCDMASignalStrengthInPercentage(bundle
                                                .getInt("CdmaDbm"));
                                        break;
                                }
                            }

                        }
                        // The flag is set and signalled under the lock, so the waiting thread sees
                        // it as soon as it reacquires the lock and leaves await.
                        signalStrengthLock.lock();
                        signalStrengthAvailable = true;
                        signalStrength.signalAll();
                    }
                }
            }
            catch (Exception e) {
                Log.v(LOG_TAG, e.toString());
            }
            finally {
                // Only release the lock if it was acquired above
                ReentrantLock lock = signalStrengthLock;
                // If an exception occurs before lock() this thread does not hold the lock, so the
                // check avoids unlocking it; the local copy keeps one reference for both the check
                // and the unlock.
                if (lock != null && lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }

        private int getGSMSignalStrengthInPercentage(int signalStrengthInASU) {
            // For example, ASU 31 gives 62 - 113 = -51 dBm (100%), and ASU 0 gives -113 dBm (0%).
            int dBm = (signalStrengthInASU * 2) - 113;

            return dBMToPercent(dBm);
        }

        private int getCDMASignalStrengthInPercentage(int signalStrengthInDBm) {
            return dBMToPercent(signalStrengthInDBm);
        }

        private int dBMToPercent(int signalStrengthInDBm) {
            int minimumDBm = -113; /* Minimum signal strength (0%) */
            int maximumDBm = -51; /* Maximum signal strength (100%) */
            if (signalStrengthInDBm < minimumDBm) {
                signalStrengthInDBm = minimumDBm;
            }
            if (signalStrengthInDBm > maximumDBm) {
                signalStrengthInDBm = maximumDBm;
            }
            int deltaRSSIRange = maximumDBm - minimumDBm;
            int deltaSigStrength = signalStrengthInDBm - minimumDBm;

            // The range is 62 dBm and division truncates, so -82 dBm gives 31 * 100 / 62 = 50 and
            // -80 dBm gives 3300 / 62 = 53.
            return ((deltaSigStrength * 100) / deltaRSSIRange);
        }

        private int getRFCurrentSystem()
        {
            // Looks up the service again on each broadcast through the outer context rather than
            // using the outer telephonyMgr field.
            TelephonyManager telephony = (TelephonyManager)SignalInfo.this.context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony.getNetworkType();
        }
    }
}
