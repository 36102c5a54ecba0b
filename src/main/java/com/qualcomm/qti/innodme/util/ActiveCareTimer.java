package com.qualcomm.qti.innodme.util;

import android.os.CountDownTimer;

/**
 * One shared timer instance. Its countdown ticks every 1000 ms and reports to one listener.
 */
public class ActiveCareTimer {

    // Interval to get ticked on every second.
    private static final long COUNTDOWN_MILLIS = 1000;

    private static ActiveCareTimer mActiveCareTimer = null;

    private ICountDownTimerListener mICountDownTimerListener;

    private ActiveCareCountDownTimer mActiveCareCountDownTimer;

    // Total time at which Timer should been created
    private long mDurationInMillis;

    // Time remaining at any specific instance
    private long mTimeRemaining;

    // Represents different states of the Timer i.e. Started/Paused/Resumed
    private int mState;

    private ActiveCareTimer(ICountDownTimerListener aICountDownTimerListener, long aDurationInMillis) {
        mICountDownTimerListener = aICountDownTimerListener;
        mActiveCareCountDownTimer = null;
        mDurationInMillis = aDurationInMillis;
        mTimeRemaining = 0;
        mState = ActiveCareTimerState.TIMER_STATE_INITIALISED;
    }

    /**
     * Listener and duration are only used on the first call. Later calls return the existing timer
     * with its original arguments until delete() runs.
     */
    public static ActiveCareTimer instance(ICountDownTimerListener aICountDownTimerListener, long aDurationInMillis) {
        if (mActiveCareTimer == null) {
            mActiveCareTimer = new ActiveCareTimer(aICountDownTimerListener, aDurationInMillis);
        }
        return mActiveCareTimer;
    }

    /**
     * Clears the shared instance so the next instance() call builds a new timer, and cancels any
     * running countdown.
     */
    public void delete() {
        mActiveCareTimer = null;
        if (mActiveCareCountDownTimer != null) {
            mActiveCareCountDownTimer.cancel();
            mActiveCareCountDownTimer = null;
        }
    }

    public void start() {
        mState = ActiveCareTimerState.TIMER_STATE_STARTED;
        doStartCountDownTimer(mDurationInMillis);
        mICountDownTimerListener.onCountDownTimerStart();
    }

    public void pause() {
        mState = ActiveCareTimerState.TIMER_STATE_PAUSED;
        if (mActiveCareCountDownTimer != null) {
            mActiveCareCountDownTimer.cancel();
            mActiveCareCountDownTimer = null;
        }
        mICountDownTimerListener.onCountDownTimerPause();
    }

    public void resume() {
        if (!isPaused()) {
            // Resume only if it is paused
            return;
        }
        mState = ActiveCareTimerState.TIMER_STATE_RESUMED;
        if (mTimeRemaining == 0) {
            // If time remaining is zero while pause (which generally happen
            // when pause is done when timer is created and not yet started)
            // This will restart the timer from beginning if it is paused from start i.e. timeRemaining is 0
            // if timer is paused from somewhere then it resumes from there on
            mTimeRemaining = mDurationInMillis;
        }
        doStartCountDownTimer(mTimeRemaining);
        mICountDownTimerListener.onCountDownTimerResume();
    }

    public boolean isStarted() {
        return mState == ActiveCareTimerState.TIMER_STATE_STARTED;
    }

    public boolean isPaused() {
        return mState == ActiveCareTimerState.TIMER_STATE_PAUSED;
    }

    public boolean isResumed() {
        return mState == ActiveCareTimerState.TIMER_STATE_RESUMED;
    }

    /**
     * A CountDownTimer has a fixed length, so each start or resume builds a new one for the given
     * duration.
     */
    private void doStartCountDownTimer(long aTotalDuration) {
        if (mActiveCareCountDownTimer != null) {
            mActiveCareCountDownTimer.cancel();
            mActiveCareCountDownTimer = null;
        }
        mActiveCareCountDownTimer = new ActiveCareCountDownTimer(aTotalDuration, COUNTDOWN_MILLIS);
        if (mActiveCareCountDownTimer != null) {
            mActiveCareCountDownTimer.start();
        }
    }

    private class ActiveCareCountDownTimer extends CountDownTimer {

        public ActiveCareCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mICountDownTimerListener.onCountDownTimerFinish();
            // Once finished there is nothing left for pause() to cancel. mState keeps its last
            // value.
            mActiveCareCountDownTimer = null;
        }

        @Override
        public void onTick(long aMillisUntilFinished) {
            mICountDownTimerListener.onCountDownTimerTick(aMillisUntilFinished);
            // Only ticks update this. E.g. with a 30000 ms duration, pausing after a tick of 12000
            // makes resume count down from 12000.
            mTimeRemaining = aMillisUntilFinished;
        }
    }
}
