/*
 * Queues file download and upload requests for a device management client by turning request files
 * and collector files in the dropbox folders into numbered meta files, then handing each request
 * to RequestAcceptPolicy. Download requests come from key=value .req files in per-client download
 * folders or from bound callers. Upload requests come from binary collector files in per-client
 * upload folders; each is checked against its header and summarized as a Base64 meta record. Two
 * static sets mirror the meta files already on disk so duplicates are refused, and a static
 * counter caps how many requests one session may queue, so the record methods must reload the sets
 * and callers must reset the counter before a scan. Bound clients drive the same static paths
 * through the binder and may register a callback for session-finished events, while FileObservers
 * re-scan the upload folders of clients 1 and 2 whenever a file there is closed after writing.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobSetData;
import com.qualcomm.qti.qdma.uploader.UploaderFile;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileDeliveryService extends Service {

    private final static String LOG_TAG = "FileDeliveryService";

    /**
     * Request files are recognised only by this suffix; prepareFileDelivery(ctx, sClientId) and
     * checkRAPReq drop its 4 characters to recover the key from the file name.
     */
    public static final String FDS_FILE_EXT_NAME_REQUEST = ".req";
    public static final String FDS_FILE_EXT_NAME_CANCEL = ".cancel";

    /**
     * Key read from the device-protected "pci" preferences; when it is absent, each scan allows
     * 100 requests per session.
     */
    public static final String MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION =
            "max_number_of_file_request_in_one_session";

    public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL";
    public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_FAIL =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_FAIL";
    public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT";

    public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL";
    public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_FAIL =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_FAIL";
    public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_TIMEOUT =
            "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT";

    /**
     * Result codes returned in the second slot of prepareFileDelivery(ctx, sClientId), by
     * checkRAPReq and by the int form of download; 0 means the request was queued.
     */
    public final static int PREPARE_FILEDELIVERY_DONE = 0;
    public final static int PREPARE_FILEDELIVERY_FAIL_EXCEED_LIMIT_NUM = 464;
    public final static int PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY = 465;
    public final static int PREPARE_FILEDELIVERY_FAIL_GENERATE_META = 466;
    public final static int PREPARE_FILEDELIVERY_DUPLICATED_META = 467;


    /**
     * Client id whose download folder is handled apart from the others: it is scanned only while
     * Collector.isInitialRun is true, its request files are kept after a scan, and the int
     * download skips the timer and accept-policy checks for it.
     */
    public static final String XTRA_ID = "200";

    /**
     * Name fragment that splits the files of the 200 download folder; deleteXTRAReqFile and
     * deleteIntegrityReqFile each delete one side of this split.
     */
    public static final String FDS_XTRA_PREFIX_INTEGRITY_FILE = "xtra3int";

    /**
     * Size of the binary meta record and the minimum upload file length: the folder upload reads
     * 4+4+4+1+4+8+4+1+1+8+2+8 = 49 header bytes and writes a record of 4+4+4+1+4+8+4+8+4+8 = 49
     * bytes, so a shorter file cannot hold a full header.
     */
    private static final int META_BIN_LEN = 49;

    /**
     * Instance flag that lets only one callback be registered at a time through the binder, while
     * the callback list itself is static and shared.
     */
    private boolean bRegisteredCallback = false;
    /**
     * Static so that the static sessionFinished can reach bound callbacks; RemoteCallbackList
     * drops entries whose client process dies.
     */
    private static final RemoteCallbackList<IFileDeliveryCallback> callbacks =
            new RemoteCallbackList<IFileDeliveryCallback>();

    // Service is bound?
    private static boolean mIsBound = false;

    /**
     * Running count of requests queued in the current session, compared with the "pci" limit. Only
     * prepareFileDownloadDelivery, prepareFileDelivery(ctx, sClientId) and the binder upload reset
     * it, so the upload scan and FileObserver uploads keep counting from the last reset.
     */
    private static int mRequestNumber = 0;

    // FileObserver
    private static FileObserver mCollectorFileObserver1 = null;
    /**
     * Both observers are held in static fields so they stay reachable; a FileObserver that is
     * garbage collected stops delivering events.
     */
    private static FileObserver mCollectorFileObserver2 = null;

    /**
     * App id captured in onBind and consumed by getAppId, so only the first
     * RequestAcceptPolicy.start after a bind receives it; later calls get null until the next
     * bind.
     */
    private static String m_strAppId = null;

    /* Uploader mode */
    /* 30 days, in sec */
    private static final long UPLOAD_DEFAULT_REQUEST_TIMER = 2592000L;
    /* 6 minutes, in sec */
    private static final long UPLOAD_DEFAULT_CONNECTION_TIMER = 360L;


    ////// file delivery request collection
    private static Set<Map<Integer, List<String>>> mDownloadRequests = new HashSet<Map<Integer, List<String>>>();
    /**
     * Each element is an unmodifiable one-entry map of client id to [version, key] for downloads
     * or to [file name] for uploads. Maps compare by content, so adding a second request with the
     * same id and values returns false, which marks it as a duplicate. The record methods rebuild
     * both sets from the meta directories.
     */
    private static Set<Map<Integer, List<String>>> mUploadRequests   = new HashSet<Map<Integer, List<String>>>();

    /**
     * Rejects CR and LF because the meta files hold one key=value per line; a break inside
     * version, key or context would shift the lines that recordExistingDownloadRequest reads back
     * by position.
     */
    private static boolean containsLineBreak(String value) {
        return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
    }

    /**
     * Registers a download request in the static set and returns false if the same client id,
     * version and key are already present; unlike addUploadRequest it is not synchronized.
     */
    private static boolean addDownloadRequest(int clientId,
            String version,
            String key) {

        Map<Integer, List<String>> element = new HashMap<>();
        List<String> lst = new ArrayList<>();
        lst.add(version);
        lst.add(key);
        element.put( new Integer(clientId), lst);

        return mDownloadRequests.add(Collections.unmodifiableMap(element));
    }

    /**
     * Rebuilds mDownloadRequests from the download meta files on disk so that download() can spot
     * requests already queued. It uses only the first three lines of each file, cut by fixed
     * prefix length, in the order download() writes them: clientID=, version=, key=. A meta file
     * whose triple is already in the set is deleted, and a file that fails to parse is logged and
     * skipped.
     */
    private static void recordExistingDownloadRequest(Context ctx) {
        try {
            File[] files;

            // Clearing first makes the set reflect only the files present now, not requests whose
            // meta files were removed since the last load.
            if (!mDownloadRequests.isEmpty()) {
                mDownloadRequests.clear();
            }

            File downloadMetaDir = Dropbox.getInstance().getDownloadMetaDirectory();

            // the download meta dir does not exist, create the meta dir.
            if (!downloadMetaDir.exists()) {
                // A freshly created directory has no meta files, so the empty set is already
                // correct.
                downloadMetaDir.mkdirs();
                return;
            }

            files = downloadMetaDir.listFiles();

            // listFiles returns null when the directory cannot be read, which differs from an
            // empty array for an empty directory.
            if(files == null) {
                Log.e( LOG_TAG,"recordExistingDownloadRequest - need to check security policies or permission" );
                return;
            }

            for (File mf : files) {
                if(mf.isFile()){
                    /*read meta */
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(new FileInputStream(mf)))) {

                    // For "clientID=12" the text after the 9-character prefix is "12". A missing
                    // line makes readLine return null, and the resulting NullPointerException is
                    // caught below, which skips the file.
                    int meta_clientId = Integer.parseInt(br.readLine().substring(
                            new String("clientID=").length()));
                    String meta_version = br.readLine().substring(
                            new String("version=").length());
                    String meta_key = br.readLine().substring(
                            new String("key=").length());
                    br.close();


                    // A second meta file for a request already in the set is removed, so each
                    // request keeps one meta file.
                    if(! addDownloadRequest(meta_clientId, meta_version, meta_key) ) {
                        mf.delete();
                    }
                    } catch (Exception e) {
                        android.util.Log.e(LOG_TAG, e.toString(), e);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Upload counterpart of addDownloadRequest, keyed by client id and collector file name; it is
     * synchronized on the class like the upload methods that call it.
     */
    private static synchronized boolean addUploadRequest(int clientId,
                                              String name) {

        Map<Integer, List<String>> element = new HashMap<>();
        List<String> lst = new ArrayList<>();
        lst.add(name);
        element.put( new Integer(clientId), lst);

        return mUploadRequests.add(Collections.unmodifiableMap(element));
    }

    /**
     * Rebuilds mUploadRequests from the upload meta files written by the upload methods, whose
     * first three lines are clientID=, meta= and name=. A file whose (client, name) pair is
     * already in the set is deleted, and a file that fails to parse is logged and skipped.
     */
    private static synchronized void recordExistingUploadRequest(Context ctx) {
        try {
            File[] files;

            if (!mUploadRequests.isEmpty()) {
                mUploadRequests.clear();
            }

            File uploadMetaDir = Dropbox.getInstance().getUploadMetaDirectory();

            // the upload meta dir does not exist, create the meta dir.
            if (!uploadMetaDir.exists()) {
                uploadMetaDir.mkdirs();
                return;
            }

            files = uploadMetaDir.listFiles();

            if (files == null) {
                Log.e(LOG_TAG,"recordExistingUploadRequest - need to check security policies or permission" );
                return;
            }

            for (File mf : files) {
                if (mf.isFile()) {
                    /*read meta */
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(new FileInputStream(mf)))) {

                    int   meta_clientId = Integer.parseInt(br.readLine().substring(
                            new String("clientID=").length()));
                          // Skips the meta= line, which is not part of the duplicate key.
                          br.readLine();
                          String meta_name = br.readLine().substring(
                            new String("name=").length());
                    br.close();

                    if (!addUploadRequest(meta_clientId, meta_name)) {
                        mf.delete();
                    }
                    } catch (Exception e) {
                        android.util.Log.e(LOG_TAG, e.toString(), e);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Scans every client folder under the download dropbox, parses each .req file and queues it
     * through the int form of download with request sender 0. The limit comes from the "pci"
     * preferences (default 100), and the counter restarts at 0 here; when the call comes through
     * prepareFileDelivery(ctx), the upload scan then continues from the same count. Results of
     * download are not checked, and request files outside the 200 folder are deleted after one
     * attempt whether it succeeded or not.
     */
    public static void prepareFileDownloadDelivery(Context ctx) {
        File download_dropbox;

        int limitation = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE)
                .getInt(FileDeliveryService.MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);

        Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + limitation);

        mRequestNumber = 0;

        // check to get all the records of the download requests which are stored in the dropbox.
        recordExistingDownloadRequest(ctx);

        // Handling the download/cancel file request.
        download_dropbox = Dropbox.getInstance().getDownloadDirectory();

        // Without a download dropbox there is nothing to scan, and the method returns quietly.
        if (download_dropbox.exists()) {
            File[] download_dropboxEntries = download_dropbox.listFiles();

            if(download_dropboxEntries == null) {
                Log.e( LOG_TAG,"prepareFileDelivery for download dropbox - need to check security policies or permission" );
                return;
            }

            for (File sub_dir : download_dropboxEntries) {
                Log.d(LOG_TAG, "download dropbox sub dir:" + sub_dir.getName());

                // handling flows here: specific sub-folder for a specific client id.
                // Ignore the "." and "..", "meta" sub-folder.
                // For "200" sub-folder, should only handle it after an initial run.
                // NOT go inside for these folders.
                if ( sub_dir.isDirectory() &&
                        (sub_dir.getName().compareTo(".")!=0) &&
                        (sub_dir.getName().compareTo("..")!=0) &&
                        (sub_dir.getName().compareTo("meta")!=0) &&
                        ( Collector.isInitialRun(ctx) || (sub_dir.getName().compareTo(XTRA_ID)!=0) ) ) {

                    // enter sub-sub-folder for specific client id:
                    File[] sub_dirEntries = sub_dir.listFiles();

                    if(sub_dirEntries == null) {
                        Log.e( LOG_TAG,"prepareFileDelivery for download subdir - need to check security policies or permission" );
                        // Returning here abandons the remaining client folders as well, not just
                        // this one.
                        return;
                    }

                    for (File req_file : sub_dirEntries) {
                        Log.d(LOG_TAG, "download dropbox request file name:" + req_file.getName());
                        if (req_file.getName().endsWith(FDS_FILE_EXT_NAME_REQUEST)) {
                            // The pre-increment counts this file before the check, so with limit
                            // 100 the 101st request file trips it. break leaves only this folder,
                            // but the counter stays above the limit, so every later folder breaks
                            // at its first request file and nothing more is queued.
                            if( ++mRequestNumber > limitation ) {
                                Log.w(LOG_TAG, "too much download request");
                                break;
                            }

                            // Request file layout, one key=value per line in this fixed order:
                            // clientID, version, key, requestType, requestTimer, connType,
                            // connTimer, then an optional context line. Each value is the text
                            // after the first '=', so "key=a=b" yields "a=b".
                            try (BufferedReader br = new BufferedReader(new FileReader(req_file))) {
                                String str_contextStr;

                                int client_id;
                                String version;
                                String key;
                                int conn_type;
                                int conn_timer;
                                int request_type;
                                int request_timer;

                                // For "clientID=7", indexOf("=") is 8 and the value is "7". A line
                                // without '=' gives -1, so the whole line is parsed; non-numeric
                                // text throws, and the file is skipped.
                                String str_client_id = br.readLine();
                                client_id = Integer.valueOf(str_client_id.
                                        substring(str_client_id.indexOf("=") + 1,
                                                str_client_id.length()));

                                String tmpStr = br.readLine();
                                version = tmpStr.substring(tmpStr.indexOf("=") + 1, tmpStr.length());

                                String tmpStr1 = br.readLine();
                                key = tmpStr1.substring(tmpStr1.indexOf("=") + 1, tmpStr1.length());

                                String str_request_type = br.readLine();
                                request_type = Integer.valueOf(str_request_type.
                                        substring(str_request_type.indexOf("=") + 1,
                                                str_request_type.length()));
                                String str_request_timer = br.readLine();
                                request_timer = Integer.valueOf(str_request_timer.
                                        substring(str_request_timer.indexOf("=") + 1,
                                                str_request_timer.length()));

                                String str_conn_type = br.readLine();
                                conn_type = Integer.valueOf(str_conn_type.
                                        substring(str_conn_type.indexOf("=") + 1,
                                                str_conn_type.length()));

                                String str_conn_timer = br.readLine();
                                conn_timer = Integer.valueOf(str_conn_timer.
                                        substring(str_conn_timer.indexOf("=") + 1,
                                                str_conn_timer.length()));

                                // The context line is optional; when it is absent, null is passed
                                // and download writes the literal "null".
                                str_contextStr = br.readLine();
                                if (str_contextStr != null) {
                                    str_contextStr = str_contextStr.substring(
                                            str_contextStr.indexOf("=") + 1,
                                            str_contextStr.length());
                                } else {
                                    str_contextStr = null;
                                }

                                br.close();

                                // Request sender 0 is written into the meta file, whereas the
                                // binder download passes 1; the returned code is ignored here.
                                download(ctx, client_id, version, key, 0, request_type, conn_type,
                                        request_timer, conn_timer, str_contextStr);

                            } catch (Exception e) {
                                android.util.Log.e(LOG_TAG, e.toString(), e);
                            }

                            // When sub-dir have been scanned, not delete the file for 200
                            if (sub_dir.getName().compareTo(XTRA_ID) != 0) {
                                req_file.delete();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Queues uploads for every digit-named folder under the upload dropbox by calling the folder
     * form of upload with connection type 1, the 30-day request timer and the 6-minute connection
     * timer. Folders whose name is in UploaderPolicy's active client ids are skipped. The counter
     * is not reset here, so after prepareFileDownloadDelivery the uploads share whatever is left
     * of the session limit.
     */
    public static void prepareFileUploadDelivery(Context ctx) {
        UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();

        List<String> upOnlyids = updatePolicy.activeClientIDs();

        // check to get all the records of the upload requests which are stored in the dropbox.
        recordExistingUploadRequest(ctx);

        File upload_dropbox = Dropbox.getInstance().getUploadDirectory();

        if (upload_dropbox.exists()) {
            File[] upload_dropboxEntries = upload_dropbox.listFiles();

            if (upload_dropboxEntries == null) {
                Log.e(LOG_TAG,"prepareFileDelivery for upload dropbox - need to check security policies or permission" );
                return;
            }

            for (File sub_dir : upload_dropboxEntries) {
                Log.d(LOG_TAG, "upload dropbox sub dir:" + sub_dir.getName());

                // Only digit-named folders are treated as client ids and handed to
                // Integer.parseInt below; other entries are ignored.
                if ( sub_dir.isDirectory() && sub_dir.getName().matches("\\d+"))
                {
                // skip upload if fileDeliverySession only and AllinOne-mode is going to be executed
                if (upOnlyids == null || upOnlyids.isEmpty() || (!upOnlyids.contains(sub_dir.getName()))) {
                    // With no active id list, or an id not in it, the folder is uploaded in this
                    // combined session; listed ids are left to their own file delivery session.
                    upload(ctx, Integer.parseInt(sub_dir.getName()),
                            1,
                            FileDeliveryService.UPLOAD_DEFAULT_REQUEST_TIMER,
                            FileDeliveryService.UPLOAD_DEFAULT_CONNECTION_TIMER);
                } else
                {
                    Log.d(LOG_TAG, "current sub dir:" + sub_dir.getName() + " is fileDeliverySession only, skip in AllInOne session");
                }
                }
            }
        }
    }

    /**
     * Runs the download scan before the upload scan. The order matters because only the download
     * scan resets mRequestNumber, so uploads are limited to what downloads left of the session
     * limit.
     */
    public static void prepareFileDelivery(Context ctx) {
        prepareFileDownloadDelivery(ctx);
        prepareFileUploadDelivery(ctx);
    }

    /**
     * Queues the .req files of one client folder and reports the outcome as {clientId, code}.
     * Unlike the full scan, it takes version and key from the file name "client-version-key.req",
     * keeps the request files, and stops at the first failure: over the limit, unreadable folder,
     * parse error, or a download code other than DONE. A missing folder yields FAIL_GENERATE_META,
     * and a folder with no request files yields DONE.
     */
    public static int[] prepareFileDelivery(Context ctx, String sClientId) {
        File sub_dropbox;
        // A non-numeric id throws NumberFormatException to the caller before anything else
        // happens.
        int iClientId = Integer.parseInt(sClientId);
        int fail_code;
        int ret = PREPARE_FILEDELIVERY_DONE;

        int limitation = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE)
                .getInt(FileDeliveryService.MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);

        Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + limitation);

        mRequestNumber = 0;

        // check to get all the records of the download requests which are stored in the dropbox.
        recordExistingDownloadRequest(ctx);

        // get subfolder (named after sClientId)
        sub_dropbox = Dropbox.getInstance().getClientDownloadDirectory(sClientId);
        if (sub_dropbox.exists()) {
            File[] files = sub_dropbox.listFiles();
            if (files == null) {
                Log.e(LOG_TAG, "get file list - need to check security policies or permission");
                fail_code = PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
                return new int[] {iClientId, fail_code};
            }

            for (File req_file : files) {
                Log.d(LOG_TAG, "clientID:" + sClientId + "- list file name:" + req_file.getName());

                // if it is request file, start a job
                if (req_file.getName().endsWith(FDS_FILE_EXT_NAME_REQUEST)) {
                    if (++mRequestNumber > limitation) {
                        Log.w(LOG_TAG, "too much download request");
                        fail_code = PREPARE_FILEDELIVERY_FAIL_EXCEED_LIMIT_NUM;
                        return new int[] {iClientId, fail_code};
                    }

                    // For "12-3-abc.req" the parts are "12", "3" and "abc.req", which give version
                    // "3" and key "abc" once the last four characters are dropped. A name with
                    // more or fewer dashes, such as one whose key contains '-', is skipped
                    // silently but still counts toward the limit.
                    String[] params = req_file.getName().split("-");
                    if (params.length == 3) {
                        int client_id = Integer.valueOf(params[0]);
                        String version = params[1];
                        String key = params[2].substring(0, params[2].length() - 4);
                        //throw away ".req"
                        try (BufferedReader br = new BufferedReader(new FileReader(req_file))) {
                            int request_type;
                            int conn_type;
                            int conn_timer;
                            int request_timer;

                            // The clientID= line replaces the client id taken from the file name,
                            // while version and key keep the file-name values and their lines are
                            // skipped.
                            String str_client_id = br.readLine();
                            client_id = Integer.valueOf(str_client_id.
                                    substring(str_client_id.indexOf("=") + 1,
                                            str_client_id.length()));

                            br.readLine(); //Version
                            br.readLine(); //key

                            // For 200 the request type line must still be read and thrown away, or
                            // requestTimer and the lines after it would be read from the wrong
                            // positions.
                            if (sClientId.equals(XTRA_ID)) {
                                // for XTRA, ignore the requestType in *.req and take it from the job's periodic interval
                                br.readLine(); //requestType
                                QDMAJobManager jobManager = new QDMAJobManager();
                                request_type = jobManager.getQDMAJobPeriodicInterval(sClientId);

                            } else {
                                //for non-XTRA clients, eval requestType in *.req to determine periodic or non-Periodic requests.
                                String str_request_type = br.readLine();
                                request_type = Integer.valueOf(str_request_type.
                                        substring(str_request_type.indexOf("=") + 1,
                                                str_request_type.length()));
                            }
                            String str_request_timer = br.readLine();
                            request_timer = Integer.valueOf(str_request_timer.
                                    substring(str_request_timer.indexOf("=") + 1,
                                            str_request_timer.length()));

                            String str_conn_type = br.readLine();
                            conn_type = Integer.valueOf(str_conn_type.
                                    substring(str_conn_type.indexOf("=") + 1,
                                            str_conn_type.length()));

                            String str_conn_timer = br.readLine();
                            conn_timer = Integer.valueOf(str_conn_timer.
                                    substring(str_conn_timer.indexOf("=") + 1,
                                            str_conn_timer.length()));
                            String str_contextStr = br.readLine();

                            if (str_contextStr != null) {
                                str_contextStr = str_contextStr.substring(
                                        str_contextStr.indexOf("=") + 1,
                                        str_contextStr.length());
                            } else {
                                str_contextStr = null;
                            }
                            br.close();

                            // Any code other than DONE, including DUPLICATED_META for a request
                            // already in the meta directory, stops the scan and is returned
                            // together with the client id.
                            ret = download(ctx, client_id, version, key, 0,
                                    request_type, conn_type, request_timer, conn_timer, str_contextStr);
                            if (ret != PREPARE_FILEDELIVERY_DONE) {
                                return new int[] {iClientId, ret};
                            }

                        } catch (Exception e) {
                            android.util.Log.e(LOG_TAG, e.toString(), e);
                            // A parse failure or I/O error on any request file abandons the
                            // remaining files with FAIL_GENERATE_META.
                            fail_code = PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
                            return new int[] {iClientId, fail_code};
                        }
                    }
                }
            }
        } else {
            fail_code = PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
            return new int[] {iClientId, fail_code};
        }
        return new int[] {iClientId, ret};
    }

    /* Upload the given collector files */
    public static void prepareFileDelivery(Context ctx, List<UploaderFile> uploadList) {
        // Queues each listed collector file through the single-file upload after reloading
        // mUploadRequests. That path does not use mRequestNumber, so the list alone sets how many
        // files are queued, and the result of each upload is not reported.
        int limitation = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE)
                .getInt(FileDeliveryService.MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);

        Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + limitation);

        // check to get all the records of the upload requests which are stored in the dropbox.
        recordExistingUploadRequest(ctx);

        for (UploaderFile upFile : uploadList) {
            Log.d(LOG_TAG, "upload file : " + upFile.toString());
            // Integer.parseInt on the client id string throws for a non-numeric id, and the
            // exception ends the loop.
            upload(ctx, Integer.parseInt(upFile.getClientId()),
                        upFile.getFileName(),
                        upFile.getConnType(),
                        upFile.getRequestTimer(),
                        upFile.getConnTimer());
        }
    }

    /* Upload every file in the client's collector directory */
    public static synchronized boolean upload(Context ctx, int clientId, int connType,
            long requestTimer, long connTimer) {
        // Validates the parameters, then turns every regular file in the client's upload folder
        // into an upload meta file and starts it through RequestAcceptPolicy. Each file counts
        // against the session limit and must pass RequestAcceptPolicy.request. Its header source
        // must equal clientId, and header size plus content size must equal the file length; files
        // that fail these checks are deleted. Files already in mUploadRequests are skipped, so
        // repeated scans queue each file once. Returns false on bad parameters, a missing or
        // unreadable folder, or any exception.
        File upload_dropbox;
        Log.d(LOG_TAG, ">> Received upload request, clientId : " + clientId);
        int limitation = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("pci", Context.MODE_PRIVATE)
                .getInt(FileDeliveryService.MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);
       // connType must be 0, 1 or 2, both timers must be non-negative, and the request timer must
       // not be shorter than the connection timer.
       if ((clientId < 0) ||
            (connType < 0) || (connType > 2) ||
            (requestTimer < 0) || (connTimer < 0)) {
           Log.e(LOG_TAG, "[ERROR] Invalid Upload Request received, please check the parameters!");
           return false;
       }

       if (requestTimer < connTimer) {
           Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
           return false;
       }

        try {
            File[] files;
            upload_dropbox = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));

            if (!upload_dropbox.exists()) {
                Log.e(LOG_TAG, "[ERROR] upload dropbox is not available");
                return false;
            }

            files = upload_dropbox.listFiles();
            if(files == null) {
                Log.e( LOG_TAG,"upload - need to check security policies or permission" );
                return false;
            }

            for (File each_file : files) {
                if (each_file.isFile()) {
                    // Reaching the limit still returns true, and the remaining files stay in the
                    // folder untouched for a later scan.
                    if (++mRequestNumber > limitation) {
                        Log.w(LOG_TAG, "[WARNING] too much upload files");
                        return true;
                    }

                    // A file refused by the accept policy is left in place and still counts toward
                    // the limit.
                    if (!RequestAcceptPolicy.request(ctx, clientId, true, 1, null)) {
                        Log.d(LOG_TAG, "Request doesn't meet the Request Accept Policy");
                        continue;
                    }

                    long lSize = each_file.length();

                    // A file shorter than 49 bytes cannot hold the header read below, so it is
                    // deleted.
                    if (lSize < META_BIN_LEN) {
                        Log.e(LOG_TAG, "[ERROR] remove bad file " + each_file.getName() +
                                " with invalid file size:" + lSize);
                        each_file.delete();
                    } else {
                        // DataInputStream reads the header fields big-endian in this order: the
                        // two bytes, long and short after content_size are skipped, and the last
                        // long is the campaign id, for 49 bytes in total.
                        DataInputStream dis = new DataInputStream(new FileInputStream(each_file));
                        int header_version = dis.readInt();
                        int header_size = dis.readInt();
                        int source = dis.readInt();
                        byte format = dis.readByte();
                        int format_version = dis.readInt();
                        long timestamp = dis.readLong();
                        int content_size = dis.readInt();
                        dis.readByte();
                        dis.readByte();
                        dis.readLong();
                        dis.readShort();
                        long campaign_id = dis.readLong();
                        dis.close();

                        // The header source must equal the folder's client id, so a file placed in
                        // the wrong client folder is deleted.
                        if (clientId != source) {
                            Log.e(LOG_TAG, "[ERROR] remove the upload file " + each_file.getName() +
                                    " with invalid census header field-clientId:" + clientId + " source:" + source);
                            Log.e(LOG_TAG, "clientId:" + clientId + " source:" + source);
                            each_file.delete();
                        } else if ((header_size > lSize) || ((header_size + content_size) != lSize)) {
                            Log.e(LOG_TAG, "[ERROR] remove the upload file " + each_file.getName() +
                                    " with invalid census header field-header size:" + header_size +
                                    " payload size:" + content_size + " file size:" + lSize);
                            each_file.delete();
                        } else {
                            // The record keeps the header's first seven fields, puts the current
                            // epoch milliseconds and the file length as an int where the skipped
                            // bytes were, and ends with the campaign id; ByteBuffer writes
                            // big-endian, matching the read order above.
                            byte[] meta_bin_array = new byte[META_BIN_LEN];
                            ByteBuffer meta_bin_buffer = ByteBuffer.wrap(meta_bin_array);
                            meta_bin_buffer.putInt(header_version);
                            meta_bin_buffer.putInt(header_size);
                            meta_bin_buffer.putInt(source);
                            meta_bin_buffer.put(format);
                            meta_bin_buffer.putInt(format_version);
                            meta_bin_buffer.putLong(timestamp);
                            meta_bin_buffer.putInt(content_size);
                            long file_timestamp = System.currentTimeMillis();
                            meta_bin_buffer.putLong(file_timestamp);
                            meta_bin_buffer.putInt((int) lSize);
                            meta_bin_buffer.putLong(campaign_id);

                            StringBuffer meta_str_hex = new StringBuffer();
                            for (byte b : meta_bin_array)
                                meta_str_hex.append(String.format("0x%02x ", b));

                            // Flag 2 is Base64.NO_WRAP, which keeps the encoding on one line so
                            // that it fits the meta= line.
                            String b64meta = android.util.Base64.encodeToString(meta_bin_array, 2);

                            // Registration comes before the meta file is written, so a file that
                            // stays in the folder across scans is queued once and is skipped on
                            // every later scan.
                            if (!addUploadRequest(source, each_file.getName()) ) {
                                Log.d(LOG_TAG, "Ignore the dupliated upload request cid:" + clientId +
                                     " name:" + each_file.getName());
                                continue;
                            }

                            // Meta files are named by the smallest positive integer not already in
                            // use: with "1", "2" and "4" present, the new file is "3".
                            int id = 1;
                            File metaDir = Dropbox.getInstance().getUploadMetaDirectory();
                            if (metaDir.exists()) {
                                List<String> existing_meta = Arrays.asList(metaDir.list());
                                while (existing_meta.contains(new Integer(id).toString())) {
                                    id++;
                                }
                            } else {
                                metaDir.mkdirs();
                            }

                            // An existing file of that name is reused, and FileOutputStream below
                            // truncates it before the new contents are written.
                            File metaFile = Dropbox.getInstance().getClientUploadMetaFile(String.valueOf(id));
                            if (!metaFile.exists()) {
                                metaFile.createNewFile();
                            }

                            QDMAFileElementsStore fileelementsStore =
                                    QDMAFileElementsStore.getmInstance();
                            // Upload paths ask the store with 1 and download paths with 0; a
                            // missing value is written as "0".
                            String getTimeStampfromStore = fileelementsStore.getTSData(
                                    new Integer(clientId).toString(), 1);
                            if (getTimeStampfromStore == null) {
                                getTimeStampfromStore = "0";
                                Log.d (LOG_TAG, "up / getTimeStampfromStore is null ..");
                            }

                            // Upload meta layout, one key=value per line: clientID, meta (the
                            // Base64 record), name, timestamp, requestType (always 1),
                            // requestTimer, createTime, connType, connTimer, then a closing "@"
                            // line. recordExistingUploadRequest relies on clientID, meta and name
                            // being the first three lines.
                            try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8");
                                 BufferedWriter bw = new BufferedWriter(ow)) {

                            bw.write("clientID=");
                            bw.write(new Integer(clientId).toString());
                            bw.newLine();

                            bw.write("meta=");
                            bw.write(b64meta);
                            bw.newLine();

                            bw.write("name=");
                            bw.write(each_file.getName());
                            bw.newLine();

                            bw.write("timestamp=");
                            bw.write(getTimeStampfromStore);
                            bw.newLine();

                            bw.write("requestType=");
                            bw.write("1");
                            bw.newLine();

                            bw.write("requestTimer=");
                            bw.write(new Long(requestTimer).toString());
                            bw.newLine();

                            bw.write("createTime=");
                            bw.write(new Long(Time.getCurrentTime_TimeZoneAware()).toString());
                            bw.newLine();

                            bw.write("connType=");
                            bw.write(new Integer(connType).toString());
                            bw.newLine();

                            bw.write("connTimer=");
                            bw.write(new Long(connTimer).toString());
                            bw.newLine();

                            bw.write("@");
                            bw.newLine();
                            bw.flush();
                            bw.close();
                            }

                            // getAppId clears the stored app id, so only the first start after a
                            // bind carries it. Here the file name and length are passed with true
                            // as the last flag, while the download paths pass no name, size 0 and
                            // false.
                            RequestAcceptPolicy.start(ctx, getAppId(), clientId,
                                    each_file.getName(), null, null,
                                    1, lSize, Time.getCurrentTime_TimeZoneAware(), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan of the folder and reports false, even if earlier files
            // were already queued.
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return false;
        }
        return true;
    }

    /**
     * Queues one named collector file with the same header checks as the folder scan, but returns
     * false on each failure. It does not call RequestAcceptPolicy.request or touch mRequestNumber
     * before queuing, and it takes createTime from the file name when the name holds digits. Bad
     * files are deleted, and a duplicate (client, name) pair returns false without writing
     * anything.
     */
    public static synchronized boolean upload(Context ctx, int clientId, String name, int connType,
            long requestTimer, long connTimer){
        File upload_file;
        Log.d(LOG_TAG, ">> Received upload request");

        ctx.createDeviceProtectedStorageContext()
            .getSharedPreferences("pci", Context.MODE_PRIVATE)
            .getInt(FileDeliveryService.MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);


        if ((clientId < 0) || (name == null) ||
                (connType < 0) || (connType > 2) ||
                (requestTimer < 0) || (connTimer < 0)) {
            Log.e(LOG_TAG, "[ERROR] Invalid Upload Request received, please check the parameters!");
            return false;
        } else if (requestTimer < connTimer) {
            Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
            return false;
        }

        try {
            upload_file = Dropbox.getInstance().getClientUploadFile(String.valueOf(clientId), name);

            // A null lookup result is treated like a missing file.
            if(upload_file == null || !upload_file.exists()) {
                Log.e(LOG_TAG, "[ERROR] upload file is not available");
                return false;
            }
            
            long lSize = upload_file.length();

            // The 49-byte minimum applies here as well, although this path reads only the first 29
            // header bytes.
            if (lSize < META_BIN_LEN) {
                Log.e(LOG_TAG, "[ERROR] remove bad file " + upload_file.getName() +
                        " with invalid file size:" + lSize);
                upload_file.delete();
                return false;
            } else {     
                // Reads the header through content_size only (4+4+4+1+4+8+4 = 29 bytes); the
                // campaign id is not read on this path.
                DataInputStream dis = new DataInputStream(new FileInputStream(upload_file));
                int header_version = dis.readInt();
                int header_size = dis.readInt();
                int source = dis.readInt();
                byte format = dis.readByte();
                int format_version = dis.readInt();
                long timestamp = dis.readLong();
                int content_size = dis.readInt();
                dis.close();

                if (clientId != source) {
                    Log.e(LOG_TAG, "[ERROR] remove the upload file " + upload_file.getName() +
                            " with invalid census header field-clientId:" + clientId + " source:" + source);
                    Log.e(LOG_TAG, "clientId:" + clientId + " source:" + source);
                    upload_file.delete();
                    return false;
                } else if (header_size > lSize) {
                    Log.e(LOG_TAG, "[ERROR] remove the upload file " + upload_file.getName() +
                                    " with invalid census header field-header size:" + header_size +
                                    " payload size:" + content_size + " file size:" + lSize);
                    upload_file.delete();
                    return false;
                } else if ((header_size + content_size) != lSize) {
                    Log.e(LOG_TAG, "[ERROR] remove the upload file " + upload_file.getName() +
                            " with invalid census header field-header size:" + header_size +
                            " payload size:" + content_size + " file size:" + lSize);
                    upload_file.delete();
                    return false;
                } else {
                    // The layout matches the folder scan, but only 41 bytes are filled, so the
                    // last 8 bytes of the 49-byte record stay zero where the campaign id would go.
                    byte[] meta_bin_array = new byte[META_BIN_LEN];
                    ByteBuffer meta_bin_buffer = ByteBuffer.wrap(meta_bin_array);
                    meta_bin_buffer.putInt(header_version);
                    meta_bin_buffer.putInt(header_size);
                    meta_bin_buffer.putInt(source);
                    meta_bin_buffer.put(format);
                    meta_bin_buffer.putInt(format_version);
                    meta_bin_buffer.putLong(timestamp);
                    meta_bin_buffer.putInt(content_size);
                    long file_timestamp = System.currentTimeMillis();
                    meta_bin_buffer.putLong(file_timestamp);
                    meta_bin_buffer.putInt((int) lSize);

                    StringBuffer meta_str_hex = new StringBuffer();
                    for (byte b : meta_bin_array)
                        meta_str_hex.append(String.format("0x%02x ", b));

                    String b64meta = android.util.Base64.encodeToString(meta_bin_array, 2);

                    if (!addUploadRequest(source, upload_file.getName()) ) {
                        Log.d(LOG_TAG, "Ignore the dupliated upload request cid:" + clientId +
                                " name:" + upload_file.getName());
                        return false;
                    }

                    //Meta
                    int id = 1;

                    File metaDir = Dropbox.getInstance().getUploadMetaDirectory();
                    if (metaDir.exists()) {
                        List<String> existing_meta = Arrays.asList(metaDir.list());
                        while (existing_meta.contains(new Integer(id).toString())) {
                            id++;
                        }
                    } else {
                        metaDir.mkdirs();
                    }

                    File metaFile = Dropbox.getInstance().getClientUploadMetaFile(String.valueOf(id));
                    if (!metaFile.exists())
                        metaFile.createNewFile();


                    QDMAFileElementsStore fileelementsStore =
                            QDMAFileElementsStore.getmInstance();
                    String getTimeStampfromStore = fileelementsStore.getTSData(
                                                new Integer(clientId).toString(), 1);
                    if (getTimeStampfromStore == null) {
                        getTimeStampfromStore = "0";
                        Log.d (LOG_TAG, "up / getTimeStampfromStore is null ..");
                    }

                    // Support Create Time
                    String getCreateTimeMs = new Long(Time.getCurrentTime_TimeZoneAware()).toString();
                    // A name like "data.12345.bin" splits into "data", "12345" and "bin", and the
                    // digits become createTime; otherwise the current time-zone-aware time is
                    // used.
                    String[] params = upload_file.getName().split("\\.");
                    if ((params.length > 1) && params[1].matches("\\d+")) {
                        getCreateTimeMs = params[1];
                        Log.d (LOG_TAG, "getCreateTimeMs : " + getCreateTimeMs );
                    }

                    // The meta file layout matches the folder scan, except that createTime may
                    // come from the file name.
                    try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8");
                         BufferedWriter bw = new BufferedWriter(ow)) {
                    bw.write("clientID=");
                    bw.write(new Integer(clientId).toString());
                    bw.newLine();
                    bw.write("meta=");
                    bw.write(b64meta);
                    bw.newLine();
                    bw.write("name=");
                    bw.write(upload_file.getName());
                    bw.newLine();
                    bw.write("timestamp=");
                    bw.write(getTimeStampfromStore);
                    bw.newLine();
                    bw.write("requestType=");
                    bw.write("1");
                    bw.newLine();
                    bw.write("requestTimer=");
                    bw.write(new Long(requestTimer).toString());
                    bw.newLine();
                    bw.write("createTime=");
                    bw.write(getCreateTimeMs);
                    bw.newLine();
                    bw.write("connType=");
                    bw.write(new Integer(connType).toString());
                    bw.newLine();
                    bw.write("connTimer=");
                    bw.write(new Long(connTimer).toString());
                    bw.newLine();
                    bw.write("@");
                    bw.newLine();
                    bw.flush();
                    bw.close();
                    }

                    // As in the folder scan, getAppId hands over the app id only on its first call
                    // after a bind.
                    RequestAcceptPolicy.start(ctx, getAppId(), clientId,
                            upload_file.getName(), null, null,
                            1, lSize, Time.getCurrentTime_TimeZoneAware(), true);

                }
            }
        }  catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return false;
        }

        return true;
    }


    /**
     * Validates a download request, checks it against RequestAcceptPolicy, records it in
     * mDownloadRequests, writes the next numbered download meta file and starts it. Returns false
     * on invalid parameters, refusal by the policy, a duplicate or an I/O error; otherwise it
     * returns the result of RequestAcceptPolicy.start. The context line is always written as
     * "null".
     */
    public static boolean download(Context ctx, int clientId, String version, String key,
            int requestSender, int requestType, int connType, long requestTimer, long connTimer){
        Log.d(LOG_TAG, ">> Received download request");

        // version and key must be present and on one line, the ids and request type non-negative,
        // and connType 0 to 2.
        if ((version == null) || (key == null) || (clientId < 0) || (requestType < 0) ||
            (connType < 0) || (connType > 2) || (requestTimer < 0) || (connTimer < 0) ||
            containsLineBreak(version) || containsLineBreak(key)) {
            Log.e(LOG_TAG, "[ERROR] Invalid Download Request received, please check the parameters!");
            return false;
        }

        if (requestTimer < connTimer) {
            Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
            return false;
        }


        // The policy check runs before the duplicate check, so a refused duplicate reports the
        // refusal.
        if (!RequestAcceptPolicy.request(ctx, clientId, false, requestType, key)) {
            Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
            return false;
        }

        try {
            int id = 1;

            File metaDir = Dropbox.getInstance().getDownloadMetaDirectory();
            // The request is added to mDownloadRequests and a free id is searched only when the
            // meta directory already exists; a freshly created directory gets id 1 directly.
            if ( !metaDir.exists() ) {
                metaDir.mkdirs();
            } else {//check if same dl request already exits
                if (!addDownloadRequest(clientId, version, key) ) {
                    Log.d(LOG_TAG, "Ignore the dupliated download request cid:" + clientId +
                            " version:" + version + " key:" + key );
                    return false;
                }

                // metaDir.list() returns null when the directory cannot be read; Arrays.asList
                // then throws, and the catch returns false.
                List<String> existing_meta = Arrays.asList( metaDir.list() );
                while ( existing_meta.contains( new Integer( id ).toString() ) ) {
                    id++;
                }
            }

            File metaFile = Dropbox.getInstance().getClientDownloadMetaFile( String.valueOf( id ) );
            if ( !metaFile.exists() ) {
                metaFile.createNewFile();
            }

            QDMAFileElementsStore fileelementsStore =
                    QDMAFileElementsStore.getmInstance();
            String getTimeStampfromStore = fileelementsStore.getTSData(
                                                        new Integer(clientId).toString(), 0);
            if (getTimeStampfromStore == null) {
                getTimeStampfromStore = "0";
                Log.d (LOG_TAG, "dl / getTimeStampfromStore is null ..");
            }

            // Download meta layout: clientID, version, key, timestamp, requestSender, requestType,
            // requestTimer, createTime, connType, connTimer, context, then "@";
            // recordExistingDownloadRequest reads back the first three lines by position.
            try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8");
                 BufferedWriter bw = new BufferedWriter(ow)) {
            bw.write("clientID=");
            bw.write(new Integer(clientId).toString());
            bw.newLine();
            bw.write("version=");
            bw.write(version);
            bw.newLine();
            bw.write("key=");
            bw.write(key);
            bw.newLine();
            bw.write("timestamp=");
            bw.write(getTimeStampfromStore);
            bw.newLine();
            bw.write("requestSender=");
            bw.write(new Integer(requestSender).toString());
            bw.newLine();
            bw.write("requestType=");
            bw.write(new Integer(requestType).toString());
            bw.newLine();
            bw.write("requestTimer=");
            bw.write(new Long(requestTimer).toString());
            bw.newLine();
            bw.write("createTime=");
            bw.write(new Long(Time.getCurrentTime_TimeZoneAware()).toString());
            bw.newLine();
            bw.write("connType=");
            bw.write(new Integer(connType).toString());
            bw.newLine();
            bw.write("connTimer=");
            bw.write(new Long(connTimer).toString());
            bw.newLine();
            bw.write("context=");
            bw.write("null");
            bw.newLine();
            bw.write("@");
            bw.newLine();
            bw.flush();
            bw.close();
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return false;
        }

        // Passes no file name, size 0 and false as the last flag, where the upload paths pass a
        // name, the file length and true.
        return RequestAcceptPolicy.start(ctx, getAppId(), clientId, null, version, key,
                requestType, 0L, Time.getCurrentTime_TimeZoneAware(), false);

    }

    /**
     * Int-returning form used by the request file scans. It makes the same checks and writes the
     * same meta layout as the boolean download, but it also rejects a context with line breaks,
     * writes the given context (or "null"), and maps each outcome to a PREPARE_FILEDELIVERY code.
     */
    public static int download(Context ctx, int clientId, String version, String key,
            int requestSender, int requestType, int connType, long requestTimer, long connTimer,
            String context) {
        Log.d(LOG_TAG, "download request");

        if ((version == null) || (key == null) || (clientId < 0) || (requestType < 0) ||
            (connType < 0) || (connType > 2) ||
            (requestTimer < 0) || (connTimer < 0) ||
            containsLineBreak(version) || containsLineBreak(key) ||
            ((context != null) && containsLineBreak(context))) {
            Log.e(LOG_TAG, "[ERROR] Invalid Download Request received, please check the parameters!");
            return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
        }

        // Client 200 skips both checks in this block, so its requests are queued even when
        // requestTimer is below connTimer.
        if (clientId != Integer.parseInt(XTRA_ID)) {
            if (requestTimer < connTimer) {
                Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
                return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
            }

            if (!RequestAcceptPolicy.request(ctx, clientId, false, requestType, key)) {
                Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
                return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
            }
        }
        try {
            int id = 1;

            File metaDir = Dropbox.getInstance().getDownloadMetaDirectory();
            if ( !metaDir.exists() ) {
                metaDir.mkdirs();
            } else {//check if same dl request already exits
                // A request already in the set returns DUPLICATED_META without writing a second
                // meta file.
                if (!addDownloadRequest(clientId, version, key) ) {
                    Log.d(LOG_TAG, "Ignore the dupliated download request cid:" + clientId +
                            " version:" + version + " key:" + key );
                    return PREPARE_FILEDELIVERY_DUPLICATED_META;
                }

                List<String> existing_meta = Arrays.asList( metaDir.list() );
                while ( existing_meta.contains( new Integer( id ).toString() ) ) {
                    id++;
                }
            }

            File metaFile = Dropbox.getInstance().getClientDownloadMetaFile( String.valueOf( id ) );
            if ( !metaFile.exists() ) {
                metaFile.createNewFile();
            }

            QDMAFileElementsStore fileelementsStore =
                    QDMAFileElementsStore.getmInstance();
            String getTimeStampfromStore = fileelementsStore.getTSData(
                    new Integer(clientId).toString(), 0);
            if (getTimeStampfromStore == null) {
                getTimeStampfromStore = "0";
                Log.d (LOG_TAG, "dl / getTimeStampfromStore is null ..");
            }

            try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8");
                 BufferedWriter bw = new BufferedWriter(ow)) {
            bw.write("clientID=");
            bw.write(new Integer(clientId).toString());
            bw.newLine();
            bw.write("version=");
            bw.write(version);
            bw.newLine();
            bw.write("key=");
            bw.write(key);
            bw.newLine();
            bw.write("timestamp=");
            bw.write(getTimeStampfromStore);
            bw.newLine();
            bw.write("requestSender=");
            bw.write(new Integer(requestSender).toString());
            bw.newLine();
            bw.write("requestType=");
            bw.write(new Integer(requestType).toString());
            bw.newLine();
            bw.write("requestTimer=");
            bw.write(new Long(requestTimer).toString());
            bw.newLine();
            bw.write("createTime=");
            bw.write(new Long(Time.getCurrentTime_TimeZoneAware()).toString());
            bw.newLine();
            bw.write("connType=");
            bw.write(new Integer(connType).toString());
            bw.newLine();
            bw.write("connTimer=");
            bw.write(new Long(connTimer).toString());
            bw.newLine();
            bw.write("context=");
            if (context != null)
                bw.write(context);
            else
                bw.write("null");

            bw.newLine();
            bw.write("@");
            bw.newLine();
            bw.flush();
            bw.close();
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
        }

        // A refusal at start is reported with the same code as a refusal by the request check
        // above.
        if (RequestAcceptPolicy.start(ctx, getAppId(), clientId, null, version, key,
                requestType, 0L, Time.getCurrentTime_TimeZoneAware(), false)) {
            return PREPARE_FILEDELIVERY_DONE;
        } else {
            return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
        }
    }


    /**
     * Reports a finished session. While a client is bound, each registered callback gets
     * onSessionFinished(action), and a RemoteException from one does not stop the rest; otherwise
     * the action is sent as a plain broadcast from ctx. RemoteCallbackList requires beginBroadcast
     * and finishBroadcast to be paired, which is why exceptions are caught per item inside the
     * loop.
     */
    public static void sessionFinished(Context ctx, String action) {
        Intent intent = new Intent();
        if (isBound()) {
            final int N = callbacks.beginBroadcast();
            for (int i=0; i < N; i++) {
                IFileDeliveryCallback callback = callbacks.getBroadcastItem(i);
                try {
                    callback.onSessionFinished(action);
                } catch (RemoteException e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                }
            }
            callbacks.finishBroadcast();
        } else {
            intent.setAction(action);
            // Unlike the sendBroadcast helper, this broadcast is sent without a permission
            // requirement.
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Read-once: returns the app id stored by onBind and clears it, so a second call gets null
     * until the next bind.
     */
    private static String getAppId() {
        String strAppId = m_strAppId;
        m_strAppId = null;
        return strAppId;
    }

    /**
     * Watches the upload folders of clients 1 and 2 and runs the folder upload for that client
     * each time a file there is closed after writing, with connType 2, a one-hour request timer
     * and a 6-minute connection timer. Both folders must exist; if either is missing, the method
     * returns before touching any existing observer.
     */
    public static void startCollectorFileObserver(final Context ctx) {
        File f = Dropbox.getInstance().getClientUploadDirectory("1");
        final String observedPath1 = f.getAbsolutePath();

        if (!f.exists()) {
            Log.e(LOG_TAG, "[ERROR] " + observedPath1 + " does not exist, FileObserver is unable to start watching");
            return;
        }
        
        f = Dropbox.getInstance().getClientUploadDirectory("2");
        final String observedPath2 = f.getAbsolutePath();

        if (!f.exists()) {
            Log.e(LOG_TAG, "[ERROR] " + observedPath2 + " does not exist, FileObserver is unable to start watching");
            return;
        }

        // Stopping the old observer first keeps a second call from leaving two observers on one
        // folder and delivering each event twice.
        if (mCollectorFileObserver1 != null) {
            mCollectorFileObserver1.stopWatching();
            mCollectorFileObserver1 = null;
        }

        if (mCollectorFileObserver2 != null) {
            mCollectorFileObserver2.stopWatching();
            mCollectorFileObserver2 = null;
        }

        mCollectorFileObserver1 = new FileObserver(observedPath1, FileObserver.CLOSE_WRITE) {
            public void onEvent(int event, String strFile) {
                // The event fires when a file opened for writing is closed; the call then scans
                // the whole folder, not only strFile, and counts against mRequestNumber from its
                // last reset.
                if (event == FileObserver.CLOSE_WRITE) {
                    Log.d(LOG_TAG, ">> 1 event=" + String.format(Locale.getDefault(), "0x%x", event) + ", file=" + strFile);
                    // Runs on the observer's thread; upload is synchronized on the class, so the
                    // scans of both observers and other upload calls run one at a time.
                    FileDeliveryService.upload(ctx, 1, 2, 3600L, 360L);
                }
            }
        };

        mCollectorFileObserver2 = new FileObserver(observedPath2, FileObserver.CLOSE_WRITE) {
            public void onEvent(int event, String strFile) {
                if (event == FileObserver.CLOSE_WRITE) {
                    Log.d(LOG_TAG, ">> 2 event=" + String.format(Locale.getDefault(), "0x%x", event) + ", file=" + strFile);
                    FileDeliveryService.upload(ctx, 2, 2, 3600L, 360L);
                }
            }
        };

        Log.d(LOG_TAG, ">> Start watching collector file");
        mCollectorFileObserver1.startWatching();
        mCollectorFileObserver2.startWatching();
     }

    private static boolean isBound() { return mIsBound; }

    /**
     * Sends only to receivers that hold the QDMA permission.
     */
    public static void sendBroadcast(Context ctx, Intent intent) {
        ctx.sendBroadcast(intent, "com.qualcomm.qti.qdma.permission.QDMA");
    }

    /**
     * Deletes a client's request file and its downloaded file, using the persisted job set. For
     * job data with client 12, version 3, key abc and extension .req, it removes "12-3-abc.req"
     * and "abc" from the client's download folder. It does nothing if there is no job for
     * clientId, and a failed delete is only logged.
     */
    public static void deleteRequestFile(String clientId, String strExtName) {
        Map<String, QDMAJobSetData> jobStore = (Map<String, QDMAJobSetData>) QDMAJobManager.persistGetQdmaJobSet();

        if ((jobStore == null) || !jobStore.containsKey(clientId)) {
            return;
        }

        QDMAJobSetData jobData = jobStore.get(clientId);
        String strReq = jobData.getClientID() + "-" + jobData.getVersion() + "-" + jobData.getKey() + strExtName;
        File fileReq = new File(Dropbox.getInstance().
                getClientDownloadDirectory(clientId).getAbsolutePath(), strReq);
        if (fileReq.exists() && !fileReq.delete()) {
            Log.w(LOG_TAG, "Failed to delete file, " + fileReq.getName());
        }

        File fileDownloaded = new File(Dropbox.getInstance().
                getClientDownloadDirectory(clientId).getAbsolutePath(), jobData.getKey());
        if (fileDownloaded.exists() && !fileDownloaded.delete()) {
            Log.w(LOG_TAG, "Failed to delete file, " + fileDownloaded.getName());
        }
    }

    /**
     * Deletes every regular file in the 200 download folder whose name does not contain the
     * integrity fragment, request files and downloaded files alike; an unlistable folder is
     * ignored.
     */
    public static void deleteXTRAReqFile() {
        Log.e(LOG_TAG, "deleteXTRAReqFile()");

        File fileDnldDir = Dropbox.getInstance().getClientDownloadDirectory(FileDeliveryService.XTRA_ID);
        File[] fileDnlds = fileDnldDir.listFiles();
        if (fileDnlds == null) {
            return;
        }
        for (File f : fileDnlds) {
            if (f.isFile() && (!f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY_FILE))) {
                if (!f.delete()) {
                    Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
                }
            }
        }
    }

    /**
     * Complement of deleteXTRAReqFile: it deletes only the files in the 200 folder whose names
     * contain the integrity fragment.
     */
    public static void deleteIntegrityReqFile() {
        Log.e(LOG_TAG, "deleteIntegrityReqFile()");

        File fileDnldDir = Dropbox.getInstance().getClientDownloadDirectory(FileDeliveryService.XTRA_ID);
        File[] fileDnlds = fileDnldDir.listFiles();
        if (fileDnlds == null) {
            return;
        }
        for (File f : fileDnlds) {
            if (f.isFile() && f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY_FILE)) {
                if (!f.delete()) {
                    Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
                }
            }
        }
    }

    // return the error code of Request Accept Policy
    public static int checkRAPReq(Context ctx, String sClientId) {
        // Dry run of the accept policy for one client folder. Each .req file's key, taken from its
        // name, and its requestType, read from its contents, go to RequestAcceptPolicy.request
        // without anything being written or started. Returns DONE only when at least one request
        // file exists and all pass. The first refusal returns FAIL_ACCEPT_POLICY; a missing or
        // unreadable folder, a badly named request file, or no request file returns
        // FAIL_GENERATE_META.
        Log.v(LOG_TAG, "checkRAPReq(), sClientId : " + sClientId);

        int ret = PREPARE_FILEDELIVERY_DONE;
        boolean reqExist = false;

        File sub_dropbox;

        // get subfolder (named after sClientId)
        sub_dropbox = Dropbox.getInstance().getClientDownloadDirectory(sClientId);
        if (sub_dropbox.exists()) {
            File[] files = sub_dropbox.listFiles();
            if (files == null) {
                Log.e(LOG_TAG, "get file list - need to check security policies or permission");
                return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
            }

            for (File req_file : files) {
                Log.d(LOG_TAG, "clientID:" + sClientId + "- list file name:" + req_file.getName());

                // if it is request file, check it against the Request Accept Policy
                if (req_file.getName().endsWith(FDS_FILE_EXT_NAME_REQUEST)) {
                    String[] params = req_file.getName().split("-");
                    reqExist = true;
                    if (params.length != 3) {
                        Log.e(LOG_TAG, "invalid req file");
                        return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
                    }
                    String key = params[2].substring(0, params[2].length() - 4);

                    String value = CommonFileOp.getValueFromFile(req_file.getPath(), "requestType");
                    // When getValueFromFile returns null, the request is checked as type 1; a
                    // non-numeric value throws NumberFormatException to the caller.
                    int reqType = 1;
                    if (value != null) {
                        reqType = Integer.parseInt(value);
                    }

                    if (!RequestAcceptPolicy.request(ctx, Integer.parseInt(sClientId), false, reqType, key)) {
                        Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
                        return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
                    }
                }
            }
            if (!reqExist) {
                Log.d(LOG_TAG, "req file not exist");
                return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
            }
        } else {
            Log.e(LOG_TAG, "dropbox not exists - need to check security policies or permission");
            return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
        }

        return ret;
    }

    /* Binder interface for bound clients */
    private final IFileDelivery.Stub mBinder = new IFileDelivery.Stub() {

        // Succeeds only while a callback is registered through this binder, and the flag is
        // cleared only when the list actually removed cb.
        public boolean unregisterCallback(IFileDeliveryCallback cb) throws RemoteException {
            boolean bResult = false;

            if (bRegisteredCallback) {
                bResult = callbacks.unregister(cb);
                if (bResult) {
                    bRegisteredCallback = false;
                }
            }
            return bResult;
        }

        // Allows a single registration: once a callback is in, further calls return false until it
        // is unregistered, even for a different callback.
        public boolean registerCallback(IFileDeliveryCallback cb) throws RemoteException {
            boolean bResult = false;

            if (!bRegisteredCallback) {
                bResult = callbacks.register(cb);
                if (bResult) {
                    bRegisteredCallback = true;
                }
            }
            return bResult;
        }

    // Starts a fresh session for a bound caller by resetting the request counter and reloading
    // mUploadRequests from disk before the folder upload, so files already queued on disk are
    // still refused as duplicates.
    public boolean upload (int clientId, int connType, long requestTimer, long connTimer) throws RemoteException { 
            mRequestNumber = 0;  // reset request count
            recordExistingUploadRequest (FileDeliveryService.this);
            return FileDeliveryService.upload (FileDeliveryService.this, clientId, connType, requestTimer, connTimer);
        }

       public boolean download(int clientId, String version, String key, int requestType,
            int conn_type, long requestTimer, long connTimer) throws RemoteException
        {
            // Reloads mDownloadRequests first so that a request matching an existing meta file is
            // refused; request sender 1 is written into the meta file, and this boolean download
            // does not use the request counter.
            recordExistingDownloadRequest (FileDeliveryService.this);
            return FileDeliveryService.download(FileDeliveryService.this, clientId, version, key,
                    1,
                    requestType, conn_type, requestTimer, connTimer);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The observers start with the service; if either collector folder is missing at this
        // point, no observer is started.
        startCollectorFileObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the observers.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, ">> onBind(), intent=" + intent);
        // The app id from the binding intent is kept until the first getAppId call or until
        // unbind.
        m_strAppId = intent.getStringExtra("appid");
        Log.i(LOG_TAG, "appid=" + m_strAppId);

        // While mIsBound is set, sessionFinished reports through the callbacks instead of a
        // broadcast.
        mIsBound = true;
        return mBinder;
    }

    /**
     * Clears the app id and the bound flag, so sessionFinished falls back to a broadcast;
     * returning false tells the system not to call onRebind for later binds.
     */
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, ">> onUnbind(), intent=" + intent);
        m_strAppId = null;
        mIsBound = false;
        return false;
    }
}
