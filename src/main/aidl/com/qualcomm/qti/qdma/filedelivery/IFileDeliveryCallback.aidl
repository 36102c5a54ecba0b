package com.qualcomm.qti.qdma.filedelivery;

/** Told by FileDeliveryService when a file delivery session has ended, with the result action. */
interface IFileDeliveryCallback {
    void onSessionFinished(String action);
}
