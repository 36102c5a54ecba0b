/*
 * Collects the file-transfer entries chosen in a device-management session and passes them to the
 * transfer service. A caller first supplies the exec URI, a ";"-separated index list, a correlator
 * and a uuid. That replaces a shared static list and fills it, for each index, from
 * management-tree nodes and meta elements under the upload (U) or download (D) branch.
 * runQDMATransfer then puts the correlator and the list in a Bundle and posts it to the service
 * handler, or reports status 2 through the native interface when it cannot. All session state is
 * static, so each new set replaces the data seen by every instance.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class QDMATransferContants {
    private static final String LOG_TAG = "QDMATransferContants";
    /**
     * Indexes joined by ";", e.g. "1;3" gives the tokens "1" and "3", one list entry each.
     */
    private static String selectedIdxs;
    private static String execUri;
    private static String dmCorrelator;
    private static String uuid;
    private Context mContext;
    /**
     * Set true by QDMATransferContantsSet and set false when runQDMATransfer cannot dispatch;
     * outside code can also change it through setCheckQdmaTransfer.
     */
    private static boolean bReadyQdmaTransfer = false;
    /**
     * Null until the first set; each set swaps in a new empty list before filling it.
     */
    private static ArrayList<QDMATransferContantData> aContainer = null;

    /**
     * Node suffixes appended to "<branch>/<idx>", e.g. "./Qdma/File/U/" + "1" + "/URL" gives
     * "./Qdma/File/U/1/URL".
     */
    public static final String QDMA_FILE_NODE_KEY = "/K";
    public static final String QDMA_FILE_NODE_SIZE = "/S";
    public static final String QDMA_FILE_NODE_CLIENT_ID = "/C";
    public static final String QDMA_FILE_NODE_CLIENT_VER = "/V";
    public static final String QDMA_FILE_NODE_APPID = "/A";
    public static final String QDMA_FILE_NODE_META = "/M";
    public static final String QDMA_FILE_NODE_URL_NOSLASH = "URL";
    public static final String QDMA_FILE_NODE_URL = "/URL";
    public static final String QDMA_FILE_NODE_NAME = "/N";

    public QDMATransferContants(Context context) {
        mContext = context;
    }

    /**
     * The static fields must be stored before containerSet runs, because containerSet tokenizes
     * the static selectedIdxs rather than a parameter. The ready flag is raised before the list is
     * filled.
     */
    public void QDMATransferContantsSet(String execuri, String idxs, String dmCorr, String uuid) {

        execUri = execuri;
        dmCorrelator = dmCorr;
        this.uuid = uuid;
        selectedIdxs = idxs;
        bReadyQdmaTransfer = true;
        aContainer = new ArrayList<QDMATransferContantData>();

        containerSet(execuri);
    }

    public void containerSet(String execuri) {

        String sIdx;
        String idx_node_prefix;

        String URL_node;
        String name_node;
        String key_node;
        String appID_node;
        String size_node;
        String clientID_node;
        String clientVer_node;

        String metahash_node;

        String urlVal;
        String nameVal;
        String metaVal;
        String sizeVal;
        String clientidVal;
        String clientverVal;

        String conntypeVal;
        String conntimerVal;
        String reqtypeVal;
        String reqsenderVal;

        // StringTokenizer skips empty tokens, so "1;;2" yields two entries, and an empty index
        // string leaves the list empty.
        StringTokenizer st = new StringTokenizer(selectedIdxs,";");

        //upload
        if (execuri.contains("./Qdma/File/U")) {
            idx_node_prefix = "./Qdma/File/U/";
            while(st.hasMoreTokens()) {
                sIdx = st.nextToken();
                Log.i(LOG_TAG, "containerSet() idx :" + sIdx);
                URL_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_URL;
                Log.i(LOG_TAG, "URL_node :" + URL_node);
                urlVal = DMEFacade.mtreeGetNative(URL_node);
                // Only the first 128 characters are logged, e.g. a 300-character URL shows 128
                // characters followed by "...".
                Log.i(LOG_TAG, "urlVal :" + urlVal.substring(0, Math.min(urlVal.length(), 128)) + "...");
                name_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_NAME;
                Log.i(LOG_TAG, "name_node :" + name_node);
                nameVal = DMEFacade.mtreeGetNative(name_node);
                Log.i(LOG_TAG, "nameVal :" + nameVal);
                metahash_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_META;
                metaVal = DMEFacade.mtreeGetNative(metahash_node);

                // The app id node is read, but its value is not used
                appID_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_APPID;
                String appIDval = DMEFacade.mtreeGetNative(appID_node);


                // For uploads, the client id comes from the meta element "clientID", not from a /C
                // tree node as in the download branch.
                conntypeVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "connType");
                conntimerVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "connTimer");
                clientidVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "clientID");
                reqtypeVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "requestType");

                // Each entry starts from its index, name and URL; the branch-specific setter then
                // adds the remaining fields.
                QDMATransferContantData obj = new QDMATransferContantData(sIdx, nameVal, urlVal);
                obj.QDMATransferContantSetU(metaVal, clientidVal, reqtypeVal, conntypeVal, conntimerVal);
                aContainer.add(obj);
            }
        } else if (execuri.contains("./Qdma/File/D")) {
            idx_node_prefix = "./Qdma/File/D/";
            while(st.hasMoreTokens()) {
                sIdx = st.nextToken();
                Log.i(LOG_TAG, "containerSet() idx :" + sIdx);
                URL_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_URL;
                Log.i(LOG_TAG, "URL_node :" + URL_node);
                urlVal = DMEFacade.mtreeGetNative(URL_node);
                Log.i(LOG_TAG, "urlVal :" + urlVal.substring(0, Math.min(urlVal.length(), 128)) + "...");
                name_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_NAME;
                Log.i(LOG_TAG, "name_node :" + name_node);
                nameVal = DMEFacade.mtreeGetNative(name_node);
                Log.i(LOG_TAG, "nameVal :" + nameVal);
                // For downloads, the client id and version are read directly from the /C and /V
                // nodes.
                clientID_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_CLIENT_ID;
                clientidVal = DMEFacade.mtreeGetNative(clientID_node);
                clientVer_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_CLIENT_VER;
                clientverVal = DMEFacade.mtreeGetNative(clientVer_node);
                key_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_KEY;
                // Key and size nodes are read only for downloads.
                String keyVal = DMEFacade.mtreeGetNative(key_node);
                size_node = idx_node_prefix + sIdx + QDMA_FILE_NODE_SIZE;
                sizeVal = DMEFacade.mtreeGetNative(size_node);

                conntypeVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "connType");
                conntimerVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "connTimer");
                reqtypeVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "requestType");
                // requestSender is taken only for downloads, and clientID only for uploads.
                reqsenderVal = QDMATransferMetaHandler.getElementValueFromMeta(execuri, sIdx, "requestSender");


                QDMATransferContantData obj = new QDMATransferContantData(sIdx, nameVal, urlVal);
                obj.QDMATransferContantSetD(clientidVal, clientverVal, keyVal, sizeVal, reqsenderVal, reqtypeVal, conntypeVal, conntimerVal);
                aContainer.add(obj);
            }
        }
    }

    /**
     * Reads the static state left by the last set, so it must be called after
     * QDMATransferContantsSet. Upload is posted with message code 702 and download with 701, each
     * carrying "correlator" and "container".
     */
    public static void runQDMATransfer() {
        Message startTransferMsg = Message.obtain();
        Handler startTransferHandle = QDMATransferService.getQDMATransferServiceHandler();

        Bundle bData = new Bundle();

        if(execUri.contains("./Qdma/File/U")) {
            startTransferMsg.what = 702;

            bData.putString("correlator", dmCorrelator);
            bData.putParcelableArrayList("container", aContainer);
            startTransferMsg.setData(bData);

            // With no service handler, the ready flag is cleared and status 2 is sent back with
            // the exec URI and correlator, so the session still gets a response.
            if(startTransferHandle != null) {
                startTransferHandle.sendMessage(startTransferMsg);
            } else {
                Log.e(LOG_TAG, "runQDMATransfer - startTransferHandle is null ");
                bReadyQdmaTransfer = false;
                DMENativeInterface.QDMAFileTransferResponse(2, null, execUri, dmCorrelator);
            }
        } else if (execUri.contains("./Qdma/File/D")) {
            startTransferMsg.what = 701;

            bData.putString("correlator", dmCorrelator);
            bData.putParcelableArrayList("container", aContainer);
            startTransferMsg.setData(bData);


            if(startTransferHandle != null) {
                startTransferHandle.sendMessage(startTransferMsg);
            } else {
                Log.e(LOG_TAG, "runQDMATransfer - startTransferHandle is null ");
                bReadyQdmaTransfer = false;
                DMENativeInterface.QDMAFileTransferResponse(2, null, execUri, dmCorrelator);
            }
        } else {
            // The exec URI names neither branch, so the same status-2 response is sent.
            Log.e(LOG_TAG, "runQDMATransfer nothing to call ");
            bReadyQdmaTransfer = false;
            DMENativeInterface.QDMAFileTransferResponse(2, null, execUri, dmCorrelator);
        }
    }

    public static boolean getCheckQdmaTransfer() {
        return bReadyQdmaTransfer;
    }

    public static void setCheckQdmaTransfer(boolean value) {
        bReadyQdmaTransfer = value;
    }

    public int getContainerSize() {
        // Returns -1 to tell "never set" apart from a set that produced 0 entries.
        int ret = aContainer == null ? -1 : aContainer.size();
        Log.i(LOG_TAG, "getContainerSize :" + ret);
        return ret;
    }
    /**
     * No bounds check is made, so ArrayList.get throws IndexOutOfBoundsException for idx outside 0
     * to size-1.
     */
    public QDMATransferContantData getContainerData(int idx) {
        if(aContainer == null) {
            return null;
        }
        return aContainer.get(idx);
    }

    /**
     * Returns the shared list itself, so a caller's changes alter what runQDMATransfer later
     * sends.
     */
    public static ArrayList<QDMATransferContantData> getContainerAllData() {
        if(aContainer == null) {
            return null;
        }
        return aContainer;
    }

    /**
     * Both getters return the values from the last set, or null before any set.
     */
    public static String getExecUri() {
        return execUri;
    }

    public static String getDmCorrelator() {
        return dmCorrelator;
    }
}
