/*
 * Integer codes stored in ActiveCareTimer's mState, which isStarted, isPaused and isResumed
 * compare against.
 */
package com.qualcomm.qti.innodme.util;

class ActiveCareTimerState {

    // Various states of ActiveCareTimer
    public static final int TIMER_STATE_INITIALISED = 0;

    public static final int TIMER_STATE_STARTED = 1;

    public static final int TIMER_STATE_PAUSED = 2;

    public static final int TIMER_STATE_RESUMED = 3;

}
