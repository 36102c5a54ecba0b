package com.qualcomm.qti.qdma.mgmtree;

import com.qualcomm.qti.qdma.mgmtree.IMgmTreeCallback;

/** The management tree and session calls that MgmTreeService offers to bound clients. */
interface IMgmTree {
    boolean unregisterCallback(IMgmTreeCallback callback);
    boolean registerCallback(IMgmTreeCallback callback);
    String mgmTreeAction(String action, String path, String value);
    boolean isDMEInitialized();
    boolean startPeriodicCISession();
    boolean isSessionRunning();
    String getTargetDate();
    String[] onGetDeviceInfo();
}
