package com.qualcomm.qti.qdma.defer;

/**
 * Every method here is a no-op. getStartTime returns 0, so Deferrer.validate would always be false
 * with this policy.
 */
public class DeferPolicy61 implements IDeferPolicy {

	public void cancelAlarm() {
		// do nothing - DEFER VERSION 6.1
	}

	public void runAlogrithm(boolean aIsReboot) {
		// do nothing - DEFER VERSION 6.1
	}

	public void setStartTime(long aStarTime) {
		// do nothing - DEFER VERSION 6.1
	}

	public void setUpdateType(int aUpdateType) {
		// do nothing - DEFER VERSION 6.1
	}

	public void cleanup() {
		// do nothing - DEFER VERSION 6.1
	}

	public long getStartTime() {
		// do nothing - DEFER VERSION 6.1
		return 0;
	}

	public boolean shouldDisableRemindMeLater() {
		// do nothing - DEFER VERSION 6.1
		return false;
	}

	public void runAlogrithmReboot() {
		// do nothing - DEFER VERSION 6.1
	}

	public int getUpdateType() {
		// do nothing - DEFER VERSION 6.1
		return 0;
	}

	public boolean isPackageExpired(boolean aIsReboot) {
		// do nothing - DEFER VERSION 6.1
		return false;
	}

}
