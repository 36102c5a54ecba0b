/*
 * Versioned defer-policy contract that Deferrer reaches through a strategy: DeferPolicy60
 * schedules alarms and persists state, while DeferPolicy61 does nothing in every method.
 */
package com.qualcomm.qti.qdma.defer;

public interface IDeferPolicy {

	public void cancelAlarm();
	
	public void runAlogrithm(boolean aIsReboot);

	public void setStartTime(long aStarTime);
	
	public void setUpdateType(int aUpdateType);

	public void cleanup();

	/**
	 * Zero means no start time is set; Deferrer's validate and getStartTime both depend on that.
	 */
	public long getStartTime();

	public boolean shouldDisableRemindMeLater();
	
	public void runAlogrithmReboot();

	public int getUpdateType();

	public boolean isPackageExpired(boolean aIsReboot);


}
