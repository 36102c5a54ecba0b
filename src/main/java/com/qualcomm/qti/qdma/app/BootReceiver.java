/*
 * Handles boot broadcasts and starts ActiveCareService with the DEVICE_BOOTED action at most once
 * per boot. It first asks, through reflection, whether the platform reports a vendor-enhanced
 * framework, and stops if the answer is anything other than 1. It then skips the work if
 * ApplicationManager already marks boot as processed, or if this boot intent follows a locked-boot
 * intent. Next it syncs the app_status opt-in setting with whether the UI is enabled, but only
 * outside a regulated area. It then touches WidevineCollector and starts the service. The
 * processed mark is set only after a successful start.
 */
package com.qualcomm.qti.qdma.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.InnoBootReceiver;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.WidevineCollector;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

import java.lang.reflect.Method;

/**
 * Boot Receiver starts Active Care Service to Manage Sessions
 */
public class BootReceiver extends InnoBootReceiver {
    private static final String LOG_TAG = "Recovery";
    /**
     * Set by a locked-boot intent so that the next boot intent handled by this instance is
     * skipped.
     */
    private boolean bReceivedDirectBootIntent = false;
    /**
     * Receive ACTION_LOCKED_BOOT_COMPLETED and ACTION_BOOT_COMPLETED intent
     * BOOT_COMPLETED : The user has unlocked the device after a reboot
     * LOCKED_BOOT_COMPLETED : The user has not unlocked the device after a reboot
     * Received both intents at boot time
     */
    @Override
    public void onBootReceived(Context context, Intent intent) {
        try {
            final Class<?> mVndFwkDetect = Class
                    .forName("com.qualcomm.qti.VndFwkDetect");
            // A null parameter-type array selects the no-argument method.
            final Method misRunningWithVendorEnhancedFramework = mVndFwkDetect
                    .getMethod("isRunningWithVendorEnhancedFramework", null);
            final Object mVndFwkDetectObj = mVndFwkDetect.newInstance();
            final Object fwkModObj = misRunningWithVendorEnhancedFramework
                    .invoke(mVndFwkDetectObj, null);
            // If the class or method is missing or the call fails, the exception is only printed
            // and boot handling continues.
            if (((Integer) fwkModObj).intValue() != 1) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ApplicationManager appMgr;
        appMgr = (ApplicationManager) ApplicationManager.getContext();
        // This flag is set only after the service starts, so once it is set every later boot
        // intent returns here.
        if (appMgr.getBootProcessed()) {
            Log.v(LOG_TAG, "appMgr.getBootProcessed() == true, return from here.");
            bReceivedDirectBootIntent = false;
            return;
        }
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
                Log.d(LOG_TAG, action + " intent received");
                // received both ACTION_LOCKED_BOOT_COMPLETED and ACTION_BOOT_COMPLETED at boot time
                if (bReceivedDirectBootIntent) {
                    bReceivedDirectBootIntent = false;
                    return;
                }
                if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
                    bReceivedDirectBootIntent = true;
                }
                try {
                    QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(context);
                    // Outside a regulated area the opt-in setting is synced; inside one this whole
                    // step is skipped.
                    if (! embargoesList.QDMAEmbargoesIsDeviceInRegulatedArea()) {
                        Log.d(LOG_TAG, "Blacklist Network is empty, no validation required");
                        OperationMode opMode = new OperationMode();
                        OptInOutHandler dbHandler = new OptInOutHandler(context);
                        boolean appStatusSet = dbHandler.getAppStatusOptInOut();

                        Log.d(LOG_TAG, "appStatusSet =" + appStatusSet);
                        // When the UI is enabled app_status is made true, otherwise false; it is
                        // written only when the stored value differs.
                        if (opMode.bQDMAUIEnabled(context)) {
                            if (!appStatusSet) {
                                Log.d(LOG_TAG, "set app_status true");
                                dbHandler.changeSettingsAsync("app_status", true);
                            } else
                                Log.d(LOG_TAG, "already set app_status ");
                        } else {
                            if (appStatusSet) {
                                Log.d(LOG_TAG, "set app_status false");
                                dbHandler.changeSettingsAsync("app_status", false);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure here is logged and does not stop the service start below.
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                }

                // Static initialzation
                try {
                    WidevineCollector wv = WidevineCollector
                            .getInstance();
                    // The call is made only to force initialization of the collector; its result
                    // is discarded.
                    wv.getSecurityLevel();
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                }
                // End of static init
                try {
                    final Intent in = new Intent(
                            "com.qualcomm.qti.qdma.DEVICE_BOOTED", null,
                            context, ActiveCareService.class);
                    // startService returns null when the service cannot be found; the toString
                    // call below then throws, the exception is caught, and boot is not marked as
                    // processed.
                    final ComponentName n = context.startService(in);
                    Log.v(LOG_TAG,
                            "ActiveCareService start result : "
                                    + n.toString());
                    // Reached only after a successful start, so a failed start leaves later boot
                    // intents free to retry.
                    appMgr.setBootProcessed(true);
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                }
            } else {
                // Any other action is only logged.
                Log.e(this.getClass().getSimpleName(), "Received unexpected intent " + intent.toString());
            }
        }
    }
}
