/*
 * Holds the settings and runtime state of a single job. The constructor fills the fields that come
 * from a request, and the setters fill the runtime fields, which stay 0 or null until set. It is
 * Serializable, so the job manager can persist it or pass it on.
 */
package com.qualcomm.qti.qdma.job;

import java.io.Serializable;

public class QDMAJobSetData implements Serializable {

    private int requestType;
    private String key;
    private String version;
    /**
     * Set only through the constructor and read through getClientID; there is no setter.
     */
    private String cliendId;
    private int jobMaxWaitTimeSec;
    /**
     * Time in seconds that was left of the period. QDMAJobService reads it through the job manager
     * and scales it by 1000 before adding it to periodIntervalStartMs.
     */
    private int remaindedIntervalSec;

    private int retryCnt;
    private int jobStatus;
    private int onRetryFlag;
    private int cancleJob;
    private String reqSrc;


    private int connectType;
    private String context;
    private int periodicIntervalSec;
    private int runState;
    private int connectWaitTimerSec;
    /**
     * Start of the current period in milliseconds, compared with the current clock time in
     * bQDMAJobActive.
     */
    private long periodIntervalStartMs;

    /**
     * Fields that are not parameters here (run state, retry count, status, retry flag, cancel
     * flag, request source, remaining interval and period start) start at 0 or null.
     */
    public QDMAJobSetData(String cliendId,
                          String version,
                          String key,
                          int requestType,
                          int jobMaxWaitTimeSec,
                          int connectType,
                          int connectWaitTimerSec,
                          String context,
                          int periodicIntervalSec){

        this.cliendId = cliendId;
        this.version = version;
        this.key = key;
        this.requestType = requestType;
        this.jobMaxWaitTimeSec = jobMaxWaitTimeSec;
        this.connectType = connectType;
        this.connectWaitTimerSec = connectWaitTimerSec;
        this.periodicIntervalSec = periodicIntervalSec;
        this.context = context;
    }

    public void setRunState(int value) {
        this.runState = value;
    }
    public void setPeriodIntervalStartMs(long value) {
        this.periodIntervalStartMs = value;
    }

    /**
     * Overrides the maximum wait given to the constructor; the value is in seconds.
     */
    public void setjobMaxWaitTimeSec(int value) {
        this.jobMaxWaitTimeSec = value;
    }

    public void setPeriodicIntervalSec(int value) {
        this.periodicIntervalSec = value;
    }

    public void setRemainedIntervalSec(int value) {
        this.remaindedIntervalSec = value;
    }

    public void setRetryCnt(int value) {
        this.retryCnt = value;
    }
    public void setJobStatus(int value) {
        this.jobStatus = value;
    }
    public void setRetryFlag(int value) {
        this.onRetryFlag = value;
    }
    /**
     * Stored as an int flag and read back through getCancleJob.
     */
    public void setCancelJob(int value) {
        this.cancleJob = value;
    }
    /**
     * The request source is not set by the constructor, so getJobReqSrc returns null until this is
     * called.
     */
    public void setJobReqSrc(String value) {
        this.reqSrc = value;
    }

    public String getClientID() {
        return cliendId;
    }

    public String getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public int getReqType(){
        return requestType;
    }

    public int getReqJobMaxWaitSec(){
        return jobMaxWaitTimeSec;
    }

    public int getConnType(){
        return connectType ;
    }

    public int getConnWaitTimeSec(){
        return connectWaitTimerSec;
    }

    public String getContextStr(){
        return context ;
    }

    public int getPeriodicIntervalSec(){
        return periodicIntervalSec;
    }

    public int getRemainedIntervalSec(){
        return remaindedIntervalSec;
    }

    public int getRunState() {
        return runState ;
    }
    public long getPeriodIntervalStartMs() {
        return periodIntervalStartMs;
    }
    public int getRetryCnt() {
        return retryCnt;
    }
    public int getJobStatus() {
        return jobStatus;
    }
    public int getRetryFlag() {
        return onRetryFlag;
    }
    public int getCancleJob() {
        return cancleJob;
    }
    public String getJobReqSrc() {
        return reqSrc;
    }

}
