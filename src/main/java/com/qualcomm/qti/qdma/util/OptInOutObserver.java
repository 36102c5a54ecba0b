/*
 * Watches the opt-in/opt-out content URI and, when it changes, reapplies the "data_preference"
 * flag. Turning the flag on forces the stats collector on and, after the initial run, schedules
 * PeriodicCI; turning it off forces collection off and clears transfer metadata. Callers construct
 * it with a Context, then pair onRegisterDBObserver with onUnRegisterDBObserver.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;

public class OptInOutObserver extends ContentObserver{
    private final String LOG_TAG = "OptInOutObserver";
    private Context mContext = null;

    public OptInOutObserver(Handler handler) {
        super(handler);
        Log.i(LOG_TAG, "QDRDBObserver construct for handle");
    }

    /**
     * new Handler() binds to the calling thread's Looper, which must exist, and onChange is
     * delivered on that thread.
     */
    public OptInOutObserver(Context context) {
        this(new Handler());
        mContext = context;
        Log.i(LOG_TAG, "OptInOutObserver construct for context");
    }

    public void onRegisterDBObserver() {
        Log.i(LOG_TAG, "onRegisterDBObserver ");
        try {
            // notifyForDescendants is false, so only notifications on exactly CONTENT_URI arrive,
            // matching the equals check in onChange.
            mContext.getContentResolver()
                    .registerContentObserver(OptInOutProductConstants.CONTENT_URI, false, this);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "onRegisterDBObserver : " + e.toString());
        }
    }

    public void onUnRegisterDBObserver() {
        Log.i(LOG_TAG, "onUnRegisterDBObserver ");
        try {
            mContext.getContentResolver().unregisterContentObserver(this);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "onUnRegisterDBObserver : " + e.toString());
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.i(LOG_TAG, "onChange, uri = " + uri.toString());
        // Other URIs are ignored. The flag is re-read from the database rather than taken from the
        // notification, and a key that is not valid changes nothing.
        if (uri.equals(OptInOutProductConstants.CONTENT_URI)) {
            OptInOutHelper helper = new OptInOutHelper(mContext);
            boolean isKeyValid = helper.isKeyValid("data_preference");
            if (true == isKeyValid) {
                Log.d(LOG_TAG, "DB Key is valid");
                boolean value = helper.getDBValue("data_preference");
                Log.d(LOG_TAG, "DB Key is : " + value);
                if (value) {
                    Collector.forceEnableQdmaStatsD(mContext);
                    if(Collector.isInitialRun(mContext) == false) {
                        Log.i(LOG_TAG, "after initialRun");
                        PeriodicCI.schedule(mContext);
                    }
                } else {
                    Collector.forceDisableQdmaStatsD(mContext);
                    QDMATransferCleanUp.cleanAllMeta();
                }
            } else {
                Log.e(LOG_TAG, "DB Key is not valid");
            }
        }
    }

}
