/*
 * Uploads a batch of client files, each described by a QDMATransferContantData entry, and reports
 * one combined status string for the whole batch. QDMATransferUploadSetData stores the batch and
 * correlator and creates the request and response lists, so it has to run before
 * QDMATransferUploadStart. Start picks a path from the network type read in the constructor. On
 * Wi-Fi or mobile, each entry either gets an immediate status (expired timer, missing file, wrong
 * network) or its file is read into memory and queued as a Volley request. With any other network,
 * every entry gets an immediate status. Each entry adds one QDMATransferResponse to aUPResponse,
 * which setUPRequestCb later updates by tag; sendCombineResult joins those responses, schedules a
 * CCP retry for entries waiting on a network, and posts the joined string to the transfer service
 * handler.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QDMATransferUpload {
    /**
     * Upper bound on each read chunk in getBody: 1 * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MaxBufferSize = 1 * 1024 * 1024;
    private static final String LOG_TAG = "QDMATransferUpload";
    private Context mContext;
 
    /**
     * Static, so the correlator from the most recent SetData call on any instance is the one
     * stamped into every response built afterwards.
     */
    private static String dmCorrelator;
    /**
     * Read once at construction; Start branches on it and passes it to every generatedStatus call,
     * so a network change after construction is not seen by this instance.
     */
    private int currentNetworkType;
    /**
     * Passed as the time argument to each QDMATransferCCPScheduler.setCCPSchedule call in
     * setCCPScheduleFromString.
     */
    private int nCCPTime = 172800;  //48 hours in seconds
    /**
     * These three flags are set during Start when an entry must wait for Wi-Fi, for mobile data,
     * or for any network, and setCCPScheduleFromString reads them to pick the schedule type;
     * nothing in this class clears them.
     */
    private boolean bNeedWiFi = false;
    private boolean bNeedData = false;
    private boolean bNoNetwork = false;

    /**
     * Passed as the sender argument to every request and response this class creates.
     */
    private int unknownSender = 99;

    /**
     * Holds every request queued by Start; requestTotalCnt counts them, and when it stays 0 no
     * callback will arrive, so Start sends the combined result itself.
     */
    private ArrayList<QDMATransferRequestManager> aRequestManagerList = null;
    private int requestTotalCnt = 0;

    /**
     * Entries to upload, set by SetData; aUPResponse gets one response per entry in the same
     * order, and setUPRequestCb searches it by tag.
     */
    private ArrayList<QDMATransferContantData> aUPDataSet = null;
    private ArrayList<QDMATransferResponse> aUPResponse = null;

    
    public QDMATransferUpload(Context cx) {
        mContext = cx;
        currentNetworkType = NetworkStat.getActiveNetwork(cx);
        
    }

    /**
     * Casts dataSet to a list of QDMATransferContantData without checking element types, so a
     * wrong element type fails only when Start reads an entry. The correlator is stored even for a
     * null set. A null set returns false and leaves the old request and response lists in place;
     * otherwise both lists are replaced with empty ones.
     */
    public boolean QDMATransferUploadSetData (String correlator, Object dataSet) {
        aUPDataSet = (ArrayList<QDMATransferContantData>) dataSet;
        
        dmCorrelator = correlator;
        if(aUPDataSet == null) {
            return false;
        }
        aRequestManagerList = new ArrayList<QDMATransferRequestManager>();
        aUPResponse = new ArrayList<QDMATransferResponse>();
        return true;
    }
    
    /**
     * Returns 0 when the entry loop completes or no usable network is active. It returns 454 when
     * reading a file fails with a FileNotFoundException and 1 for any other IOException. Outcomes
     * for individual entries are reported through the combined result, not this return value.
     */
    public int QDMATransferUploadStart() {
        Log.i(LOG_TAG,"QDMATransferUploadStart()");
        int errcode = 0;
        QDMATransferStatusCode mgenStatus = QDMATransferStatusCode.getmInstance();


        // TYPE_WIFI and TYPE_MOBILE share the upload path; any other value, including no active
        // network, takes the default branch.
        switch (currentNetworkType)    {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE:
                try {

                    for(int cnt=0;cnt<aUPDataSet.size();cnt++)    {
                        String url = aUPDataSet.get(cnt).getUri();
                        String name = aUPDataSet.get(cnt).getFileName();
                        String idx = aUPDataSet.get(cnt).getIdx();
                        String connType = aUPDataSet.get(cnt).getConnType();    
                        String clientid = aUPDataSet.get(cnt).getClientId();                        
                        String reqType = aUPDataSet.get(cnt).getreqType();
                        // Only the first 128 characters of the URI are logged, to keep long URIs
                        // out of the log.
                        Log.i(LOG_TAG,"idx:"+idx + 
                                        "/ url:"+url.substring(0, Math.min(url.length(), 128)) + "..." + 
                                        "name:"+name + " /connType="+connType+" /clientID="+clientid);
                        QDMATransferResponse newRes = null;

                        int statusCode;                         
                        // An entry whose request timer in its upload metadata has expired is not
                        // sent; it is answered at once with a status built from 407.
                        if(QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(idx)))) {
                            statusCode = mgenStatus.generatedStatus(1, 2, currentNetworkType, 407);
                            newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                    statusCode, true, dmCorrelator);
                            newRes.setCombineResult(idx, statusCode);
                        } 
                        else {
                            // The file is looked up in the client's upload directory by clientid
                            // and name; a missing file is answered at once with a status built
                            // from 454 and is not sent.
                            File f = Dropbox.getInstance().getClientUploadFile(clientid, name);
                            if(!f.exists()){                    
                                Log.d(LOG_TAG," name:"+name+" not exist ");
                                statusCode = mgenStatus.generatedStatus(1, 2, currentNetworkType, 454);
                                newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                        statusCode, true, dmCorrelator);
                                newRes.setCombineResult(idx, statusCode);
                            }                    
                            else {
                                boolean skipCheckConnType = false;

                                //Don't check connection type for QDMA-EXT so that it transfers regardless of network type
                                PackageManager pm = ApplicationManager.getContext().getPackageManager();
                                // An app whose versionName starts with "QDMA-EXT" sends regardless
                                // of the entry's connection type; a failing package lookup is only
                                // logged and leaves the connection-type check on.
                                try {
                                    PackageInfo pi = pm.getPackageInfo(ApplicationManager.getContext().getPackageName(), 0);
                                    String appNameVersion = pi.versionName;
                                    if (appNameVersion != null && appNameVersion.startsWith("QDMA-EXT")) {
                                        Log.d(LOG_TAG," appNameVersion:"+ name + " / QDMA-EXT version");
                                        skipCheckConnType = true;
                                    }
                                } catch (Exception ex) {
                                    Log.e(LOG_TAG,ex.getMessage());
                                }
                                Log.d(LOG_TAG," skipCheckConnType : "+skipCheckConnType);

                                if (skipCheckConnType) {
                                    //In case this function is called by QDMA-EXT, skip the connection type checking.
                                    Log.d(LOG_TAG," QDMA-EXT uploads");
                                    // The whole file is read into memory before the request is
                                    // built. An IOException here leaves the loop, so later entries
                                    // get no response, and Start returns 454 or 1.
                                    byte[] dataBody = makeBody(clientid, name);

                                    QDMATransferRequestManager newRequest = new QDMATransferRequestManager(mContext);
                                    
                                    QDMATransferStreamVolleyRequest volMgr = newRequest.QDMAStartRequest(2, 
                                            url, name, idx, connType,unknownSender, clientid, setUPRequestCb, 
                                            null, "application/octet-stream",dataBody);

                                    QDMATransferVolleyRequestQueue.getInstance(mContext).addToRequestQueue(volMgr);


                                    // The response is created with status argument 0;
                                    // setUPRequestCb later sets its result code and combined
                                    // result by matching its tag.
                                    newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender,
                                                0, false , dmCorrelator);

                                    aRequestManagerList.add(newRequest);
                                    requestTotalCnt++;
                                }
                                else {
                                
                                    // connType must be a decimal string; parseInt throws
                                    // NumberFormatException for anything else, and Start does not
                                    // catch it.
                                    int getConnType = Integer.parseInt(connType);
                                    Log.d(LOG_TAG," connType : "+getConnType + " , compare current active network : "+currentNetworkType);

                                    // connectionType is below 2 and not equal to currentNetworkType
                                    if( (getConnType != currentNetworkType) && ( getConnType < 2) ) {
                                        // ConnectivityManager.TYPE_MOBILE is 0 and TYPE_WIFI is 1,
                                        // so only those two values can force a wait. For example,
                                        // connType 1 while on mobile (0) yields the Wi-Fi wait
                                        // code and sets bNeedWiFi, while connType 2 or more is
                                        // sent on any network.
                                        int waitCode = (getConnType == ConnectivityManager.TYPE_WIFI) ? QDMAFileTransferContants.STATUS_CC_EOCA_WIFI : QDMAFileTransferContants.STATUS_CC_EOCA_DATA;
                                        if (waitCode == QDMAFileTransferContants.STATUS_CC_EOCA_WIFI) bNeedWiFi = true; else bNeedData = true;
                                        statusCode = mgenStatus.generatedStatus(1, 2, currentNetworkType, waitCode);
                                        
                                        newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                            statusCode, false , dmCorrelator);
                                        // The entry stays unsent and is reported with the wait
                                        // code; the flag set above later makes
                                        // setCCPScheduleFromString schedule a retry.
                                        newRes.setCombineResult(idx, statusCode); 
                                    }
                                    else {
                                        byte[] dataBody = makeBody(clientid, name);
                                        QDMATransferRequestManager newRequest =  
                                                    new QDMATransferRequestManager(mContext);

                                            QDMATransferStreamVolleyRequest volMgr = newRequest.QDMAStartRequest(2, 
                                                    url, name, idx, connType,unknownSender, clientid, setUPRequestCb, 
                                                    null, "application/octet-stream",dataBody);

                                            QDMATransferVolleyRequestQueue.getInstance(mContext).addToRequestQueue(volMgr);

                                        newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                                    0, false , dmCorrelator);

                                        aRequestManagerList.add(newRequest);
                                        requestTotalCnt++;
                                    }
                                }                                
                            }
                        }
                        // Every branch above ends here, so each entry adds exactly one response,
                        // in input order.
                        aUPResponse.add(newRes);            
                    }
                    // If every entry was answered at once, no callback will fire, so the combined
                    // result is sent here; otherwise setUPRequestCb sends it.
                    if(requestTotalCnt == 0) {
                        sendCombineResult();
                    }
                    errcode = 0;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if(ex.toString().contains("FileNotFoundException"))
                        errcode = 454;//error to file not found exception..
                    else
                        errcode = 1;
                }
                break;
            default :
                Log.d(LOG_TAG,"Network unAvail");
                // Without a usable network, every entry gets an immediate status. It is built from
                // 407 when the entry's timer has expired; otherwise it uses STATUS_CC_EACF and
                // sets bNoNetwork. The combined result is then sent right away.
                for(int i=0;i<aUPDataSet.size();i++)    {
                    String idx = aUPDataSet.get(i).getIdx();
                    
                    int statusCode;
                    QDMATransferResponse newRes = null;
                    String clientid = aUPDataSet.get(i).getClientId();                        
                    String reqType = aUPDataSet.get(i).getreqType();
                    
                    Log.i(LOG_TAG,"idx:"+ idx);                         
                    if(QDMATransferMetaHandler.bExpiredRequestTimer(Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(idx)))) {
                        statusCode = mgenStatus.generatedStatus(1, 2, currentNetworkType, 407);
                        newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                statusCode, true, dmCorrelator);
                        newRes.setCombineResult(idx, statusCode);
                    } 
                    else {
                        statusCode = mgenStatus.generatedStatus(1, 2, currentNetworkType, QDMAFileTransferContants.STATUS_CC_EACF);
                        bNoNetwork = true;
                        newRes = new QDMATransferResponse(idx, clientid, Integer.parseInt(reqType), 0, unknownSender, 
                                statusCode, true, dmCorrelator);
                        newRes.setCombineResult(idx, statusCode);
                    }
                    aUPResponse.add(newRes);
                }
                sendCombineResult();
                break;
        }
        return errcode;
    }
    
    /**
     * Joins each response's combined result with ";" in list order, so two entries give "r1;r2".
     * It then schedules any CCP retry and posts the string with status 200.
     */
    private void sendCombineResult(){
        Iterator<QDMATransferResponse> iter = aUPResponse.iterator();
        List<String> list = new ArrayList<String>();

        while (iter.hasNext()) {
            String item = iter.next().getCombineResult();
            list.add(item);
        }
        String joinedCombineResult = TextUtils.join(";", list); 
        Log.i(LOG_TAG, "response joinedCombineResult item = " + joinedCombineResult);
        // schedule CCP for requests waiting on a network type
        setCCPScheduleFromString(joinedCombineResult);

        sendUPResultMsgToHandler(200, joinedCombineResult);

    }
    
    /**
     * Posts message 704 with arg1 = statusCode and obj = the joined string to the transfer
     * service's handler; if that handler is null, the result is only logged and not delivered.
     */
    private void sendUPResultMsgToHandler (int statusCode, String combinedResult) {
        Message msg = Message.obtain();
        msg.what = 704;
        Handler hd1 = QDMATransferService.getQDMATransferServiceHandler();
        msg.arg1 = statusCode;
        msg.obj = combinedResult;
        
        if(hd1 != null)   {
            hd1.sendMessage(msg);
        } else {
           Log.e(LOG_TAG, "handler getting failed.. never displayed this error ");
        }
    }
    /**
     * Passed to each request queued in Start; it reads and updates aUPResponse, so a SetData call
     * while requests are outstanding would make later callbacks match against the new list.
     */
    QDMATransferRequestCB setUPRequestCb = new QDMATransferRequestCB() {
    	
        // Records the status on the response whose tag matches reqTag. The combined result is sent
        // once no queued request is still waiting (resCode 0), as for downloads.
        public void resultCBMethod(Object reqTag, int statusCode, int contentSize) {
            int resTotalCnt = 0;
            for(int i = 0;i<aUPResponse.size();i++) {
                if(aUPResponse.get(i).existTag(reqTag.toString()))   {
                    String tag =aUPResponse.get(i).getTagname();
                    aUPResponse.get(i).setResCode(statusCode);/// add all key and result code
                    aUPResponse.get(i).setCombineResult(tag, statusCode);/// add all key and result code
                    int responseCode = statusCode;
                    // Non-200 codes are divided by 10000 before the comparison, so a combined code
                    // such as 2000001 gives 200 and also counts as success. A success records the
                    // current time for that client.
                    if (statusCode != 200) {
                        responseCode = (statusCode/10000);
                    }
                    Log.d (LOG_TAG, "statusCode :"+statusCode+", responseCode: "+responseCode);
                    if (responseCode == 200) {
                        setCurrentTimeStore(aUPResponse.get(i).getClientid());
                    }
                } 
                // The pending count covers every response, matched or not, so the combined result
                // is sent when no response still has result code 0.
                if(aUPResponse.get(i).getResCode() == 0) {
                    resTotalCnt++;
                }
            }
            if(resTotalCnt == 0) {
                sendCombineResult();
            }
        }
    };
     
    /**
     * Reads the client's upload file, found by subdirectory and name, fully into a byte array that
     * becomes the octet-stream request body.
     */
    private byte[] makeBody(String subdirectoryPath, String fname) throws IOException {
		ByteArrayOutputStream byteArrOutputStrm = new ByteArrayOutputStream();
		DataOutputStream dataOutputStrm = new DataOutputStream(byteArrOutputStrm);
		File uploadFile;
		uploadFile = Dropbox.getInstance().getClientUploadFile(subdirectoryPath, fname);
		getBody(dataOutputStrm, uploadFile, fname);
		return byteArrOutputStrm.toByteArray();		
	}
	/**
	 * Copies the file in chunks sized by available() and capped at MaxBufferSize. The buffer is
	 * allocated from the first available() value, and the loop stops when read returns 0 or -1. An
	 * empty file gives a zero-length buffer and writes nothing. The input stream is closed even
	 * when a read or write throws.
	 */
	private void getBody(DataOutputStream dataOutputStrm, File file, String fname) throws IOException {
		int perBufferSize = 0;		
		FileInputStream fileInputStrm = new FileInputStream(file);		
		try {
			perBufferSize = Math.min(fileInputStrm.available(), MaxBufferSize);
			byte[] buffer = new byte[perBufferSize];
			int bytesRead = fileInputStrm.read(buffer, 0, perBufferSize);
			while(bytesRead > 0) {			
				dataOutputStrm.write(buffer, 0, bytesRead);
				perBufferSize = Math.min(fileInputStrm.available(), MaxBufferSize);
				bytesRead = fileInputStrm.read(buffer, 0, perBufferSize);
			}
		} finally {
			fileInputStrm.close();
		}
	}

    /**
     * Schedule type 2 is used when no network was available, or when both Wi-Fi and data are
     * needed. Type 0 is used for data only and type 1 for Wi-Fi only. With no flag set, nothing is
     * scheduled.
     */
    private void setCCPScheduleFromString(String result) {
        
        if(bNoNetwork) {
            Log.i(LOG_TAG, "all netType is waiting ");
            QDMATransferCCPScheduler.setCCPSchedule(mContext,2,nCCPTime);
        }
        else {
            int nNeedWiFi = 0;
            int nNeedData = 0;
            if(bNeedWiFi)
                nNeedWiFi++;
            if(bNeedData)
                nNeedData++;
            Log.i(LOG_TAG, "nNeedWiFi:"+nNeedWiFi+ " nNeedData:"+nNeedData);
            if(nNeedWiFi > 0 && nNeedData > 0) {
                QDMATransferCCPScheduler.setCCPSchedule(mContext,2,nCCPTime);
            }
            else if(nNeedData > 0) {
                Log.i(LOG_TAG, "data type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext,0,nCCPTime);
            }
            else if(nNeedWiFi > 0) {
                Log.i(LOG_TAG, "wifi type is waiting ");
                QDMATransferCCPScheduler.setCCPSchedule(mContext,1,nCCPTime);
            }
        }
    }
    
    /**
     * Writes the status as a decimal string to the ./Qdma/File/U/<idx>/Status node of the
     * management tree.
     */
    private void setStatusToNode(String idx, int statusCode) {
        
        String reqUri = "./Qdma/File/U/" + idx + "/Status";
        DMEFacade.mtreeSetNative(reqUri, String.valueOf(statusCode), 5, false);
    }   
    
    /**
     * Stores the current time-zone-aware time, as a decimal string, for this client with the third
     * argument 1; an IOException is printed and otherwise ignored.
     */
    private void setCurrentTimeStore(String clientid) {
        QDMAFileElementsStore fileelementsStore;
        Log.i(LOG_TAG,"setCurrentTimeStore clientid: "+clientid);
        
        try {
            fileelementsStore = QDMAFileElementsStore.getmInstance();
            fileelementsStore.storeTSData(clientid, (new Long(Time.getCurrentTime_TimeZoneAware())).toString(), 
                    1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
}
