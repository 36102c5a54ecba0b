package com.qualcomm.qti.qdma.defer;

import android.content.Context;
import android.content.Intent;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.Alarm;

/**
 * <p> This class is an implementation of version 6.0 of the defer policy.</p>
 */
public class DeferPolicy60 implements IDeferPolicy {

	// a constant to show tagged log message
	private static String LOG_TAG = "DeferPolicy60";
	// collaboration with to determine context
	private Context mContext;
	// used to persist this object in non-volatile cross-reboot storage
	private PersistentDeferPolicy60 mPersistentDeferPolicy;
	// an alarm to be set on n-minutes
	private Alarm mAlarm;
	
	/**
	 * this method should cancel the already pending alarms if any. 
	 * It is called when a high-priority update is arrived, which necessitates cancelling existing Alarm if any.
	 */
	public void cancelAlarm() {
		if (mAlarm != null)
			mAlarm.stopOneShotAlarm();
	}
	
	/**
	 * this method is invoked when a software package update is discovered
	 * 
	 * @param aContext - is the current context
	 * @param aUpdateType - some information about this upcoming update
	 */
	public DeferPolicy60(Context aContext, int aUpdateType) {
		// The context must be set before retrievePersistentDeferPolicy60 runs, because that method
		// reads the application context from it.
		mContext = aContext;
		// get the persistent policy object
		mPersistentDeferPolicy = retrievePersistentDeferPolicy60(aUpdateType);
		mAlarm = new Alarm(mContext);
	}
	
	/**
	 * This method should return an already in-use Persistent Defer Policy object, or create one
	 * with the passed update type if none already exists.
	 *   
	 * @param aUpdateType - details about the current software delta package update
	 * @return - the existing or created Persistent object
	 */
	private PersistentDeferPolicy60 retrievePersistentDeferPolicy60(int aUpdateType) {
		// The application context must be an ApplicationManager, or this cast throws
		// ClassCastException.
		ApplicationManager ctx = (ApplicationManager) mContext.getApplicationContext();
		PersistentDeferPolicy60 zn = ctx.getPersistentDeferPolicy60();
		// A new object starts with a start time of zero and is not stored here. It is saved only
		// by setStartTime or runAlogrithm.
		if (zn == null) {
			Log.v(LOG_TAG, "retrievePersistentDeferPolicy60 : zn was NULL so allocate with new...this will make start-time as ZERO");
			zn = new PersistentDeferPolicy60(aUpdateType);
		}
		return zn;
	}
	
	/**
	 * This method should store the current persistent object in persistent location, so that it can be retrieved later
	 */
	private void storePersistentDeferPolicy60() {
		ApplicationManager ctx = (ApplicationManager) mContext.getApplicationContext();
		ctx.setPersistentDeferPolicy60(mPersistentDeferPolicy);
	}
	
	/**
	 * This method should remove a persistent object from persistent location, so that it cannot be retrieved for ever.
	 * 
	 * @param aObj - the Persistent object that we need to remove
	 */
	private void removePersistentDeferPolicy60(PersistentDeferPolicy60 aObj) {
		ApplicationManager ctx = (ApplicationManager) mContext.getApplicationContext();
		ctx.removePersistentDeferPolicy60(aObj);
	}
	
	/**
	 * this method is called if reboot is detected, and mandatory alarms can be scheduled
	 */
	public void runAlogrithmReboot() {
		runAlogrithm(true);
	}

	/**
	 * <p>Algorithm for Deferring a DeltaUpdate.</p>
	 * 
	 * <p>
	 * User will have an option to select: Remind me later (defer now;get update notification later<br>
	 * Delete (reject this update forever) <br> Continue Now (imminent install)
	 * </p>
	 * 
	 */	
	public void runAlogrithm(boolean aIsReboot) {
		Log.v(LOG_TAG, "calling " + "runAlogrithm ");
		// get the relevant vars
		int updateType = mPersistentDeferPolicy.getUpdateType();
		long startTime = mPersistentDeferPolicy.getStartTime();
		DeferAlgorithm deferAlgorithm = new DeferAlgorithm(mContext, updateType, startTime, 
										mPersistentDeferPolicy.getDeferAttempt(), aIsReboot);
		// This check comes before a new time is computed. A terminal flag left by the last run
		// means this firing is the cutoff, so the package is deleted and no new alarm is set.
		if (mPersistentDeferPolicy.getTerminal()) {
			// the previous alarm was the terminal one, so remove the package now
			Log.v(LOG_TAG, " Cut-off time reached, so delete the package");
			deletePackageFromDisk();
			return;
		}
		NextScheduledTime nextScheduledTime = deferAlgorithm.getNextScheduledTime_TimeZoneAware();
		if (nextScheduledTime == null) {
				// couldn't get an alarm time
				Log.v(LOG_TAG, " Could not get next scheduled time -- it is null, so delete the package");
				deletePackageFromDisk();
				return;
		}
		// This runs before storePersistentDeferPolicy60, so the remind-me-later flag is saved in
		// the same store.
		handleAction(nextScheduledTime.mMadatoryPkgAction);
		long nextTime = nextScheduledTime.mNextScheduledTime;
		if (nextScheduledTime.mIsTerminalAlarm) {
			// this alarm is already about terminal situation, so the package
			// is removed when it fires
			mPersistentDeferPolicy.setTerminal(true);
		} else {
			mPersistentDeferPolicy.setTerminal(false);
		}
		// The attempt count and terminal flag are stored before the alarm is set, so a reboot
		// before the alarm fires reads the same state.
		mPersistentDeferPolicy.setDeferAttempt(deferAlgorithm.getAttempt());
		storePersistentDeferPolicy60();
		// time is stored as millisec, but the alarm uses seconds
		nextTime = nextTime / 1000;
		Log.v(LOG_TAG, "Next alarm will be shown after " + nextTime + " seconds");
		mAlarm.setOneShotAlarm(nextTime);
	}

	/**
	 * this method should take required action on various Mandatory Package update events
	 * 
	 * @param aMadatoryPkgAction
	 */
	private void handleAction(int aMadatoryPkgAction) {
		switch (aMadatoryPkgAction) {
		case NextScheduledTime.DISABLE_REMEIND_ME_LATER:
			// disable remind-me-later
			mPersistentDeferPolicy.setMandatoryUpdateInitialPeriodOver(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * this method should clean-up the package from disk, and should be called if
	 * user dismisses the option to use the package or the package-acceptability-time has past
	 */
	private void deletePackageFromDisk() {
        // Option 2 is sent as if the user chose to remove the update. Then cleanup clears the
        // persistent state.
        Intent intent = new Intent("com.qualcomm.qti.qdma.UPDATE_SCREEN_EVENT");
		// 2 : user selected to remove the update
		intent.putExtra("UpdateScreenUserSelectedOption", 2); 
		mContext.sendBroadcast(intent);
		cleanup();
	}

	/**
	 * The value is saved at once, which also stores a persistent object that was freshly created.
	 */
	public void setStartTime(long aStarTime) {
		mPersistentDeferPolicy.setStartTime(aStarTime);
		this.storePersistentDeferPolicy60();
	}

	/**
	 * This reloads the stored object, or makes a new one, and changes the type in memory only. The
	 * change is saved at the next setStartTime or runAlogrithm.
	 */
	public void setUpdateType(int aUpdateType) {
		mPersistentDeferPolicy = retrievePersistentDeferPolicy60(aUpdateType);
		mPersistentDeferPolicy.setUpdateType(aUpdateType);
	}

	public int getUpdateType() {
		// Returns 0 when no persistent object is held.
		if (mPersistentDeferPolicy != null) {
			return mPersistentDeferPolicy.getUpdateType();
		} else {
			Log.v(LOG_TAG, "DeferPolicy60::getUpdateType::mPersistentDeferPolicy was NULL");
			return 0;
		}
	}

	public void cleanup() {
		Log.v(LOG_TAG, "cleanup(): removePersistentDeferPolicy60");
		// The stored copy is removed first, then this same instance is reset. Later getters on
		// this policy read zero until a new start time is set.
		this.removePersistentDeferPolicy60(mPersistentDeferPolicy);
		mPersistentDeferPolicy.reset();
	}

	public long getStartTime() {
		long st = 0;
		if (mPersistentDeferPolicy != null) {
			Log.v(LOG_TAG, "getStartTime from persistent store");
			st =  mPersistentDeferPolicy.getStartTime();
		} 
		Log.v(LOG_TAG, "getStartTime returning st="+st);
		return st;
	}

	public boolean shouldDisableRemindMeLater() {
		return mPersistentDeferPolicy.shouldDisableRemindMeLater();
	}

	/**
	 * Builds the algorithm from the same persistent values as runAlogrithm, but schedules and
	 * stores nothing.
	 */
	public boolean isPackageExpired(boolean aIsReboot) {
		// get the relevant vars
		int updateType = mPersistentDeferPolicy.getUpdateType();
		long startTime = mPersistentDeferPolicy.getStartTime();
		DeferAlgorithm deferAlgorithm = new DeferAlgorithm(mContext, updateType, startTime, 
										mPersistentDeferPolicy.getDeferAttempt(), aIsReboot);
		
		return deferAlgorithm.isCutOffReached();
	}
	
}
