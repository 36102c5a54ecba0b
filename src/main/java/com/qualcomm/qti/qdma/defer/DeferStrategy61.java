package com.qualcomm.qti.qdma.defer;

/**
 * All three calls are no-ops, so no alarm or cleanup happens.
 */
public class DeferStrategy61 implements IDeferStrategy {

	public void execute(IDeferPolicy aPolicy) {
		// do nothing
	}

	public void cleanup(IDeferPolicy aPolicy) {
		// do nothing
	}

	public void executeReboot(IDeferPolicy aPolicy) {
		// do nothing
	}

}
