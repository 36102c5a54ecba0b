package com.qualcomm.qti.qdma.defer;

import java.io.Serializable;

/**
 * <p> This class holds the persistent state of version 6.0 of the defer policy.</p>
 */
@SuppressWarnings("serial")
public class PersistentDeferPolicy60 implements Serializable {

	// constants
	/**
	 * used to distuinguish Serializable instances 
	 */
	public final static long serialVersionUID = 
		"com.qualcomm.qti.qdma.defer.PersistentDeferPolicy60".hashCode();
	// the actual start time
	private long mStartTime;
	// the update type
	private int mUpdateType;
	// the number of times software package availability was deferred
	private int mDeferAttempt;
	// indicates if the computed Next Alarm is terminal
	private boolean mIsTerminal;
	/**
	 * for mandatory updates, Remind me later is displayed only during the initial period
	 */
	private boolean mMandatoryUpdateInitialPeriodOver;
	
	/**
	 * 
	 * @param aUpdateType - the AC software package type
	 */
	public PersistentDeferPolicy60(int aUpdateType) {
		mUpdateType = aUpdateType;
		mDeferAttempt = 0;
		mStartTime = 0;
		mIsTerminal = false;
		mMandatoryUpdateInitialPeriodOver = false;
	}
	/**
	 * default
	 */
	public PersistentDeferPolicy60() {
		mDeferAttempt = 0;
		mUpdateType = 0;
		mStartTime = 0;
		mIsTerminal = false;
		mMandatoryUpdateInitialPeriodOver = false;
	}	
	
	/**
	 * this method should set the start time for the current software package
	 * @param aStartTime - the starting time
	 */
	public void setStartTime(long aStartTime) {
		mStartTime = aStartTime;
	}
	
	/**
	 * this method should return the internally stored start time of the package
	 * @return - the start time, or ZERO if not set
	 */
	public long getStartTime() {
		// Zero means not set. Deferrer.validate and Deferrer.getStartTime rely on this.
		return mStartTime;
	}
	
	public int getDeferAttempt() {
		return mDeferAttempt;
	}
	
	public int getUpdateType() {
		return mUpdateType;
	}
	
	public void setDeferAttempt(int aDeferAttempt) {
		mDeferAttempt = aDeferAttempt;
	}
	
	public void setUpdateType(int aUpdateType) {
		mUpdateType = aUpdateType;
	}
	
	/**
	 * this method should set all instance vars to their default value 
	 */
	public void reset() {
		// The update type is cleared too, so shouldDisableRemindMeLater returns false after a
		// reset.
		mDeferAttempt = 0;
		mUpdateType = 0;
		mStartTime = 0;
		mIsTerminal = false;
		mMandatoryUpdateInitialPeriodOver = false;
	}
	
	public void setTerminal(boolean b) {
		mIsTerminal = b; 
	}
	
	public boolean getTerminal() {
		return mIsTerminal; 
	}
	
	public void setMandatoryUpdateInitialPeriodOver(boolean b) {
		mMandatoryUpdateInitialPeriodOver = b; 
	}
	
	public boolean getMandatoryUpdateInitialPeriodOver() {
		return mMandatoryUpdateInitialPeriodOver; 
	}
	
	public boolean shouldDisableRemindMeLater() {
		boolean shouldDisable = false;
		// 20 : mandatory update
		if (mUpdateType == 20 && mMandatoryUpdateInitialPeriodOver) {
			shouldDisable = true;
		}
		return shouldDisable;
	}	
}
