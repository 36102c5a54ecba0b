/*
 * Wraps an Android wake lock so callers can keep the screen on, dim or bright, or keep only the
 * CPU awake, and can check whether the keyguard is showing. Each instance holds at most one wake
 * lock. Both acquire methods release any current lock before creating a new one, and release
 * clears the field so the next acquire starts fresh.
 */
package com.qualcomm.qti.qdma.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class ScreenOn {

	private static final String LOG_TAG = "ScreenOn";

	public static int DIM = 0;
	
	public static int BRIGHT = 1;

	private PowerManager.WakeLock wakeLock = null;

	public static boolean isOn() {
		return false;

	}
	
	public static boolean isItLocked(Context aApplicationContext) {
		// Reports the device as locked when the keyguard service is unavailable.
		boolean isKeygaurded = true;
		KeyguardManager keyguardMgr = (KeyguardManager)aApplicationContext.getSystemService(Context.KEYGUARD_SERVICE);
		if(null != keyguardMgr)
		{
			isKeygaurded = keyguardMgr.inKeyguardRestrictedInputMode();
		}
		Log.i("KeyGaurdTestActivity", " isKeygaurded ? " +isKeygaurded);	
		return isKeygaurded;
	}

	public void accuireWithCPU(int brightness) {
		if (wakeLock != null) {
			release();
		}
		
		PowerManager powerManager = (PowerManager) ApplicationManager
				.getContext().getSystemService(Context.POWER_SERVICE);
		
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it on briefly after release.
		int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
		
		// BRIGHT picks a bright screen lock; DIM and any other value fall back to a dim one.
		if(brightness == DIM)
			flags |= PowerManager.SCREEN_DIM_WAKE_LOCK;
		else if (brightness == BRIGHT) {
			flags |= PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		}
		else
			flags |= PowerManager.SCREEN_DIM_WAKE_LOCK;
		
		this.wakeLock = powerManager.newWakeLock(flags, "ScreenOn");
		if (wakeLock.isHeld() == false) {
			wakeLock.acquire();
		}
	}

	public void accuireOnlyCPU() {
		if (wakeLock != null) {
			release();
		}
		PowerManager powerManager = (PowerManager) ApplicationManager
				.getContext().getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "ScreenOn");
		if (wakeLock.isHeld() == false) {
			wakeLock.acquire();
		}
	}

	/**
	 * Calling release when no lock is held only logs an error.
	 */
	public void release() {
		if (null == wakeLock) {
			Log
					.e(LOG_TAG,
							"Trying to release wakelock which is not accquired.");
			return;
		}
		if (wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
