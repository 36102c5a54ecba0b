/*
 * Reads and writes opt-in/opt-out flags kept in a database reached through OptInOutHelper, and
 * mirrors boolean results into a device-protected SharedPreferences file so they can be read
 * before the user unlocks the device. Each read creates a fresh OptInOutHelper and falls back to a
 * default when the key is not valid in the database. Writes update the mirror synchronously where
 * they touch it and hand the database update to OptInOutHelperUpdate. SET_ON and SET_OFF are the
 * stored integer values, and NOT_INITIAL marks a key that is not valid.
 */
package com.qualcomm.qti.qdma.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.util.Log;

public class OptInOutHandler {
    private final String LOG_TAG = "OptInOutHandler";
    /**
     * Name of the preferences file written by saveDBInSharedPersistence.
     */
    private static String mSharedPreferences = "SharedPreferences";
    public final int SET_OFF = 0;
    public final int SET_ON = 1;
    /**
     * Returned by the int overload of getTypeOptInOut when the key is not valid in the database.
     */
    public final int NOT_INITIAL = 3;

    private Context mContext = null;

    public OptInOutHandler(Context context) {
        mContext = context;
    }

    /**
     * Defaults to true (opted in) when the key is not valid, except for "pii_preference", which
     * defaults to false. Whatever value results, stored or default, is written to the preferences
     * mirror.
     */
    public boolean getTypeOptInOut(String key) {
        Log.i(LOG_TAG, "getTypeOptInOut, key : " + key);
        boolean ret = true;
        OptInOutHelper helper = new OptInOutHelper(mContext);
        boolean isKeyValid = helper.isKeyValid(key);
        if(true == isKeyValid) {
            Log.d(LOG_TAG, "DB Key is valid");
            ret = helper.getDBValue(key);
            Log.d(LOG_TAG, "DB value is : " + ret);
        } else {
            Log.e(LOG_TAG, "DB Key is not valid, maybe DB is not there");
            if(key.equals("pii_preference")) {
                ret = false;
            }
        }
        saveDBInSharedPersistence(key, ret);
        Log.i(LOG_TAG, "getTypeOptInOut, ret = " + ret);
        return ret;
    }

    /**
     * The mode argument is never read. Returns SET_ON, SET_OFF or NOT_INITIAL and, unlike the
     * boolean overload, does not touch the preferences mirror.
     */
    public int getTypeOptInOut(String key ,int mode) {
        Log.i(LOG_TAG, "getTypeOptInOut, key : " + key);
        int ret = NOT_INITIAL;
        OptInOutHelper helper = new OptInOutHelper(mContext);

        boolean isKeyValid = helper.isKeyValid(key);
        if(true == isKeyValid) {
            Log.d(LOG_TAG, "DB Key is valid");
            boolean value = helper.getDBValue(key);
            Log.d(LOG_TAG, "DB value is : " + value);
            if(value) {
                ret = SET_ON;
            } else {
                ret = SET_OFF;
            }
        } else {
            Log.e(LOG_TAG, "DB Key is not valid, maybe DB is not there");
        }
        Log.i(LOG_TAG, "getTypeOptInOut, ret = " + ret);
        return ret;
    }

    /**
     * Unlike getTypeOptInOut, "app_status" defaults to false when the key is not valid, and the
     * result is not mirrored.
     */
    public boolean getAppStatusOptInOut() {
        Log.i(LOG_TAG, "getAppStatusOptInOut");
        boolean ret = false;
        OptInOutHelper helper = new OptInOutHelper(mContext);
        boolean isKeyValid = helper.isKeyValid("app_status");
        if(true == isKeyValid) {
            Log.d(LOG_TAG, "AppStatus is valid");
            ret = helper.getDBValue("app_status");
            Log.d(LOG_TAG, "AppStatus is : " + ret);
        } else {
            Log.e(LOG_TAG, "AppStatus is not valid, maybe DB is not there");
        }
        Log.i(LOG_TAG, "getAppStatusOptInOut, ret = " + ret);
        return ret;
    }

    /**
     * The mirror is committed before the database update starts, so preferences can show the new
     * value while the database still holds the old one. value is unboxed and must be non-null. The
     * row is matched by key=? with the key as its argument and stored as SET_ON or SET_OFF.
     */
    public void changeSettingsAsync(String key, Boolean value) {
        Log.d(LOG_TAG,"changeSettingsAsync, key: " + key + " /value: " + value);
        saveDBInSharedPersistence(key, value);
        String[] selectionArgs = new String[] { key };
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value ? SET_ON : SET_OFF);
        OptInOutHelperUpdate updateInBackground = new OptInOutHelperUpdate(values, "key=?", selectionArgs, mContext);
        updateInBackground.execute();
    }

    /**
     * Writes the raw int to the database only; the preferences mirror is not updated.
     */
    public void changeSettingsAsync(String key, int value) {
        Log.d(LOG_TAG,"changeSettingsAsync, key: " + key + " /value: " + value);
        String[] selectionArgs = new String[] { key };
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        OptInOutHelperUpdate updateInBackground = new OptInOutHelperUpdate(values, "key=?", selectionArgs, mContext);
        updateInBackground.execute();
    }

    private void saveDBInSharedPersistence(String key, Boolean value) {
        // Device-protected storage keeps the file readable in direct boot; commit writes
        // synchronously on the calling thread.
        Context directBootContext = mContext.createDeviceProtectedStorageContext();
        SharedPreferences preferences = directBootContext.getSharedPreferences(mSharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
