package com.qualcomm.qti.qdma.defer;

/**
 * <p>This class implements Strategy pattern to determine the version CLASS that is to be invoked.</p>
 */
public interface IDeferStrategy {

	/**
     * This method is expected to schedule the next Alarm.
     * @param aPolicy - an object to DeferPolicy60 class
     */
	public void execute(IDeferPolicy aPolicy);
	
    /**
     * This method is expected to cleanup persistent storage, internal state and the 
     * downloaded package itself.
     * @param aPolicy - an object to DeferPolicy60 class
     */
	public void cleanup(IDeferPolicy aPolicy);

	/**
     * This method should again schedule the alarm after a reboot, throwing no exception
     */
	public void executeReboot(IDeferPolicy aPolicy);
	
}
