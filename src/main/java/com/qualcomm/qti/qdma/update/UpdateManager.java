/*
 * Decides when a downloaded update may be applied and when its update screen is shown, based on
 * battery level and phone-call state. A PersistableUpdateInfo held by the ApplicationManager
 * records the apply tag, the pending-apply flag and the show-screen and notification flags, and
 * each setter here writes it back at once. When the battery is too low, applyUpdate marks the
 * update pending and registers battery receivers that bring the update screen back once the level
 * passes the configured minimum. The call-state listener registered in the constructor stays
 * active until release, which also stops the battery monitor.
 */
package com.qualcomm.qti.qdma.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;

import com.qualcomm.qti.innodme.util.ActiveCareTimer;
import com.qualcomm.qti.innodme.util.ICountDownTimerListener;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.ForegroundScreen;

public class UpdateManager {
    private static String LOG_TAG = "UpdateManager";

    private Context mContext;

    private PersistableUpdateInfo mPersistableUpdateInfo;

    private int mCurrentBatteryLevel;

    private UpdateNotifier mUpdateNotifier;

    private boolean mIsBatteryRegistered;

    private boolean mChargerConnected;
    private long mSeconds;
    private long mMinutes;

    private PhoneChargerListener mPhoneChargerListener;

    private UpdateModulePhoneServiceReceiver mUpdateModulePhoneServiceReceiver;

    private ActiveCareTimer mUpdateTimer;

    /**
     * Loads the saved update state first, because showUpdateScreenIf and the other state methods
     * dereference it; a fresh object is used when none is saved.
     */
    public UpdateManager(Context context) {
        mContext = context;

        mPersistableUpdateInfo = retrievePersistableUpdateInfo();

        mCurrentBatteryLevel = 0;
        mUpdateNotifier = null;
        mIsBatteryRegistered = false;

        mPhoneChargerListener = new PhoneChargerListener();

        mIsWatchingContinouslyForbatteryLevel = false;

        mUpdateTimer = null;

        mUpdateModulePhoneServiceReceiver = new UpdateModulePhoneServiceReceiver(this);
        mUpdateModulePhoneServiceReceiver.registerCallStateListener();
    }

    public void release() {
      Log.d( LOG_TAG, "UpdateManager::release called");

      if(mUpdateModulePhoneServiceReceiver != null) {
        mUpdateModulePhoneServiceReceiver.unRegisterCallStateListener();
      }

      disableContinuousBatteryLevelMonitor();
    }

    public boolean isPhoneCallActive() {
        if(mUpdateModulePhoneServiceReceiver != null) {
          return mUpdateModulePhoneServiceReceiver.isPhoneCallActive();
        } else {
          Log.d( LOG_TAG, "UpdateManager::isPhoneCallActive : mUpdateModulePhoneServiceReceiver " +
                          "was null, so returning false");
          return false;
        }
    }

    /**
     * Deletes any existing timer before creating the new one; if instance yields null, nothing is
     * started and null is returned.
     */
    public ActiveCareTimer initUpdateTimer(ICountDownTimerListener aListener, long updateTimerDurationInMillis) {
        if(mUpdateTimer != null) {
          deleteUpdateTimer();
        }
        mUpdateTimer = ActiveCareTimer.instance(aListener, updateTimerDurationInMillis);
        if(mUpdateTimer != null) {
          mUpdateTimer.start();
        }
        return mUpdateTimer;
    }

    public void deleteUpdateTimer() {
      if(mUpdateTimer != null) {
        mUpdateTimer.delete();
      }
    }

    public void pauseUpdateTimer() {
      if(mUpdateTimer != null) {
        mUpdateTimer.pause();
      }
    }

    public void resumeUpdateTimer() {
        if(mUpdateTimer != null) {
          mUpdateTimer.resume();
        }
    }

    private PersistableUpdateInfo retrievePersistableUpdateInfo() {
        ApplicationManager appMgr = (ApplicationManager)mContext.getApplicationContext();
        PersistableUpdateInfo info =  appMgr.getPersistableUpdateInfo();
        if(info == null) {
          info = new PersistableUpdateInfo();
        }
        return info;
    }

    private void storePersistableUpdateInfo() {
        ApplicationManager appMgr = (ApplicationManager)mContext.getApplicationContext();
        appMgr.setPersistableUpdateInfo(mPersistableUpdateInfo);
    }

    private void removePersistentDeferPolicy60(PersistableUpdateInfo aObj) {
        ApplicationManager appMgr = (ApplicationManager)mContext.getApplicationContext();
        appMgr.removePersistableUpdateInfo(aObj);
    }

    /**
     * Only the value 10 has an effect: it sets and saves the show-screen flag so that
     * showUpdateScreenIf shows the screen later, for example when the call-state listener sees the
     * call end. Any other value is ignored.
     */
    public void delayUpdateDisplay(int waitUntilPhoneCallIsFiniashed) {
        if(waitUntilPhoneCallIsFiniashed == 10) {
          enableShowUpdateScreen();
        }
    }

    /**
     * Saves the notification flag before posting, and reuses an existing notifier so repeated
     * calls do not create a second one.
     */
    public void insertUpdateNotification() {
        mPersistableUpdateInfo.setShowNotification(true);
        storePersistableUpdateInfo();
        if (mUpdateNotifier == null) {
            mUpdateNotifier = new UpdateNotifier(mContext);
        }
        mUpdateNotifier.insertNotification();
    }

    public void stopUpdateNotificationIf() {
        if (mUpdateNotifier != null) {
            mUpdateNotifier.stop();
            mUpdateNotifier = null;
        }
    }

    public void enableShowUpdateScreen() {
         mPersistableUpdateInfo.enableShowUpdateScreen();
         storePersistableUpdateInfo();
    }

    /**
     * Shows the screen at most once per enable, because after launching it clears and saves the
     * flag until enableShowUpdateScreen runs again.
     */
    public void showUpdateScreenIf() {
        if(mPersistableUpdateInfo == null) {
          Log.v(LOG_TAG, "showUpdateScreenIf : mPersistableUpdateInfo is NULL");
          return ;
        }

        if (mPersistableUpdateInfo.getShowUpdateScreen()) {
            UpdateScreenLauncher.showUpdateScreen(mContext);
            resetshowUpdateScreenIf();
        }
    }

    public void resetshowUpdateScreenIf() {
        mPersistableUpdateInfo.disableShowUpdateScreen();
        storePersistableUpdateInfo();
    }

    public void batteryLevel() {
        try {

            // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything, so the current level is read at once.
            Intent batteryIntent = mContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int rawlevel = batteryIntent.getIntExtra("level", -1);
            int scale = batteryIntent.getIntExtra("scale", -1);

            mCurrentBatteryLevel = -1;

            // Example: level 150 and scale 200 give 150*100/200 = 75, while a missing extra or a
            // zero scale leaves -1. A null intent throws at getIntExtra before -1 is set, so the
            // previous reading is kept.
            if (rawlevel >= 0 && scale > 0) {
                mCurrentBatteryLevel = (rawlevel * 100) / scale;
            }
        } catch (ReceiverCallNotAllowedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the continuous monitor sees the battery pass the minimum. Away from the home
     * screen it posts the notification, on the home screen it opens the update screen directly,
     * and during a call it only flags the screen for later. The call check uses
     * ApplicationManager's static state rather than this class's listener.
     */
    private void showUpdateScreenAgain(Context ctx) {
        Log.d(LOG_TAG, "handleOneShotAlarm");

        ApplicationManager applicationContext = (ApplicationManager) ctx.getApplicationContext();
        if (!ForegroundScreen.isHomeScreen(ctx)) {
          if (!isPhoneCallActive(ctx)) {
            insertUpdateNotification();
          } else {
            delayUpdateDisplay(10);
          }
        } else {
          if (!isPhoneCallActive(ctx)) {
            UpdateScreenLauncher.showUpdateScreen(ctx);
          } else {
            delayUpdateDisplay(10);
          }
        }
    }

    private boolean isPhoneCallActive(Context ctx) {
         return ApplicationManager.isPhoneCallActive();
    }

    /**
     * The receiver ignores the intent contents: its first broadcast unregisters it, clears the
     * flag and hands over to the continuous monitor. Because ACTION_BATTERY_CHANGED is sticky,
     * that broadcast arrives right after registration. Always returns true.
     */
    public boolean startBatteryMonitorIfChargerConnected() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                mIsBatteryRegistered = false;
                enableContinuousBatteryLevelMonitor();
            }
        };

        if (!mIsBatteryRegistered) {
        	IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        	mContext.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        	mIsBatteryRegistered = true;
        }

        return true;
    }

    private boolean mIsWatchingContinouslyForbatteryLevel;
    BroadcastReceiver continuousBatteryLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            mCurrentBatteryLevel = -1;

            if (rawlevel >= 0 && scale > 0) {
                mCurrentBatteryLevel = (rawlevel * 100) / scale;
                // Once the minimum is passed, the receiver unregisters itself, clears the saved
                // pending flag and then shows the screen. Below the minimum, enable does nothing
                // because the receiver is already registered, so it waits for the next broadcast.
                if(isBatteryThresholdReached()) {
                    disableContinuousBatteryLevelMonitor();
                    resetBatteryThresholdTag();
                    showUpdateScreenAgain(context);
                } else {
                    enableContinuousBatteryLevelMonitor();
                }
            }
        }
    };

    public void enableContinuousBatteryLevelMonitor() {

        if (!mIsWatchingContinouslyForbatteryLevel) {
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mContext.registerReceiver(continuousBatteryLevelReceiver, batteryLevelFilter);
            mIsWatchingContinouslyForbatteryLevel = true;
        }
    }

    public void disableContinuousBatteryLevelMonitor() {
        if (mIsWatchingContinouslyForbatteryLevel) {
            mContext.unregisterReceiver(continuousBatteryLevelReceiver);
            mIsWatchingContinouslyForbatteryLevel = false;
        }
    }

    /**
     * Returns the percentage when it meets the configured minimum and 0 otherwise, and applyUpdate
     * treats 0 as too low. Example: with a minimum of 30, level 45 returns 45 and level 25 returns
     * 0.
     */
    public int canApplyUpdate() {
        batteryLevel();
        int ret = 0;
        int allowedMinBatteryLevel = UpdateConfiguration.BATTERY_LEVEL(mContext);
        if (mCurrentBatteryLevel >= allowedMinBatteryLevel) {
            ret = mCurrentBatteryLevel;
        }
        return ret;
    }

    /**
     * Uses a strict comparison, unlike canApplyUpdate: with a minimum of 30, a level of exactly 30
     * passes canApplyUpdate but keeps the continuous monitor waiting.
     */
    private boolean isBatteryThresholdReached() {
        boolean ret = false;
        int allowedMinBatteryLevel = UpdateConfiguration.BATTERY_LEVEL(mContext);

        if (mCurrentBatteryLevel > allowedMinBatteryLevel) {
            ret = true;
        }

        return ret;
    }

    public void startObservingBattery() {
        if (mPersistableUpdateInfo.getApplyUpdateTag() == false) {
            if (isApplyUpdatePending()) {
                startBatteryMonitorIfChargerConnected();
            }
        }
    }

    public boolean isApplyUpdatePending() {
        return mPersistableUpdateInfo.getApplyUpdateIsPending();
    }

    public void rememberToApplyUpdateWhenBatteryOverThresholdValue() {
        mPersistableUpdateInfo.setApplyUpdateIsPending(true);
        storePersistableUpdateInfo();
    }

    private void resetBatteryThresholdTag() {
        mPersistableUpdateInfo.setApplyUpdateIsPending(false);
        storePersistableUpdateInfo();
    }

    /**
     * Removes the saved record, then resets the in-memory copy, which is not written back here.
     * The notification timer and the notification are stopped too.
     */
    public void cleanUp() {
        removePersistentDeferPolicy60(mPersistableUpdateInfo);
        mPersistableUpdateInfo.reset();
        stopUpdateNotificationIf();
    }

    public void setApplyUpdateTag(boolean applyUpdateTag) {
        mPersistableUpdateInfo.setApplyUpdateTag(applyUpdateTag);
        storePersistableUpdateInfo();
    }

    /**
     * Returns 10 after cleaning up when the apply tag was set, 20 when an apply is still pending
     * and 30 otherwise. In every case it then shows the update screen if its flag is set.
     */
    public int handleDeviceReboot() {
        int ret;
        if (mPersistableUpdateInfo.getApplyUpdateTag() == true) {
            cleanUp();
            ret = 10;
        } else {
            boolean isApplyUpdatePending = mPersistableUpdateInfo.getApplyUpdateIsPending();
            if (isApplyUpdatePending == true) {
                ret = 20;
            } else {
          ret = 30;
        }
        }
        showUpdateScreenIf();
        return ret;
    }

    /**
     * When the battery is too low, it clears the apply tag and sets the pending flag before
     * startObservingBattery, whose checks need exactly that state, and returns false. Otherwise it
     * sets the tag, stops battery monitoring and returns true.
     */
    public boolean applyUpdate() {
        boolean canBroadcast = true;
        int canUpdate = canApplyUpdate();
        if (canUpdate == 0) {
            setApplyUpdateTag(false);
            rememberToApplyUpdateWhenBatteryOverThresholdValue();
            canBroadcast = false;
            startObservingBattery();
        } else {
            setApplyUpdateTag(true);
            disableContinuousBatteryLevelMonitor();
        }
        return canBroadcast;
    }

    public boolean validatePackageExpiry(boolean aIsReboot) {
      ApplicationManager appMgr = (ApplicationManager)mContext.getApplicationContext();
      boolean isExpired = appMgr.isPackageExpired(aIsReboot);
      if(isExpired == true) {
          cleanUp();
          appMgr.deferCleanUp();
      }
      return isExpired;
    }
}
