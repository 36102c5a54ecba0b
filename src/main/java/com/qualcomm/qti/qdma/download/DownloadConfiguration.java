/*
 * Reads the download timer's minute and second settings as long values through
 * ConfigResourceUtil.getLong, keyed by string resource ids, using the Context passed in on each
 * call.
 */
package com.qualcomm.qti.qdma.download;

import android.content.Context;

import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;

public class DownloadConfiguration {

    public static long STR_DOWNLOAD_TIMER_MINUTES(Context cxt) {
        int key = R.string.STR_DOWNLOAD_TIMER_MINUTES;
        return ConfigResourceUtil.getLong(cxt, key);
    }

    public static long STR_DOWNLOAD_TIMER_SECONDS(Context cxt) {
        int key = R.string.STR_DOWNLOAD_TIMER_SECONDS;
        return ConfigResourceUtil.getLong(cxt, key);
    }

}
