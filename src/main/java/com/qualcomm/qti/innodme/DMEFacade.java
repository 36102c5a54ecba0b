package com.qualcomm.qti.innodme;

import com.qualcomm.qti.innodme.util.Log;

/**
 * This is a facade class of DMengine, and also support DME callback processing
 */
public final class DMEFacade {

    private static final String LOG_TAG = "DMEFacade";

    /**
     * Only THREAD requests in devCtl run without this handle. reportStatus, displayAlert,
     * displayAlert_Fumo, QDMAFileTransferer and every other devCtl call use it without a null
     * check, so registerDmeCallback must come first or they throw NullPointerException.
     */
    private static IDMECallback mDmeCallbackHandle = null;
    private static DMEngineInitParams mDmeInitParams = null;
    private static boolean mDmeRunning = false;

    /**
     * Only saves the arguments as init parameters; the engine itself is started
     * by startEngineNative().
     *
     * @param aCoopMode TRUE for embedded in coop mode; FALSE for standalone application.
     * @param aWorkingDir working path
     * @param aTreeStorageId device path id of target's device tree storage.
     * @param aRecoveryStorageId device path id of target's device recovery storage.
     * @return always TRUE.
     */
    public static boolean initEngineNative(
            boolean aCoopMode,
            String aWorkingDir,
            String aTreeStorageId,
            String aRecoveryStorageId) {
        // NOTE: only save the argumens to init parameters,
        // don't perform a time cost operation
        mDmeInitParams = new DMEngineInitParams(
                aCoopMode,
                aWorkingDir,
                aTreeStorageId,
                aRecoveryStorageId);
        // No argument is checked here; problems only show up when startEngineNative runs
        // doInitEngineNative.
        return true;
    }

    /**
     * Starts the engine with the saved init parameters if it is not running yet.
     *
     * @return TRUE if the engine is running; FALSE otherwise.
     */
    public static synchronized boolean startEngineNative() {
        // Saved params are used for at most one start attempt. A second call while running, or
        // after a failed start, just returns the current state.
        if (!mDmeRunning && mDmeInitParams != null) {
            mDmeRunning = doInitEngineNative(mDmeInitParams.mCoopMode,
                    mDmeInitParams.mWorkingDir,
                    mDmeInitParams.mTreeStorageId,
                    mDmeInitParams.mRecoveryStorageId);
            // The params are cleared even when doInitEngineNative returns false, so retrying needs
            // a new initEngineNative call first.
            mDmeInitParams = null;
        }
        return mDmeRunning;
    }

    /**
     *  release the resource to DME instance and mark the engine as not running.
     */
    public static void exitEngineNative() {
        // After exit, startEngineNative does nothing until initEngineNative saves params again,
        // because the last start cleared them.
        doExitEngineNative();
        mDmeRunning = false;
    }

    /**
     *  start such a SyncML DM session for this type
     *
     * @param sessType  session type
     * @param param app specific session parameter, in UTF8 string form. NULL is replaced
     *        by "skip".
     */
    public static void startSessionNative(int sessType, byte[] param) {
        if (null == param) {
            Log.i(LOG_TAG, "param is null, set it to skip");
            String skip = "skip";
            // getBytes() uses the platform default charset; for this ASCII text it gives the four
            // bytes of "skip".
            param = skip.getBytes();
        }
        doStartSessionNative(sessType, param);
    }

    /**
     * return the number of concurrent sessions started.
     *
     * @return the number of concurrent sessions started
     */
    public static int numberOfSessionsNative() {
        return doNumberOfSessionsNative();
    }

    /**
     * Post an event to DMengine.
     *
     * @param evtCode event code
     * @param param app specific parameter, in UTF8 string form
     */
    public static void postEventNative(int evtCode, byte[] param) {
        doPostEventNative(evtCode, param);
    }

    /**
     * Process an NI User session response.
     */
    public static void notifyUserResponseNative(int evtCode, byte[] param) {
        doNotifyUserResponseNative(evtCode, param);
    }

    /**
     * native impl of runThread()
     */
    public static void runThreadNative(byte[] param) {
        doRunThreadNative(param);
    }

    /**
     * start QDMA File service.
     */
    public static boolean startQdmaFileServiceNative() {
        Log.i(LOG_TAG, "=== startQdmaFileServiceNative ===");
        return doStartQdmaFileServiceNative();
    }

    /**
    * get Cancel callback
    */
    public static byte[] getCancelCallbackNative() {
        return doGetCancelCallbackNative();
    }

    public static String getBuildInfoNative() {
        return doGetBuildInfoNative();
    }

    public static String getQdmaDropboxRootPathNative() {
        return doGetQdmaDropboxRootPathNative();
    }

    public static String getFwVNative() {
        return doGetFwVNative();
    }

    public static String getPkgPathNative() {
        return doGetPkgPathNative();
    }

    public static boolean isPkgExisting() {
        return isPkgExistingNative();
    }

    public static String mtreeGetNative(String uri) {
        return doMtreeGetNative(uri);
    }

    public static int mtreeExecNative(String uri, String serverId) {
        return doMtreeExecNative(uri, serverId);
    }

    public static int mtreeDeleteNative(String uri) {
        return doMtreeDeleteNative(uri);
    }

    public static int mtreeSetNative(String uri, String value, int format, boolean isAdd) {
        return doMtreeSetNative(uri, value, format, isAdd);
    }

    public static void QDMAFileTransferResponseNative(String retStr, byte[] param) {
        doQDMAFileTransferResponseNative(retStr, param);
    }

    /**
     * @param aHandle application context for DME callback
     */
    public static void registerDmeCallback(IDMECallback aHandle) {
        mDmeCallbackHandle = aHandle;
    }

    /**
     * The common factor of all callbacks. THREAD requests are handled here,
     * everything else is forwarded to the registered callback.
     *
     * @param prop a method name
     * @param cmd parameter for the property
     * @param param in UTF8 string form.
     *
     * @return the callback's result; for THREAD the thread id in hex, or null for an unknown cmd
     */
    public static byte[] devCtl(String prop, String cmd, byte[] param) {
        // Every cmd except GETRESPONSEBODY is logged. param is printed as an array reference, not
        // its content.
        if (!cmd.equals("GETRESPONSEBODY")) {
            Log.i(LOG_TAG, "devCtl: prop=" + prop + ",cmd=" + cmd + ",param=" + param);
        }

        // THREAD is handled here and never reaches the callback. Only "self" and "create" are
        // known; any other cmd returns null.
        if (prop.compareTo("THREAD") == 0) {
            if (cmd.equals("self")) {
                Thread t = Thread.currentThread();
                // The id is lowercase hex without leading zeros, e.g. thread id 26 gives "1a".
                return Long.toHexString(t.getId()).getBytes();
            } else if (cmd.equals("create")) {
                // The new thread runs runThreadNative with the caller's bytes. Its id is returned
                // right after start(), before the native work finishes.
                final byte[] threadParam = param;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Log.i(LOG_TAG, "=== runThreadNative ===");
                            DMEFacade.runThreadNative(threadParam);
                            Log.i(LOG_TAG, "=== runThreadNative done ===");
                        } catch (Throwable e) {
                            Log.e(LOG_TAG, android.util.Log.getStackTraceString(e));
                        }
                    }
                };
                t.start();
                return Long.toHexString(t.getId()).getBytes();
            }
            return null;
        }

        // Every property other than THREAD goes to the registered callback.
        return mDmeCallbackHandle.devCtl(prop, cmd, param);
    }

    /**
     * Report the session status.
     *
     * @param statusCode   Status code.
     * @param param        Context dependent of the DMengine. UTF8 string.
     */
    public static void reportStatus(int statusCode, byte[] param) {
        mDmeCallbackHandle.reportStatus(statusCode, param);
    }

    /**
     * Display user dialog based on the SyncML definition.
     */
    public static byte[] displayAlert(short alertType,
            String prompt, String[] items, String defResp, int minDT, int maxDT, int maxLen,
            short it, short et) {
        return mDmeCallbackHandle.displayAlert(alertType, prompt, items, defResp, minDT, maxDT, maxLen, it, et);
    }

    public static byte[] displayAlert_Fumo(short alertType,
            String prompt, String[] items, String defResp, int minDT, int maxDT, int maxLen,
            short it, short et, String alertDesc, String updatePkgName, String vendorName,
            String DDDesc, int updateTime, int pkgSize, int pkgSeverity) {
        return mDmeCallbackHandle.displayAlert_Fumo(alertType, prompt, items, defResp, minDT, maxDT, maxLen,
                it, et, alertDesc, updatePkgName, vendorName, DDDesc, updateTime, pkgSize, pkgSeverity);
    }

    /**
     * Forwards a file transfer request to the registered callback.
     */
    public static int QDMAFileTransferer(String execUri, String dmCorr, String selectedIdxs, byte[] pcb) {
        return mDmeCallbackHandle.QDMAFileTransferer(execUri, dmCorr, selectedIdxs, pcb);
    }

    private static native boolean doInitEngineNative(
            boolean coopMode,
            String workingDir,
            String treeStorageId,
            String recoveryStorageId);

    private static native void doExitEngineNative();

    private static native void doStartSessionNative(int sessType, byte[] param);

    private static native int doNumberOfSessionsNative();

    private static native void doPostEventNative(int evtCode, byte[] param);

    private static native void doNotifyUserResponseNative(int evtCode, byte[] param);

    private static native void doRunThreadNative(byte[] param);

    private static native boolean doStartQdmaFileServiceNative();

    private static native byte[] doGetCancelCallbackNative();

    private static native String doGetBuildInfoNative();

    private static native String doGetQdmaDropboxRootPathNative();

    private static native String doGetFwVNative();

    private static native String doGetPkgPathNative();

    private static native boolean isPkgExistingNative();

    private static native String doMtreeGetNative(String uri);

    private static native int doMtreeExecNative(String uri, String serverId);

    private static native int doMtreeDeleteNative(String uri);

    private static native int doMtreeSetNative(String uri, String value, int format, boolean isAdd);

    private static native void doQDMAFileTransferResponseNative(String retStr, byte[] param);

    /**
     * Holds initEngineNative arguments until startEngineNative uses them.
     */
    private static class DMEngineInitParams {
        boolean mCoopMode;
        String mWorkingDir;
        String mTreeStorageId;
        String mRecoveryStorageId;

        DMEngineInitParams(
                boolean aCoopMode,
                String aWorkingDir,
                String aTreeStorageId,
                String aRecoveryStorageId) {

            mCoopMode = aCoopMode;
            mWorkingDir = aWorkingDir;
            mTreeStorageId = aTreeStorageId;
            mRecoveryStorageId = aRecoveryStorageId;
        }
    }

}
