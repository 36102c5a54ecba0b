/*
 * Mutable holder for one upload request: a client id, a file name, a collector id, a connection
 * type and two timer values, each stored and read back through plain setters and getters.
 */
package com.qualcomm.qti.qdma.uploader;

public class UploaderFile {

    private String clientId;

    private String fileName;

    private int collectorId;

    private int connType;

    private long requestTimer;

    private long connTimer;

    /**
     * Leaves the strings null and the numbers zero until the matching setters are called; the
     * setters store what they are given without checks.
     */
    public UploaderFile() {
        
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCollectorId(int collectorId) {
        this.collectorId = collectorId;
    }

    public void setConnType(int connType) {
        this.connType = connType;
    }

    public void setRequestTimer(long requestTimer) {
        this.requestTimer = requestTimer;
    }

    public void setConnTimer(long connTimer) {
        this.connTimer = connTimer;
    }

    public String getClientId() {
        return clientId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getCollectorId() {
        return collectorId;
    }

    public int getConnType() {
        return connType;
    }

    public long getRequestTimer() {
        return requestTimer;
    }

    public long getConnTimer() {
        return connTimer;
    }
    
    @Override
    public String toString() {
        // Builds a multi-line debug string with one field per line, printing "null" for an unset
        // string and 0 for an unset number.
        return "clientId=" + clientId + "\n fileName=" + fileName
                + "\n collectorId=" + collectorId + "\n connType=" + connType
                + "\n requestTimer=" + requestTimer + "\n connTimer="
                + connTimer + "\n";
    }

}
