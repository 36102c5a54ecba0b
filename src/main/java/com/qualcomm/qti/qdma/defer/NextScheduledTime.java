package com.qualcomm.qti.qdma.defer;

/**
 * This class should hold the various attributes of the next scheduled time such as the actual
 * time, and whether it should be handle as a terminal one
 */
public class NextScheduledTime {

	/**
	 * possible values of mMadatoryPkgAction 
	 */
	public static final int DISABLE_REMEIND_ME_LATER = 10; 
	/**
	 * handleAction acts only on DISABLE_REMEIND_ME_LATER. NO_ACTION and any other value change
	 * nothing.
	 */
	public static final int NO_ACTION = 20; 

    /**
     * time until the next alarm, in milliseconds
     */
    public long mNextScheduledTime = 0;
    /**
     * should represent if the already scheduled alarm should be treated at terminal-time
     * 
     * Say if we have a situation, the actual time is past or some user-specified timing like 7pm etc or
     * min/max cutoff occurred, then this notion will enforce to cleanly do the necessary
     * processing (typically actual cleanup of package)
     */
    public boolean mIsTerminalAlarm = false;
    /**
     * if the package is mandatory, and detected by the algorithm, 
     * should this time advise anything like mandatory settings change
     */
    public int mMadatoryPkgAction = NO_ACTION;

	/**
	 * The defaults are zero time, not terminal and NO_ACTION. An algorithm result must overwrite
	 * them to schedule anything.
	 */
	public NextScheduledTime() {
		super();
	};
	
}
