/*
 * Serializable record of one transfer request: its tag, client, request type, connection type,
 * sender and correlator, plus the result code and a flag telling whether a result has arrived.
 */
package com.qualcomm.qti.qdma.transfer;

import java.io.Serializable;

public class QDMATransferResponse implements Serializable{
    private String tagName;
    private int resultCode;
    private boolean getResponsed;
    private String clientId;
    private int requestType;
    private int requestSender;
    private String combineResult;
    private int connType;
    private String correlator;

    /**
     * The dlType argument is stored as connType and is what getConnType returns.
     */
    public QDMATransferResponse(String tagName,String clinetid, int reqType, int dlType, int reqSender, int resCode,
            boolean getRes, String correl) {
        resultCode = 0;
        getResponsed = false;
        this.tagName = tagName;
        this.resultCode = resCode;
        this.getResponsed = getRes;
        this.correlator = correl;
        this.clientId = clinetid;
        this.requestType = reqType;
        this.requestSender = reqSender;
        this.connType = dlType;
    }

    public String getTagname() {
        return tagName;
    }

    public String getClientid() {
        return clientId;
    }

    public boolean checkedResponse() {
        return getResponsed;
    }

    public int getResCode() {
        return resultCode;
    }

    /**
     * Compares against tagName, which must be non-null or this throws NullPointerException.
     */
    public boolean existTag(String tag) {
        return tagName.equals(tag);
    }

    /**
     * Setting a result also marks the response as received, so checkedResponse then returns true.
     */
    public void setResCode(int res) {
        resultCode = res;
        getResponsed = true;
    }

    /**
     * Joins the tag and code with a colon, so tag "dl1" and 200 give "dl1:200"; the value stays
     * null until this is called.
     */
    public void setCombineResult(String tag, int res) {
        String strRes = Integer.toString(res);
        combineResult = tag + ":" + strRes;
    }

    public String getCombineResult() {
        return combineResult;
    }

    public int getReqType() {
        return requestType;
    }

    public int getConnType() {
        return connType;
    }

    public int getReqSender() {
        return requestSender;
    }

    public String getCorrelator() {
        return correlator;
    }
}
