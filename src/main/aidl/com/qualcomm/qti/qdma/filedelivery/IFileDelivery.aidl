package com.qualcomm.qti.qdma.filedelivery;

import com.qualcomm.qti.qdma.filedelivery.IFileDeliveryCallback;

/** The upload and download requests that FileDeliveryService takes from bound clients. */
interface IFileDelivery {
    boolean unregisterCallback(IFileDeliveryCallback cb);
    boolean registerCallback(IFileDeliveryCallback cb);
    boolean upload(int clientId, int connType, long requestTimer, long connTimer);
    boolean download(int clientId, String version, String key, int requestType, int conn_type, long requestTimer, long connTimer);
}
