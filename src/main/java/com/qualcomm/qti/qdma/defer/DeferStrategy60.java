package com.qualcomm.qti.qdma.defer;

/**
 * <p>This class implements Strategy pattern to determine the version CLASS that is to be invoked.</p>
 */
public class DeferStrategy60 implements IDeferStrategy {

	// an instance of Defer Policy to which other methods of this class will be delegated
    private IDeferPolicy mDeferPolicy = null;
	
    /**
     * This method is expected to schedule the next Alarm, throwing no exception.
     * @param aPolicy - an object to DeferPolicy60 class
     */
    public void execute(IDeferPolicy aPolicy) {
    	// Each call replaces the held policy; the field keeps only the last one passed.
    	mDeferPolicy = aPolicy;
    	// false marks a normal run; the reboot path passes true through runAlogrithmReboot.
    	mDeferPolicy.runAlogrithm(false);
    }

    /**
     * This method is expected to cleanup persistent storage, internal state and the 
     * downloaded package itself.
     * @param aPolicy - an object to DeferPolicy60 class
     */
    public void cleanup(IDeferPolicy aPolicy) {
    	mDeferPolicy = aPolicy;
    	mDeferPolicy.cleanup();
    }

    /**
     * This method should again schedule the alarm after a reboot, throwing no exception
     */
	public void executeReboot(IDeferPolicy aPolicy) {
		mDeferPolicy = aPolicy;
		mDeferPolicy.runAlogrithmReboot();
	}

}
