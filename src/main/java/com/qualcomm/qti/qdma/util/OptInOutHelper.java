package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.database.Cursor;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;

/** Reads one opt-in/opt-out setting from the companion app's settings provider. */
public class OptInOutHelper {
    private static final String LOG_TAG = "OptInOutHelper";
    private static final int SET_ON = 1;

    private final Context mContext;

    public OptInOutHelper(Context context) {
        mContext = context;
    }

    /** False when the provider or the key's row is missing. */
    public boolean isKeyValid(String key) {
        return queryValue(key) != null;
    }

    /** True when the key's value is 1 (on). */
    public boolean getDBValue(String key) {
        Integer value = queryValue(key);
        return value != null && value == SET_ON;
    }

    private Integer queryValue(String key) {
        try (Cursor cursor = mContext.getContentResolver().query(OptInOutProductConstants.CONTENT_URI,
                new String[] { OptInOutProductConstants.VALUE }, OptInOutProductConstants.KEY + "=?",
                new String[] { key }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "queryValue " + key + ": " + e.toString());
        }
        return null;
    }
}
