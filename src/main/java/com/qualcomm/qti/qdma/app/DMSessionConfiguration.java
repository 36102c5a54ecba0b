package com.qualcomm.qti.qdma.app;

import android.content.Context;

import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;

/**
 * Configuration for DM sessions.
 */
public class DMSessionConfiguration
{
    /**
     * Get post-call timer value
     * @param context the context
     * @return post-call timer in minutes
     */
    public static long STR_POSTCALL_TIMER_MINUTES(Context context) {
        // Method names match the string resource keys they read. ConfigResourceUtil turns the
        // resource into a long, so the unit is whatever the resource holds.
        int key = R.string.STR_POSTCALL_TIMER_MINUTES;
        return ConfigResourceUtil.getLong(context, key);
    }

    /**
     * Get post-call timer value
     * @param context the context
     * @return post-call timer in seconds
     */
    public static long STR_POSTCALL_TIMER_SECONDS(Context context) {
        int key = R.string.STR_POSTCALL_TIMER_SECONDS;
        return ConfigResourceUtil.getLong(context, key);
    }
}
