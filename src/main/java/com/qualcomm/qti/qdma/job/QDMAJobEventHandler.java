/*
 * Dispatches job lifecycle events on the Handler's thread. Each Message carries the event code in
 * what, the numeric client ID in arg1 (turned into a decimal string) and a status or failure code
 * in arg2. Events for the XTRA client are first forwarded to RequestAcceptPolicy, then handled
 * like any other event. Start events set a progress status and begin a session or cycle through a
 * new QDMAJobManager. Terminal events record a failed final status, then either schedule the next
 * periodic interval or restore the saved periodic request and re-run it.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

public class QDMAJobEventHandler extends Handler {
    private static final String LOG_TAG = "QDMAJobEventHandler";

    /*--------------------------------------------------------------

        message used in DM APIs

    ---------------------------------------------------------------*/
    public static final int QDMA_JOB_STATUS_CODE_OK = 0;
    /**
     * Error results that follow the OK value 0, one per failure kind, numbered 461 to 468.
     */
    public static final int QDMA_JOB_STATUS_CODE_ERR_EXCEED_JOBMAXWAITTIME = 461;
    public static final int QDMA_JOB_STATUS_CODE_INVALID_REQUEST = 462;
    public static final int QDMA_JOB_STATUS_CODE_NO_EXIST_JOB = 463;
    public static final int QDMA_JOB_STATUS_CODE_ERR_EXCEED_MAX_REQ_CNT = 464;
    public static final int QDMA_JOB_STATUS_CODE_ERR_ACCEPT_POLICY = 465;
    public static final int QDMA_JOB_STATUS_CODE_ERR_GENERATE_MATA = 466;
    public static final int QDMA_JOB_STATUS_CODE_ERR_DM_FAILED = 467;
    public static final int QDMA_JOB_STATUS_CODE_ERR_RESTRICTED = 468;

    /**
     * Job kinds. This handler passes only PERIODIC_TYPE, when it re-runs a stored periodic request
     * after an on-demand run ends.
     */
    public static final int ON_DEMAND_TYPE = 0;
    public static final int PERIODIC_TYPE = 1;

    /*--------------------------------------------------------------
        .req type
    ---------------------------------------------------------------*/
    public static final int QDMA_JOB_DL_PERIODIC_CI_TYPE = 9;
    public static final int QDMA_JOB_DL_FILE_DELIVERY_TYPE = 11;
    public static final int QDMA_JOB_DL_FIRST_BOOT_TYPE = 13;

    /*--------------------------------------------------------------
        Periodic start option
    ---------------------------------------------------------------*/
    public static final int QDMA_JOB_PERIODIC_RESET = 0;
    /**
     * RESUME is used when the maximum connection wait is reached. START_WITH_LAST_SUCCEED is used
     * after a retry or delivery failure. RESET is used for the connection-wait start and after the
     * other terminal events.
     */
    public static final int QDMA_JOB_PERIODIC_RESUME = 1;
    public static final int QDMA_JOB_PERIODIC_START_WITH_LAST_SUCCEED = 2;


    /*--------------------------------------------------------------
        QDMA Job Event
    ---------------------------------------------------------------*/
    public static final int QDMA_JOB_EVENT_START_PERIODIC_SESSION = 801;
    public static final int QDMA_JOB_EVENT_START_ON_DEMAND_SESSION = 802;

    public static final int QDMA_JOB_EVENT_START_PERIODIC_INTERVAL = 803;
    public static final int QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL = 804;

    public static final int QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME = 805;
    public static final int QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME = 806;

    /**
     * These four codes (807, 812, 813, 815) share one terminal branch below. 808 has no case in
     * the switch, so apart from the XTRA forwarding it causes no action here.
     */
    public static final int QDMA_JOB_EVENT_CYCLE_END = 807;
    public static final int QDMA_JOB_EVENT_DONE_PERIODIC_SESSION = 808;
    public static final int QDMA_JOB_EVENT_DONE_ON_DEMAND_SESSION = 809;

    public static final int QDMA_JOB_EVENT_JOB_LEVEL_RETRY = 810;
    public static final int QDMA_JOB_EVENT_START_JOB_LEVEL_RETRY_INTERVAL = 811;
    public static final int QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED = 812;
    public static final int QDMA_JOB_EVENT_JOB_DELIVERY_FAILED = 813;
    public static final int QDMA_JOB_EVENT_JOB_CANCELED = 814;
    public static final int QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED = 815;

    /*--------------------------------------------------------------
        QDMA Job progress status
    ---------------------------------------------------------------*/
    public static final int QDMA_JOB_PROGRESS_STATUS_SESSION_START = 700;
    /**
     * Stored per client through setQDMAJobProgressStatus at the start of each stage, before the
     * matching cycle or retry call.
     */
    public static final int QDMA_JOB_PROGRESS_STATUS_CONN_WAIT = 701;
    public static final int QDMA_JOB_PROGRESS_STATUS_MAX_WAIT = 702;
    public static final int QDMA_JOB_PROGRESS_STATUS_RETRY = 703;
    public static final int QDMA_JOB_PROGRESS_STATUS_DENIED = 704;
    public static final int QDMA_JOB_PROGRESS_STATUS_START_PERIODIC_INTERVEL = 705;

    /*--------------------------------------------------------------
        QDMA Job request source
    ---------------------------------------------------------------*/
    public static final String QDMA_JOB_REQUEST_SOURCE_BOOTUP_REQ= "B";
    /**
     * Only DL_WIFI is set by this handler, after a connection-wait cycle starts.
     */
    public static final String QDMA_JOB_REQUEST_SOURCE_AUTO_DL_AP= "A";
    public static final String QDMA_JOB_REQUEST_SOURCE_DL_WIFI= "W";
    public static final String QDMA_JOB_REQUEST_SOURCE_ON_DEMAND_MP= "M";

    /*--------------------------------------------------------------
        QDMA Job mAX retry count
    ---------------------------------------------------------------*/
    public static final int MAX_RETRY_CNT = 3;

    /*--------------------------------------------------------------
        XTRA client ID
    ---------------------------------------------------------------*/
    public static final String XTRA_CLIENT_ID = "200";


    @Override
    public void handleMessage(Message msg) {
        // The application context is used for every manager call, not a context from the sender.
        Context context = ApplicationManager.getContext();
        if (msg == null) {
            return;
        }
        // arg1 is compared as a decimal string, so the int 200 matches XTRA_CLIENT_ID. The switch
        // below still runs for that client.
        if (String.valueOf(msg.arg1).equals(XTRA_CLIENT_ID)) {
            RequestAcceptPolicy.handleXTRAEvent(msg.what);
        }

        // A new manager is made for every message, so no job state is kept in this handler between
        // events.
        QDMAJobManager qdmaJobManager = new QDMAJobManager();
        switch(msg.what) {
            case QDMA_JOB_EVENT_START_PERIODIC_SESSION: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_PERIODIC_SESSION , clientId: " + clientID);
                qdmaJobManager.runQdmaJobDeliverySessionStart(context, clientID);
                break;
            }
            case QDMA_JOB_EVENT_START_ON_DEMAND_SESSION: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_ON_DEMAND_SESSION , clientId: " + clientID);
                qdmaJobManager.runQdmaJobOnDemandSessionStart(context, clientID);
                break;
            }
            case QDMA_JOB_EVENT_START_PERIODIC_INTERVAL: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_PERIODIC_INTERVAL , clientId: " + clientID);
                qdmaJobManager.setQDMAJobProgressStatus(context,
                                    clientID, QDMA_JOB_PROGRESS_STATUS_START_PERIODIC_INTERVEL);
                // Passes option 3, the same value the periodic branch of the terminal case uses to
                // set the next interval.
                qdmaJobManager.runQDMAJobCycleStart(context, clientID, 3);
                break;
            }
            case QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL , clientId: " + clientID);
                qdmaJobManager.runQdmaJobIntervalDoneSessionStart(context, clientID);
                break;
            }
            case QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME , clientId: " + clientID);
                qdmaJobManager.setQDMAJobProgressStatus(context, clientID, QDMA_JOB_PROGRESS_STATUS_CONN_WAIT);
                // The cycle starts with RESET, and the request source is set to "W" only after
                // that call returns.
                qdmaJobManager.runQDMAJobCycleStart(context, clientID, QDMA_JOB_PERIODIC_RESET);
                qdmaJobManager.setQDMAJobReqSrc(clientID, QDMA_JOB_REQUEST_SOURCE_DL_WIFI);
                break;
            }
            case QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME , clientId: " + clientID);
                qdmaJobManager.setQDMAJobProgressStatus(context, clientID, QDMA_JOB_PROGRESS_STATUS_MAX_WAIT);
                qdmaJobManager.runQDMAJobCycleStart(context, clientID, QDMA_JOB_PERIODIC_RESUME);
                break;
            }
            case QDMA_JOB_EVENT_CYCLE_END:
            case QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED:
            case QDMA_JOB_EVENT_JOB_DELIVERY_FAILED:
            case QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED:{
                String clientID = String.valueOf(msg.arg1);
                int failReason = msg.arg2;
                Log.i(LOG_TAG, "EVENT_CYCLE_END " +
                        "/LEVEL_RETRY_FAILED" +
                        "/JOB_DELIVERY_FAILED" +
                        "/JOB_RESTRICTED_FAILED"
                        + " , clientId: " + clientID + ", result: " + failReason);
                // The run state is cleared before choosing the next step, so the re-runs below
                // start from state 0.
                qdmaJobManager.setQDMAJobRunState(0);
                // A request type above 0 takes the periodic path; 0 or below takes the on-demand
                // path.
                if (qdmaJobManager.getQDMAJobReqType(context, clientID) > 0) {
                    // Restricted failures use the final-status overload without a client ID; every
                    // other terminal event records it for this client.
                    if (msg.what == QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED) {
                        qdmaJobManager.setQDMAJobFinalStatus(context, false, failReason);
                    } else {
                        qdmaJobManager.setQDMAJobFinalStatus(context, clientID, false, failReason);
                    }
                    Log.i(LOG_TAG, "periodic case - set next PeriodicInterval");
                    // A periodic job stays scheduled: the cycle is restarted with option 3 to arm
                    // its next interval.
                    qdmaJobManager.runQDMAJobCycleStart(context, clientID, 3);
                } else {
                    if (clientID.equals(XTRA_CLIENT_ID)) {
                        // For the XTRA client, the integrity request file is deleted before the
                        // failed final status is stored.
                        FileDeliveryService.deleteIntegrityReqFile();
                    }
                    Log.i(LOG_TAG, "on-demand case - restore req and set nextPeriodic");
                    if (msg.what == QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED) {
                        qdmaJobManager.setQDMAJobFinalStatus(context, false, failReason);
                    } else {
                        qdmaJobManager.setQDMAJobFinalStatus(context, clientID, false, failReason);
                    }

                    if (clientID.equals(XTRA_CLIENT_ID)) {
                        try {
                            // Only the XTRA client waits 200 ms here, which blocks this handler's
                            // thread and delays any queued events. An interrupt is logged, and
                            // processing continues.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            android.util.Log.e(LOG_TAG, e.toString(), e);
                        }
                    }

                    // Returns the saved periodic request for this client, or null when there is
                    // none to go back to.
                    String req = QDMAJobService.reStoreReqFile(clientID);

                    // A retry or delivery failure re-runs the periodic request from the last
                    // success. Cycle end and restricted failure re-run it with RESET.
                    if (msg.what == QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED || msg.what == QDMA_JOB_EVENT_JOB_DELIVERY_FAILED) {
                        if (req != null) {
                            QDMAJobService.runQDMAJobReq(qdmaJobManager, clientID, req
                                    , PERIODIC_TYPE, QDMA_JOB_PERIODIC_START_WITH_LAST_SUCCEED);
                        } else {
                            Log.i(LOG_TAG, "after on-demand done, there is no any periodic job");
                        }
                    } else {
                        if (req != null) {
                            QDMAJobService.runQDMAJobReq(qdmaJobManager, clientID, req
                                    , PERIODIC_TYPE, QDMA_JOB_PERIODIC_RESET);
                        } else {
                            Log.i(LOG_TAG, "after on-demand done, there is no any periodic job");
                        }
                    }
                }
                break;
            }
            case QDMA_JOB_EVENT_DONE_ON_DEMAND_SESSION: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_DONE_ON_DEMAND_SESSION , clientId: " + clientID);
                // A finished on-demand session only restores the saved request file; nothing is
                // re-run from this case.
                QDMAJobService.reStoreReqFile(clientID);
                break;
            }
            case QDMA_JOB_EVENT_JOB_LEVEL_RETRY: {
                String clientID = String.valueOf(msg.arg1);
                int lastFailReason = msg.arg2;
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_JOB_LEVEL_RETRY "
                        + ", clientId: " + clientID
                        + ", lastJobStatus: " + lastFailReason);
                qdmaJobManager.setQDMAJobProgressStatus(context, clientID, QDMA_JOB_PROGRESS_STATUS_RETRY);
                // arg2 carries the failure code of the last attempt, which is handed to the retry
                // logic.
                qdmaJobManager.runQDMAJobRetry(context, clientID, lastFailReason);
                break;
            }
            case QDMA_JOB_EVENT_START_JOB_LEVEL_RETRY_INTERVAL: {
                String clientID = String.valueOf(msg.arg1);
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_START_JOB_LEVEL_RETRY_INTERVAL , clientId: " + clientID);
                // Starts the cycle with option 5 for the retry interval.
                qdmaJobManager.runQDMAJobCycleStart(context, clientID, 5);
                break;
            }
            case QDMA_JOB_EVENT_JOB_CANCELED: {
                String clientID = String.valueOf(msg.arg1);
                int reason = msg.arg2;
                Log.i(LOG_TAG, "QDMA_JOB_EVENT_JOB_CANCELED " + ", clientId: " + clientID);
                // The first two elements of the array read from the client's ".cancel" request go
                // into the final status, so the array must hold at least two entries.
                String[] id =
                        qdmaJobManager.getKeyVersionfromReq(clientID, ".cancel");
                // The periodic job is cancelled first, then the final status is stored with the
                // flag true and the reason from arg2.
                qdmaJobManager.cancelQDMAJobPeriodic(context, clientID);
                qdmaJobManager.setQDMAJobFinalStatus(context
                        , clientID, true, id[0], id[1], reason);
                break;
            }
        }
    }
}
