/*
 * Static logging front end. initLog must run before any logging call, since it alone sets
 * logutils; it also builds a single-thread executor and fixes level. Each e, w, i, d or v call
 * prints to the console through LogUtils at once, then queues a task that writes the same entry,
 * tagged "QDMA:" plus the tag, through a Logger created lazily on the executor thread. close
 * drains the queue and closes the Logger; with no executor, queued writes are dropped.
 */
package com.qualcomm.qti.innodme.util;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Log {

    public static final int IPTH_LOG_PANIC = 0;
    public static final int IPTH_LOG_CRITICAL = 1;
    public static final int IPTH_LOG_WARNING = 2;
    public static final int IPTH_LOG_INFO = 3;
    public static final int IPTH_LOG_VERBOSE = 4;
    private static LogUtils logutils;
    /**
     * IPTH level that gates d and v; after initLog it always equals the level LogUtils reports as
     * configured.
     */
    public static int level;

    private static Context mAppContext = null;
    private static Logger mLogger = null;
    private static ExecutorService mExecutorService = null;

    public static synchronized void initLog(Context appContext, int l) {
        mAppContext = appContext;
        mExecutorService = Executors.newSingleThreadExecutor();
        logutils = LogUtils.getmInstance();
        logutils.init(l);
        int configuredLevel = logutils.getConfiguredLogLevel();
        // Both branches store configuredLevel, so the argument matters only through logutils.init.
        // Example: a DEBUG console threshold gives IPTH_LOG_VERBOSE (4), so d and v are emitted.
        if(l == configuredLevel) {
            level = l;
        } else {
            level = configuredLevel;
        }
        android.util.Log.d("QDMA:Log", "initLog - level : " + level);
    }

    public static synchronized void close() {
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                // Waits up to 3 s for queued writes, then interrupts any still running and waits 1
                // s more; exceptions here are ignored so the Logger is still closed.
                if (!mExecutorService.awaitTermination(3, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                    mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // NOOP
            }
            mExecutorService = null;
        }
        if (mLogger != null) {
            mLogger.close();
            mLogger = null;
        }
        mAppContext = null;
    }

    /**
     * Shares the class lock with initLog and close, so a task is never handed to an executor that
     * close has shut down but not yet cleared; with no executor the task is dropped.
     */
    private static synchronized void submit(Runnable task) {
        if(mExecutorService != null) {
            mExecutorService.submit(task);
        }
    }

    /**
     * Called only from queued tasks, so it runs on the executor's single thread and creates the
     * Logger on first use; it returns null while no executor exists.
     */
    private static Logger getLogger() {
        if(mExecutorService != null && mLogger == null) {
            mLogger = Logger.get(mAppContext);
        }
        return mLogger;
    }

    public static void e(final String logTag, final String alogMessage) {
        // A null tag or message skips only the console write; the file write is still queued.
        if (logTag != null && alogMessage != null) {
            logutils.e(logTag, alogMessage);
        }
        submit(new Runnable(){
            @Override
            public void run(){
                Logger logger = getLogger();
                if (logger != null) {
                    logger.error("QDMA:" + logTag, alogMessage);
                }
            }
        });
    }

    public static void w(final String logTag, final String alogMessage) {
        if (logTag != null && alogMessage != null) {
            logutils.w(logTag, alogMessage);
        }
        submit(new Runnable(){
            @Override
            public void run(){
                Logger logger = getLogger();
                if (logger != null) {
                    logger.warning("QDMA:"+ logTag, alogMessage);
                }
            }
        });
    }

    public static void i(final String logTag, final String alogMessage) {
        if (logTag != null && alogMessage != null) {
            logutils.i(logTag, alogMessage);
        }
        submit(new Runnable(){
            @Override
            public void run(){
                Logger logger = getLogger();
                if (logger != null) {
                    logger.info("QDMA:" + logTag, alogMessage);
                }
            }
        });
    }

    public static void d(final String logTag, final String alogMessage) {
        // d and v are dropped entirely, console and file, unless level exceeds IPTH_LOG_INFO.
        if(!isDebugLogRequired()) return;
        if (logTag != null && alogMessage != null) {
            logutils.d(logTag, alogMessage);
        }
        submit(new Runnable(){
            @Override
            public void run(){
                Logger logger = getLogger();
                if (logger != null) {
                    logger.debug("QDMA:" + logTag, alogMessage);
                }
            }
        });
    }

    public static void v(final String logTag, final String alogMessage) {
        if(!isDebugLogRequired()) return;
        if (logTag != null && alogMessage != null) {
            logutils.v(logTag, alogMessage);
        }
        submit(new Runnable(){
            @Override
            public void run(){
                Logger logger = getLogger();
                if (logger != null) {
                    logger.verbose("QDMA:" + logTag, alogMessage);
                }
            }
        });
    }

    public static boolean isDebugLogRequired() {
        return level > IPTH_LOG_INFO;
    }
}
