package com.qualcomm.qti.qdma.defer;

import android.content.Context;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.Time;
import com.qualcomm.qti.qdma.util.UpdateModuleResult;

/**
 * <p>
 * This class should provide the services needed to maintain the Delta Update
 * package for some specific period of time, until the Defer pre-condtions
 * can be met.
 * </p>
 * 
 */
public class Deferrer {

	// a constant to show tagged log message
	private static String LOG_TAG = "Deferrer";
	// collaboration with to restore the package contents
	private Context mContext;
	// start time of the package
	private long mStartTime;
	// the version of the defering algorithm to run
	public static final int VERSION = 60;
	// strategy pattern to implement different versions of the algorithm
	private IDeferStrategy mDeferStrategy;
	// the implementation of deferring policy for this class
	private IDeferPolicy mDeferPolicy;

	/**
	 * 
	 * @param aContext
	 *            - is needed to make a reference
	 */
	public Deferrer(Context aContext) {
		mContext = aContext;
		// VERSION is 60, which matches the strategy and policy created here.
		mDeferStrategy = new DeferStrategy60();
		mStartTime = 0;
		// 20 is used as the update type only when no persistent object is stored yet.
		// PersistentDeferPolicy60 treats 20 as a mandatory update.
		mDeferPolicy = new DeferPolicy60(mContext, DeferConstants.UPDATE_TYPE_MANDATORY);
	}

	/**
	 * This method should validate the state of this class, and should return
	 * true if valid.
	 * 
	 * @return true if valid
	 */
	public boolean validate() {
		// A start time of zero means none has been set yet.
		if (mDeferPolicy.getStartTime() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Sets a start time for the package and stores it persistently.
	 */
	public void setStartTime(long aStarTime) {
		mDeferPolicy.setStartTime(aStarTime);
	}

	/**
	 * This method should compute the start-time for this class' object.
	 * 
	 * @return the start-time as Java time-stamp
	 */
	private long computeStartTime() {
		Log.v(LOG_TAG, "computeStartTime: MUST be called only once");
		return Time.getCurrentTime_TimeZoneAware();
	}

	/**
	 * Computes and stores the start time if none was set yet.
	 * 
	 * @return the newly computed start time in Java format, else ZERO if a
	 *         start time was already set
	 */
	public long getStartTime() {
		long st = 0;
		// The start time is computed only while the stored value is zero. Later calls return 0 and
		// leave the stored value unchanged.
		if (mDeferPolicy.getStartTime() == 0) {
			Log.v(LOG_TAG, "getStartTime was ZERO so retrieving from persistent store");
			st = computeStartTime();
			mDeferPolicy.setStartTime(st);
		}
		return st;
	}

	/**
	 * This method enables turning on the deferring feature for this package.
	 * 
	 * @throws ACDeferException
	 */
	public void defer() throws ACDeferException {
		mDeferStrategy.execute(mDeferPolicy);
	}

	/**
	 * Invokes the strategy for reboot and restart of alarm
	 */
	public void deferReboot() {
		mDeferStrategy.executeReboot(mDeferPolicy);
	}

	/**
	 * This method cleans up the persistent Defer-specific information
	 * through the strategy.
	 * 
	 * @throws ACDeferException
	 */
	public void deferCleanUp() throws ACDeferException {
		mDeferStrategy.cleanup(mDeferPolicy);
	}

	/**
	 * does nothing
	 */
	public void release() {
	}

	/**
	 * Sets an update type for the package
	 */
	public void setUpdateType(int aUpdateType) {
		mDeferPolicy.setUpdateType(aUpdateType);
	}

	/**
	 * Gets the update type for the package
	 * 
	 * @return - update type for the package
	 */
	public int getUpdateType() {
		return mDeferPolicy.getUpdateType();
	}

	/**
	 * Gets a boolean value indicating whether Remind Me Later option should be
	 * disabled or not.
	 * 
	 * @return Returns true if it INDEED should be disabled
	 */
	public boolean shouldDisableRemindMeLater() {
		return mDeferPolicy.shouldDisableRemindMeLater();
	}

	/**
	 * This method handles various results of a device reboot
	 * 
	 * @param handled -
	 *            10 removes the defer vars, 20 does nothing, 30 sets the
	 *            alarm again
	 * @return - always 0
	 */
	public int handleDeviceReboot(int handled) {
		Log.v(LOG_TAG, "Deferrer::handleDeviceReboot : handled== is" + handled);
		switch (handled) {
		case UpdateModuleResult.REMOVE_DEFER_VARS:
			// An ACDeferException from cleanup is logged and swallowed, so this method still
			// returns 0.
			try {
				Log.v(LOG_TAG, "Deferrer::handleDeviceReboot : UpdateModuleResult.REMOVE_DEFER_VARS :"
					+ " will call deferCleanUp");
				deferCleanUp();
			} catch (ACDeferException e) {
				Log.v(LOG_TAG, "Deferrer::handleDeviceReboot : UpdateModuleResult.REMOVE_DEFER_VARS :"
					+ " will call deferCleanUp threw EXCEPTION");
				e.printStackTrace();
			}
			break;
		case UpdateModuleResult.DONT_REMOVE_VARS_DONT_SET_ALARM:
			Log.v(LOG_TAG, "Deferrer::handleDeviceReboot : DONT_REMOVE_VARS_DONT_SET_ALARM : nothing was done");
			break;
		case UpdateModuleResult.DO_SET_ALARM:
			Log.v(LOG_TAG, "Deferrer::handleDeviceReboot : DO_SET_ALARM : deferReboot was called");
			deferReboot();
			break;
		default:
			break;
		}
		return 0;
	}

	public IDeferPolicy getDeferPolicy60() {
		return mDeferPolicy;
	}

	public boolean isPackageExpired(boolean aIsReboot) {
		return mDeferPolicy.isPackageExpired(aIsReboot);
	}
}
