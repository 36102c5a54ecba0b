/*
 * Runs one batch of file downloads and reports a combined result to the transfer service.
 * QDMATransferDownloadSetData must come first: it stores the request list and correlator, creates
 * the response list and persists a begin flag. QDMATransferDownloadStart gives each entry a
 * QDMATransferResponse. The response is either finished at once with a status code (expired, no
 * usable network, or wrong network type), or pending with code 0 while a Volley GET runs. The
 * shared callback setDLRequestCb fills in pending responses, meta files, file-session state and
 * native status files, and once none is pending it joins all combined results, schedules a CCP
 * retry and posts message 703.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class QDMATransferDownload {

    public final String PREFS_KEY_PROGRESS = "Progress";
    public final String PREFS_KEY_LASTMODIFIED = "LastModified";

    private static final String LOG_TAG = "QDMATransferDownload";
    private int requestTotalCnt = 0;
    private Context mContext;

    private ArrayList<QDMATransferContantData> aDlDataSet = null;
    private ArrayList<QDMATransferResponse> aDlResponse = null;
    /**
     * Snapshot of the active network taken in the constructor; QDMATransferDownloadStart decides
     * on this value, so a network change after construction is not seen.
     */
    private int currentNetworkType;

    private final String QDMA_VERSION_NODE = "./DevInfo/Ext/Qdma/Version";
    private final String QDMA_AUTHNAME_NODE = "./DMAcc/AppAuth/Client/AAuthName";

    /**
     * Static, so every instance shares it and each QDMATransferDownloadSetData call replaces the
     * correlator for all of them.
     */
    private static String dmCorrelator;
    private ArrayList<QDMATransferRequestManager> aRequestManagerList = null;
    /**
     * Seconds handed to the CCP scheduler; starts at 3600 and is lowered to the smallest connTimer
     * among entries that are not expired, e.g. timers 600 and 1800 give 600, while timers above
     * 3600 leave it at 3600.
     */
    private int nCCPTime = 3600;
    /**
     * Wait flags set in QDMATransferDownloadStart and read by setCCPScheduleFromString; nothing in
     * this class clears them, so they hold for the rest of the object's life.
     */
    private boolean bNeedWiFi = false;
    private boolean bNeedData = false;
    private boolean bNoNetwork = false;

    public QDMATransferDownload(Context ctx) {
        mContext = ctx;
        currentNetworkType = NetworkStat.getActiveNetwork(mContext);
    }

    /**
     * Must run before QDMATransferDownloadStart, which reads aDlDataSet and adds to the lists
     * created here. The correlator is stored even when obj is null, in which case it returns false
     * and nothing else changes.
     */
    public boolean QDMATransferDownloadSetData(String correlator, Object obj) {

        aDlDataSet = (ArrayList<QDMATransferContantData>) obj;
        dmCorrelator = correlator;
        if(aDlDataSet == null)  {
            return false;
        }
        requestTotalCnt = aDlDataSet.size();
        aRequestManagerList = new ArrayList<QDMATransferRequestManager>();
        aDlResponse = new ArrayList<QDMATransferResponse>();
        // Persists dl_begin=true; QDMATransferDownloadEnd writes it back to false.
        saveSharedPersistenceDLState("dl_begin", true);
        return true;
    }

    /**
     * Sorts each entry into expired, deferred or started. Without a mobile or WiFi network nothing
     * is requested and the result is reported at once; otherwise the report goes out here only if
     * no request was queued, and else from setDLRequestCb once no response is still pending.
     */
    public void QDMATransferDownloadStart() {
        Log.i(LOG_TAG, "QDMATransferDownloadStart()");
        int cntRequest = 0;
        QDMATransferStatusCode generatedCode = QDMATransferStatusCode.getmInstance();

        // Any network type other than TYPE_MOBILE or TYPE_WIFI counts as no network.
        if (currentNetworkType != ConnectivityManager.TYPE_MOBILE
                && currentNetworkType != ConnectivityManager.TYPE_WIFI) {
            Log.d(LOG_TAG, "Network unAvail");

            for (int i = 0; i < aDlDataSet.size(); i++) {
                QDMATransferResponse resObj = null;
                String idx = aDlDataSet.get(i).getIdx();
                String clientid = aDlDataSet.get(i).getClientId();
                String reqType = aDlDataSet.get(i).getreqType();
                String reqSender = aDlDataSet.get(i).getreqSender();
                String connType = aDlDataSet.get(i).getConnType();
                Log.i(LOG_TAG, "idx:" + idx);

                // Client 200 skips the expiry check; for the others the meta file must hold
                // requestTimer and createTime lines, since bExpiredRequestTimer parses both.
                if (!(clientid.equals("200"))
                        && QDMATransferMetaHandler
                        .bExpiredRequestTimer(Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)))) {
                    // An expired request gets a status built from 407, is not downloaded and does
                    // not lower nCCPTime.
                    int statusCode = generatedCode.generatedStatus(1, 2, currentNetworkType, 407);
                    resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                            Integer.parseInt(connType), Integer.parseInt(reqSender), statusCode, true, dmCorrelator);
                    resObj.setCombineResult(idx, statusCode);

                } else {
                    // 453 marks a request waiting for any network, for setCCPScheduleFromString.
                    int statusCode = generatedCode.generatedStatus(1, 2, currentNetworkType, QDMAFileTransferContants.STATUS_CC_EACF);
                    bNoNetwork = true;
                    resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                            Integer.parseInt(connType), Integer.parseInt(reqSender), statusCode, true, dmCorrelator);
                    resObj.setCombineResult(idx, statusCode);

                    // keep the shortest connection timer for the CCP schedule
                    if (nCCPTime > Integer.parseInt(aDlDataSet.get(i).getConnTimer()))
                        nCCPTime = Integer.parseInt(aDlDataSet.get(i).getConnTimer());

                    // The deferred entry is rewritten to connType 2; setDLRequestCb restores only
                    // values above 2, so 2 stays in place.
                    QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(
                            Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)), "connType", "2");
                }


                aDlResponse.add(resObj);
            }
            // No request was queued, so no callback will come; the report is sent now.
            sendCombineResult();
        } else {
            for (int i = 0; i < aDlDataSet.size(); i++) {
                QDMATransferResponse resObj = null;
                String url = aDlDataSet.get(i).getUri();
                String name = aDlDataSet.get(i).getFileName();
                String idx = aDlDataSet.get(i).getIdx();
                String connType = aDlDataSet.get(i).getConnType();
                String clientid = aDlDataSet.get(i).getClientId();
                String clientVer = aDlDataSet.get(i).getClientVer();
                String reqType = aDlDataSet.get(i).getreqType();
                String reqSender = aDlDataSet.get(i).getreqSender();

                // The URL is cut to 128 characters in the log.
                Log.i(LOG_TAG,
                        "idx:" + idx + "/ url:" + url.substring(0, Math.min(url.length(), 128)) + "... / name:" + name
                                + " /connType=" + connType + " /clientid=" + clientid + " /version=" + clientVer
                                + " /reqType=" + reqType + " /reqSender=" + reqSender);

                if (!(clientid.equals("200"))
                        && QDMATransferMetaHandler
                        .bExpiredRequestTimer(Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)))) {
                    int statusCode = generatedCode.generatedStatus(1, 2, currentNetworkType, 407);
                    resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                            Integer.parseInt(connType), Integer.parseInt(reqSender), statusCode, true, dmCorrelator);
                    resObj.setCombineResult(idx, statusCode);
                } else {

                    int getConnType = Integer.parseInt(aDlDataSet.get(i).getConnType());
                    // Only a request pinned to type 0 or 1 that differs from the current network
                    // is deferred; connType 2 or higher and client 200 proceed to a download.
                    if (!(clientid.equals("200"))
                            && (currentNetworkType != getConnType && getConnType < 2)) {
                        int statusCode;
                        Log.i(LOG_TAG, "currentConnTyp isn't the same as request's connType  ");

                        // On WiFi the request wants mobile data, so the meta gets 4; on mobile it
                        // wants WiFi and gets 3. setDLRequestCb later maps these back with % 2: 4
                        // gives 0 (TYPE_MOBILE), 3 gives 1 (TYPE_WIFI).
                        if (currentNetworkType == ConnectivityManager.TYPE_WIFI) {
                            statusCode = generatedCode.generatedStatus(1, 2, currentNetworkType, QDMAFileTransferContants.STATUS_CC_EOCA_DATA);
                            bNeedData = true;
                            resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                                    Integer.parseInt(connType), Integer.parseInt(reqSender), statusCode, true,
                                    dmCorrelator);
                            resObj.setCombineResult(idx, statusCode);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(
                                    Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)), "connType",
                                    "4");
                        } else {
                            statusCode = generatedCode.generatedStatus(1, 2, currentNetworkType, QDMAFileTransferContants.STATUS_CC_EOCA_WIFI);
                            bNeedWiFi = true;
                            resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                                    Integer.parseInt(connType), Integer.parseInt(reqSender), statusCode, true,
                                    dmCorrelator);
                            resObj.setCombineResult(idx, statusCode);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(
                                    Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx)), "connType",
                                    "3");
                        }

                    } else {
                        // Counts queued downloads; if it stays 0 the report is sent at the end of
                        // this method.
                        cntRequest++;
                        QDMATransferRequestManager reqMgrObj = new QDMATransferRequestManager(mContext);
                        HashMap<String, String> headers = new HashMap<>();
                        QDMATransferUserAgent iUserAgent = new QDMATransferUserAgent();
                        String userAgent = null;
                        // Client 200 builds its User-Agent from the job context and request source
                        // held by QDMAJobManager, then calls restoreQDMAJobReqSrc after reading
                        // them; other clients pass null for both.
                        if ((clientid.equals("200"))) {
                            QDMAJobManager jobManager = new QDMAJobManager();
                            String strCtx = jobManager.getQDMAJobContext("200");
                            String strReqSrc = jobManager.getQDMAJobReqSrc("200");
                            userAgent = iUserAgent.makeUserAgent(strCtx, dmCorrelator, currentNetworkType, strReqSrc);
                            jobManager.restoreQDMAJobReqSrc("200");
                        } else {
                            userAgent = iUserAgent.makeUserAgent(null, dmCorrelator, currentNetworkType, null);
                        }
                        Log.i(LOG_TAG, "DL User-Agent :" + userAgent);
                        headers.put("User-Agent", userAgent);


                        // setDLRequestCb is passed as the result callback; it finds this entry's
                        // response by calling existTag with the text it receives.
                        QDMATransferStreamVolleyRequest reqObj =
                                reqMgrObj.QDMAStartRequest(Request.Method.GET, url, name, idx, connType,
                                        Integer.parseInt(reqSender),
                                        clientid, setDLRequestCb, headers, null, null);

                        QDMATransferVolleyRequestQueue.getInstance(mContext).addToRequestQueue(reqObj);
                        // Status 0 marks the response as pending; setDLRequestCb holds back the
                        // report while any response still has code 0.
                        resObj = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType),
                                Integer.parseInt(connType), Integer.parseInt(reqSender), 0, false, dmCorrelator);

                        aRequestManagerList.add(reqMgrObj);
                    }

                    // keep the shortest connection timer for the CCP schedule
                    if (nCCPTime > Integer.parseInt(aDlDataSet.get(i).getConnTimer())) {
                        nCCPTime = Integer.parseInt(aDlDataSet.get(i).getConnTimer());
                    }
                }
                aDlResponse.add(resObj);
            }

            if (cntRequest == 0) {
                sendCombineResult();
            }
        }

    }


    /**
     * Runs once per finished request. Each response whose tag matches gets the new code and
     * combined result, then the loop checks every response, and the report is sent only when none
     * still has code 0.
     */
    QDMATransferRequestCB setDLRequestCb = new QDMATransferRequestCB() {
        @Override
        public void resultCBMethod(Object text, int statusCode, int responseSize) {
            boolean bSendReport = true;
            int checkRet = 0;

            for (int i = 0; i < aDlResponse.size(); i++) {

                if (aDlResponse.get(i).existTag(text.toString())) {

                    String tag = aDlResponse.get(i).getTagname();
                    aDlResponse.get(i).setResCode(statusCode);
                    // add result information 
                    aDlResponse.get(i).setCombineResult(tag, statusCode);

                    // non-200 status codes are composite; the leading part is the response code
                    int responseCode;
                    if (statusCode != 200) {
                        // Integer division drops the last four digits, e.g. 4041234 gives 404;
                        // exactly 200 is kept as is.
                        responseCode = statusCode / 10000;
                    } else {
                        responseCode = statusCode;
                    }

                    Log.d(LOG_TAG, "statusCode :" + statusCode + ", responseCode: " + responseCode);

                    // Success path: records the time, refreshes the meta file, restores a deferred
                    // connType and updates the file session with the full status code and the
                    // response size.
                    if (responseCode == 200) {

                        // One timestamp string is used for both the time store and the meta file,
                        // so the two match.
                        String currentTime = new Long(Time.getCurrentTime_TimeZoneAware()).toString();
                        setCurrentTimeStore(aDlResponse.get(i).getClientid(), currentTime);

                        // add timestamp to Download metadata
                        if (aDlResponse.get(i).getReqType() > 0) {
                            // Only requests with reqType above 0 get the timestamp written to
                            // their meta file.
                            String metaDLFilePath = Dropbox.getInstance().getClientDownloadMetaPath(tag);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(metaDLFilePath,
                                    "timestamp",
                                    currentTime);
                        }

                        // connType 3 or 4 was written when the request was deferred for the wrong
                        // network; % 2 turns 3 into 1 and 4 into 0.
                        if (aDlResponse.get(i).getConnType() > 2) {
                            int restoredConnType = aDlResponse.get(i).getConnType() % 2;
                            Log.i(LOG_TAG, "setDLRequestCb index:" + i + " / getConnType:"
                                    + aDlResponse.get(i).getConnType() + " restoredConnType:" + restoredConnType);
                            QDMATransferMetaHandler.replaceSelectedElementFromMetaFile(
                                    Dropbox.getInstance().getClientDownloadMetaPath(tag), "connType",
                                    String.valueOf(restoredConnType));
                        }

                        // A successful download for client 102 also calls
                        // UploaderPolicy.setLastPeriodicTime.
                        if (("102").equals(aDlResponse.get(i).getClientid())) {
                            UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
                            updatePolicy.setLastPeriodicTime();
                        }

                        RequestAcceptPolicy.updateQDMAFileSession(mContext, "./Qdma/File/D", tag,
                                Integer.toString(statusCode), responseSize);
                    } else {

                        // On failure the session gets the reduced response code and a size of 0.
                        RequestAcceptPolicy.updateQDMAFileSession(mContext, "./Qdma/File/D", tag,
                                Integer.toString(responseCode), 0);
                    }

                    if (aDlResponse.get(i).getReqSender() == 0) { //native
                        // Native senders also get a status file named with the reduced response
                        // code.
                        setStatusForNativeSender(tag, aDlResponse.get(i).getClientid(), responseCode);
                    }
                }
                // Checked for every response, not only the matched one.
                checkRet = aDlResponse.get(i).getResCode();
                if (checkRet == 0) {
                    bSendReport = false;
                }
            }

            if (bSendReport) {
                sendCombineResult();
            }
        }
    };

    /**
     * Marks the download as finished in the persisted state.
     */
    public void QDMATransferDownloadEnd() {
        saveSharedPersistenceDLState("dl_begin", false);
    }

    /**
     * Writes to device-protected storage, which Android allows before the user unlocks the device;
     * commit() writes synchronously.
     */
    private void saveSharedPersistenceDLState(String dlKey, boolean dlFlag) {
        Context context1;
        SharedPreferences pref = null;
        context1 = mContext.createDeviceProtectedStorageContext();

        pref = context1.getSharedPreferences("prefs_dl", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(dlKey, dlFlag);
        editor.commit();
    }

    /**
     * Joins each response's combined result with ';' in batch order, sets the CCP schedule, then
     * posts the string with arg1 200.
     */
    private void sendCombineResult() {
        Iterator<QDMATransferResponse> iter = aDlResponse.iterator();
        List<String> list = new ArrayList<String>();

        while (iter.hasNext()) {
            String item = iter.next().getCombineResult();
            list.add(item);
        }

        String joinedCombine = TextUtils.join(";", list);
        // schedule CCP for requests waiting on a network type
        setCCPScheduleFromString(joinedCombine);
        sendDLResultMsgToHandler(200, joinedCombine);
    }

    /**
     * Message 703 carries result in arg1 and the joined string in obj; if the service handler is
     * null the result is only logged and dropped.
     */
    private void sendDLResultMsgToHandler(int result, String combineResult) {
        Message msg = Message.obtain();
        msg.what = 703;
        Handler hd1 = QDMATransferService.getQDMATransferServiceHandler();

        msg.arg1 = result;
        msg.obj = combineResult;

        if (hd1 != null)
            hd1.sendMessage(msg);
        else {
            Log.e(LOG_TAG, "handler getting failed.. never displayed this error ");
        }
    }

    /**
     * Message 705 carries only the result code in arg1, with no obj.
     */
    private void sendDLErrorToHandler(int result) {
        Log.i(LOG_TAG, "sendDLErrorToHandler ret: " + result);
        Message msg = Message.obtain();
        msg.what = 705;
        Handler hd1 = QDMATransferService.getQDMATransferServiceHandler();

        msg.arg1 = result;

        if (hd1 != null)
            hd1.sendMessage(msg);
        else {
            Log.e(LOG_TAG, "handler getting failed.. never displayed this error ");
        }
    }

    /**
     * Uses the wait codes given out in this batch, and 453 takes precedence. For example, a batch
     * with both 451 and 452 schedules for any network (2). A batch with none of the three sets no
     * schedule.
     */
    private void setCCPScheduleFromString(String result) {
        int nNeedWiFi = 0;
        int nNeedData = 0;

        if (bNoNetwork) {
            Log.i(LOG_TAG, "all netType is waiting ");
            QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);

        } else {
            if (bNeedWiFi) {
                nNeedWiFi += 1;
            }

            if (bNeedData) {
                nNeedData += 1;
            }
            Log.i(LOG_TAG, "nNeedWiFi:" + nNeedWiFi + " nNeedData:" + nNeedData);
            if (nNeedWiFi > 0 && nNeedData > 0) {  //  all network type is needed
                QDMATransferCCPScheduler.setCCPSchedule(mContext, 2, nCCPTime);

            } else if (nNeedData > 0) { //  only data network type is needed
                Log.i(LOG_TAG, "data type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext, ConnectivityManager.TYPE_MOBILE, nCCPTime);

            } else if (nNeedWiFi > 0) {  //  only wifi network type is needed
                Log.i(LOG_TAG, "wifi type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext, ConnectivityManager.TYPE_WIFI, nCCPTime);
            }
        }
    }

    /**
     * Writes code as text to ./Qdma/File/D/<idx>/Status in the management tree.
     */
    private void setStatusToNode(String idx, int code) {
        String statusNode = "./Qdma/File/D/" + idx + "/Status";
        DMEFacade.mtreeSetNative(statusNode, String.valueOf(code), 5, false);
    }

    /**
     * Stores the completion timestamp under the client id; client 200 is skipped when its job
     * request type is 0, and an IOException is only printed.
     */
    private void setCurrentTimeStore(String clientid, String timestamp) {
        Log.i(LOG_TAG, "setCurrentTimeStore clientid: " + clientid + "/ timestamp:" + timestamp);

        try {
            QDMAJobManager jobManager = new QDMAJobManager();

            if (clientid.equals("200") && (jobManager.getQDMAJobReqType(mContext, clientid) == 0)) {
                Log.i(LOG_TAG, "setCurrentTimeStore skipped");
            } else {
                QDMAFileElementsStore.getmInstance().storeTSData(clientid, timestamp, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Status is saved as an empty file named "clientid-version-key-status".
     **/
    private void setStatusForNativeSender(String idx, String clientid, int code) {
        String key = null;
        String version = null;

        try {
            // Key and version come from the K and V nodes of this download entry; if either is
            // null it appears as the text null in the file name.
            key = DMEFacade.mtreeGetNative("./Qdma/File/D/" + idx + "/K");
            version = DMEFacade.mtreeGetNative("./Qdma/File/D/" + idx + "/V");
            File f1 = Dropbox.getInstance().getClientDownloadDirectory(clientid);
            if (!f1.exists()) {
                f1.mkdirs();
            }

            // listFiles returns null when the directory cannot be read; no status file is written
            // then.
            File[] files = f1.listFiles();
            if (files == null) {
                Log.e(LOG_TAG, "setStatusForNativeSender - need to check security policies or permission");
                return;
            }
            // Clears earlier status files: any name whose last '-' part is all digits, e.g.
            // 105-3-k1-404, is deleted, whatever its version or key.
            for (File statusFile : files) {
                String[] token = statusFile.getName().split("-");
                Log.i(LOG_TAG, "setStatusForNativeSender statusFile:" + statusFile + " last param:" + token[token.length - 1]);
                if (TextUtils.isDigitsOnly(token[token.length - 1])) {
                    statusFile.delete();
                    Log.i(LOG_TAG, "setStatusForNativeSender, statusFile : " + statusFile + "is deleted");
                }
            }

            String statusFileName = clientid + "-" + version + "-" + key + "-" + code;
            Log.i(LOG_TAG, "setStatusForNativeSender key:" + key + "/ version:" + version + "/ clientid:" + clientid + "/ code:" + code);
            Log.i(LOG_TAG, "setStatusForNativeSender statusFileName:" + statusFileName);
            File statusFile = Dropbox.getInstance().getClientDownloadFile(String.valueOf(clientid), statusFileName);
            // create empty status file

            statusFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
