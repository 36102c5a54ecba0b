/*
 * Packs a transfer outcome into one decimal number from its origin, type, current session and
 * network, through a single shared instance.
 */
package com.qualcomm.qti.qdma.transfer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

public class QDMATransferStatusCode {
    public static final int ClientOriginated = 1;
    public static final int ServerOriginated = 2;
    public static final int DM_TYPE = 1;
    public static final int DL_TYPE = 2;

    public static final int SESSION_ID_ALLINONE = 1;
    public static final int SESSION_ID_FILE_DL = 2;
    public static final int SESSION_ID_FILE_UP = 3;

    private static final String LOG_TAG = "QDMATransferStatusCode";
    private static QDMATransferStatusCode mInstance = new QDMATransferStatusCode();

    public static QDMATransferStatusCode getmInstance() {
       return mInstance;
    }

    public int generatedStatus (int originated, int type, int connType, int code) {
        int statusCode = 0;
        int sessionid = 0;
        // Session types 9, 11 and 10 map to ids 1, 2 and 3; any other value leaves the session id
        // at 0.
        int activeSessionType = ApplicationManager.getInstance().getLastSessionType();
        if (activeSessionType == 9) {
            sessionid = SESSION_ID_ALLINONE;
        } else if (activeSessionType == 11) {
            sessionid = SESSION_ID_FILE_DL;
        } else if (activeSessionType == 10) {
            sessionid = SESSION_ID_FILE_UP;
        }
        
        Log.i(LOG_TAG, "generatedStatus, originator: " + originated + ", type:" + type +
                      ", sessionid: " + sessionid + ", connType: " + connType +", code" + code);

        // With single-digit parts, reading from the right: connType is in the ones, session id in
        // the tens, type in the hundreds, origin in the thousands, and code from the ten-thousands
        // up. For example, origin 2, type 2, session 1, connType 1 and code 404 give 4042211.
        statusCode = originated*1000 + type*100 + sessionid*10 + connType + code*10000;
        Log.i(LOG_TAG, "generatedStatus, statusCode: " + statusCode);
        return statusCode;
    }
}
