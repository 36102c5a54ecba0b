/*
 * Reads the Widevine DRM security level through MediaDrm and writes it as UTF-8 text to a file in
 * client 3's shared directory. getSecurityLevel deletes any earlier file, then a timer task runs
 * once per second: each run opens a fresh MediaDrm, writes the level, and stops the timer on
 * success, on an unsupported scheme or I/O error, or once the run count passes the limit. An
 * IllegalStateException only leads to another attempt. mMediaDrm and mTimer are changed from the
 * timer thread by release and stop.
 */
package com.qualcomm.qti.qdma.collector;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WidevineCollector {

    private static final String LOG_TAG = "WidevineCollector";

    private static final int QDMASTATSD_STATIC_CLIENTID = 3;
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    private static final String WIDEVINE_STATS_FILENAME = "wvstats.tmp";
    private static WidevineCollector mInstance = null;
    private MediaDrm mMediaDrm = null;
    private Timer mTimer = null;
    private String mFilePath = null;

    /**
     * Counts runs across the object's life and is not reset when getSecurityLevel is called again.
     */
    private int nRetry = 0;
    private static final int WIDEVINE_RETRY = 30;
    private static final int WIDEVINE_RETRY_INTERVAL_MS = 1000;

    /**
     * Created on the first call and reused afterwards.
     */
    public static WidevineCollector getInstance() {

        if (mInstance == null)
            mInstance = new WidevineCollector();

        return mInstance;
    }

    private WidevineCollector() {
        // The path is fixed here; a null directory leaves mFilePath null, and getSecurityLevel
        // then returns at once.
        File dirShared =  Dropbox.getInstance().getClientSharedDirectory(String.valueOf(QDMASTATSD_STATIC_CLIENTID));
        if (null == dirShared) {
            Log.e(LOG_TAG, "[ERROR] shared directory is null");
            mFilePath = null;
        } else {
            mFilePath = dirShared.getAbsolutePath() + "/" + WIDEVINE_STATS_FILENAME;
        }
    }

    public void getSecurityLevel() {
        if (null == mInstance || null == mFilePath) {
            Log.e(LOG_TAG, "[ERROR] instance or file path is null");
            return;
        }

        File file = new File(mFilePath);
        // Removing the old file means a file exists afterwards only if one of these runs writes
        // it.
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "[WARNING] Failed to remove " + WIDEVINE_STATS_FILENAME);
        }

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    release();
                    mMediaDrm = new MediaDrm(WIDEVINE_UUID);

                    Log.i(LOG_TAG,"mMediaDrm=" + String.valueOf(mMediaDrm));

                    if (setSecurityLevel()) { // succeed
                        stop();
                    }
                } catch (UnsupportedSchemeException | IOException e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                    stop();
                } catch (IllegalStateException e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                } finally {
                    // Runs after every attempt, successful or not; nRetry reaches 31 on the 31st
                    // run, so at most 31 attempts happen.
                    if (++nRetry > WIDEVINE_RETRY) {
                        stop();
                    }
                }
            }
        };

        mTimer = new Timer();
        // First run at once, then every 1000 ms; stop cancels the timer from inside the task,
        // which Timer permits.
        mTimer.scheduleAtFixedRate(tt, 0, WIDEVINE_RETRY_INTERVAL_MS);
    }

    private void release() {
        // mMediaDrm is cleared in finally even when close throws, so the next attempt always opens
        // a new instance.
        try {
            if (null != mMediaDrm) {
                mMediaDrm.close();
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        } finally {
            mMediaDrm = null;
        }
    }

    private void stop() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        release();
    }

    private boolean setSecurityLevel() throws IOException {
        boolean bResult = true;
        String strSecurityLevel = mMediaDrm.getPropertyString("securityLevel");
        // A missing or empty property is written as "none".
        if (null == strSecurityLevel || strSecurityLevel.length() < 1) {
            strSecurityLevel = "none";
        }

        File file = new File(mFilePath);
        OutputStreamWriter osw = null;

        try
        {
            // FileOutputStream creates or truncates the file; an IOException from flush or close
            // in the finally block reaches run and stops the timer.
            osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
            osw.write(strSecurityLevel);
            Log.d(LOG_TAG, strSecurityLevel + " was written to " + file.getAbsolutePath());
        }
        catch (IOException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            bResult = false;
        }
        finally
        {
            if (null != osw) {
                try {
                    osw.flush();
                } finally {
                    osw.close();
                }
            }
        }

        return bResult;
    }
}
