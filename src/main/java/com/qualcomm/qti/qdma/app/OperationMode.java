/*
 * Decides whether data may be collected and sent by combining four checks: an operation mode read
 * from qdma.conf in the Dropbox configuration directory, the user's data preference from
 * OptInOutHandler, the regulated-area check in QDMAEmbargoesList, and whether the UI package is
 * installed. readOpMode supplies the mode, normally 1, 2 or 3 as in defaultOptIn, defaultOptOut
 * and defaultAllDisabled, to the other methods. Several checks also act on their result: they
 * force-disable stats collection through Collector and clear transfer metadata. runOperationMode
 * records the last seen mode in device-protected SharedPreferences, so its clean-up runs only when
 * the mode changes.
 */
package com.qualcomm.qti.qdma.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

import java.io.File;
import java.lang.reflect.Method;

/**
 * This class provide access to operation mode (opt-in/out/disabledall)
 */
public class OperationMode {
    private static final String LOG_TAG = "OperationMode";
    /**
     * Key under which the last seen mode is stored in preferences; it is also the setting name
     * passed to changeSettingsAsync.
     */
    private static final String OPT_MODE_TAG = "operationMode";
    private String conf_file = "qdma.conf";
    /**
     * Name of the preferences file, opened from device-protected storage in runOperationMode.
     */
    private static String sSharedPrefrences = "SharedPreferences";
    /**
     * Package whose presence isQDMAUIInstalled checks; when it is absent, isRestrictedState
     * reports restricted.
     */
    private static final String sQDMAUIPackageName = "com.qualcomm.qti.smq";

    /**
     * Singleton class implementation
     */
    private static final OperationMode mInstance = new OperationMode();

    public static OperationMode getInstance() {
        return mInstance;
    }

    /**
     * Default operation modes
     */
    private static int defaultOptIn = 1;
    private static int defaultOptOut = 2;
    private static int defaultAllDisabled = 3;

    /**
     * Key looked up in qdma.conf, where ":" separates key from value.
     */
    private String sOperationMode = "OperationMode";

    /**
     * Read operation mode from qdma.conf
     * @return operation mode
     */
    public int readOpMode() {
        int operationMode;

        // A missing file, missing key or non-numeric value falls back to defaultOptIn (1); the
        // value is not range-checked, so a stored 7 is returned as is.
        File confFile = new File(Dropbox.getInstance().getConfDirectory().getAbsolutePath()
                + File.separatorChar + conf_file);

        if (confFile.exists()) {
            String opMode = CommonFileOp.getValueFromFile(confFile.getPath(), ":", sOperationMode);
            Log.d(LOG_TAG, "readOpMode read from file opMode : " + opMode);
            try {
                if (opMode != null)
                    operationMode = Integer.parseInt(opMode);
                else
                    operationMode = defaultOptIn;
            } catch(NumberFormatException e ) {
                operationMode = defaultOptIn;
            }
        } else
            operationMode = defaultOptIn;

        Log.i(LOG_TAG, "readOpMode operationMode: " + operationMode);

        return operationMode;
    }

    /**
     * Check whether data must not be collected or sent: the UI package is missing,
     * the device is in a regulated area, the user opted out, or the operation mode
     * disables it.
     * @return state
     */
    public boolean isRestrictedState(Context context) {
        boolean bRestricted = false;
        // Returns true at once when the UI package is absent; that check has already disabled
        // collection and cleared metadata as a side effect.
        if(!isQDMAUIInstalled(context))
            return true;
        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);

        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            Log.d(LOG_TAG, "In regulatedArea");
            bRestricted = true;
        }

        OptInOutHandler dbHandler = new OptInOutHandler(context);
        int optMode = dbHandler.getTypeOptInOut("data_preference", 0);
        Log.d(LOG_TAG, "dbHandler.getTypeOptInOut optMode : " + optMode);

        // A preference of 0 restricts regardless of the conf file; 3 defers to readOpMode and
        // restricts for mode 2 or 3; any other value leaves the result from the regulated-area
        // check. Example: preference 3 with mode 2 returns true, while with mode 1 it returns
        // false unless the device is in a regulated area.
        if (optMode == 0) {
            Log.d(LOG_TAG,
                    "User chooses to opt-out, no information will be sent to server");
            bRestricted = true;
        } else if (optMode == 3) {
            int opMode = readOpMode();
            if (opMode == defaultOptOut || opMode == defaultAllDisabled)
                bRestricted = true;
        }
        Log.d(LOG_TAG, "RestrictedState : " + bRestricted);
        return bRestricted;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isRestrictedEmbargoesState(Context context) {
        // Only reports the regulated-area state; unlike the two-argument form, it takes no
        // clean-up action.
        boolean bRestricted = false;
        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);
        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            Log.d(LOG_TAG, "In regulatedArea");
            bRestricted = true;
        }
        Log.d(LOG_TAG, "isRestrictedEmbargoesState : " + bRestricted);
        return bRestricted;
    }

    public boolean isRestrictedEmbargoesState(Context context, boolean checkExceed) {
        boolean bRestricted = false;
        QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);
        if (embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
            // Restricted only inside a regulated area while bExceedPeriodicTime is false; in that
            // case every call force-disables collection and clears metadata again.
            if(!embargoesList.bExceedPeriodicTime()){
                Log.d(LOG_TAG, "In regulatedArea");
                Collector.forceDisableQdmaStatsD(context);
                QDMATransferCleanUp.cleanAllMeta();
                bRestricted = true;
            }
        }
        Log.d(LOG_TAG, "isRestrictedEmbargoesState - : " + bRestricted);
        return bRestricted;
    }

    private boolean isVendorEnhancedFramework(){
        boolean mIsVendorEnhancedFrameworkRet = true;

        // Starts as true; any failure in the reflective lookup, construction, call or Integer cast
        // keeps that default, and only a returned value other than 1 gives false.
        try{
            // If running with AOSP framework, ClassNotFoundException
            // will be thrown and the default TRUE is returned
            Class<?> mVndFwkDetect = Class.forName("com.qualcomm.qti.VndFwkDetect");
            Method misRunningWithVendorEnhancedFramework =
                    mVndFwkDetect.getMethod("isRunningWithVendorEnhancedFramework", null);
            Object mVndFwkDetectObj = mVndFwkDetect.newInstance();
            Object fwkModObj = misRunningWithVendorEnhancedFramework.invoke(mVndFwkDetectObj, null);
            int fwkModVal = ((Integer)fwkModObj).intValue();
            mIsVendorEnhancedFrameworkRet = (fwkModVal == 1);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return mIsVendorEnhancedFrameworkRet;
    }

    public boolean isQDMAUIInstalled(Context context){
        boolean bInstalled;

        try {
            context.getPackageManager().getApplicationInfo(sQDMAUIPackageName, 0);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException  e) {
            Log.e(LOG_TAG, "isQDMAUIInstalled - non exist: " + e.toString());
            bInstalled = false;
        }

        Log.d(LOG_TAG, "isQDMAUIInstalled : " +  bInstalled);

        // Clean-up runs on every call that finds the package missing, including the calls made
        // from isRestrictedState and bQDMAUIEnabled.
        if(!bInstalled){
            Collector.forceDisableQdmaStatsD(context);
            QDMATransferCleanUp.cleanAllMeta();
        }

        return bInstalled;
    }

    public boolean bQDMAUIEnabled(Context context){
        boolean bEnabled = true;
        // The mode is read before the install check, so the conf file is read even when the
        // package is missing.
        int opMode = readOpMode();
        if(!isQDMAUIInstalled(context) || (opMode == defaultAllDisabled))
            bEnabled = false;

        Log.d(LOG_TAG, "bQDMAUIEnabled : " +  bEnabled);

        return bEnabled;
    }

    public void runOperationMode(Context context){
        Log.d(LOG_TAG, "runOperationMode");

        Context deviceContext = context.createDeviceProtectedStorageContext();

        SharedPreferences sharedPreferences = deviceContext.getSharedPreferences(sSharedPrefrences, 0);
        // The default of 1 equals defaultOptIn, so a first run with mode 1 writes nothing and does
        // no clean-up.
        int storedOpMode = sharedPreferences.getInt(OPT_MODE_TAG, 1);

        int opMode = readOpMode();
        Log.d(LOG_TAG, "storedOpMode : " + storedOpMode + " and opMode : " + opMode);
        // Acts only on a change: switching to 2 or 3 disables collection and clears metadata once,
        // while switching back to 1 only records the new value.
        if(opMode != storedOpMode){
            if(opMode == defaultOptOut || opMode == defaultAllDisabled){
                Collector.forceDisableQdmaStatsD(context);
                QDMATransferCleanUp.cleanAllMeta();
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(OPT_MODE_TAG, opMode);
            boolean success = editor.commit();
            Log.d(LOG_TAG, "stored current opMode : " + opMode + " , succeed : " + success);
        } else
            Log.d(LOG_TAG, "not newer one");

        OptInOutHandler dbHandler = new OptInOutHandler(context);
        int optMode = dbHandler.getTypeOptInOut("data_preference", 0);
        Log.d(LOG_TAG, "dbHandler.getTypeOptInOut optMode : " + optMode);
        // When qdma.conf says opt-out and the user preference is 3, the state in which
        // isRestrictedState follows the conf file, the mode is pushed through changeSettingsAsync;
        // this runs on every call, not only when the mode changes.
        if (opMode == defaultOptOut && optMode == 3) {
            dbHandler.changeSettingsAsync(OPT_MODE_TAG, opMode);
        }
    }

}
