/*
 * Single-method callback reporting a transfer's result text, status code and response size.
 */
package com.qualcomm.qti.qdma.transfer;

public interface QDMATransferRequestCB {
    void resultCBMethod(Object text, int statusCode, int responseSize);
}
