package com.qualcomm.qti.qdma.mgmtree;

/** Told by MgmTreeService when a management session has finished. */
interface IMgmTreeCallback {
    void onSessionFinished();
}
