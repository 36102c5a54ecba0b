/*
 * Receives ActiveCareTimer's start, pause, resume and finish calls, plus one-second ticks with
 * milliseconds left.
 */
package com.qualcomm.qti.innodme.util;

public interface ICountDownTimerListener {
    void onCountDownTimerStart();
    void onCountDownTimerResume();
    void onCountDownTimerPause();
    void onCountDownTimerTick(long aTimerLeftInMillis);
    void onCountDownTimerFinish();
}
