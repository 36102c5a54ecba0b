/*
 * Runs a background service that watches client "200"'s download directory and turns each ".req"
 * or ".cancel" file moved into it into a job start, a deferred request or a cancellation. onCreate
 * fills the static fields that the static helpers and the observer callback read, so those helpers
 * depend on the service having been created. A new request first passes bQDMAJobActive. If a job
 * is busy, the file is dropped and a backed-up request may be put back; otherwise runQDMAJobReq
 * hands it to QDMAJobManager. Periodic requests keep a ".bak" copy under the app's files
 * directory, which reStoreReqFile can copy back.
 */
package com.qualcomm.qti.qdma.job;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;
import com.qualcomm.qti.qdma.util.CommonFileObserver;
import com.qualcomm.qti.qdma.util.CommonFileObserverCB;
import com.qualcomm.qti.qdma.util.CommonFileOp;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class QDMAJobService extends Service {
    private static final String LOG_TAG = "QDMAJobService";


    /**
     * Static so the static helpers and the callback can reach it; it is set in onCreate and
     * cleared in onDestroy, so it is null before creation and after destruction.
     */
    private static Context mServiceCtxt = null;
    private static ApplicationManager appMgr = null;

    /**
     * Created once per onCreate; handed out through getQDMAJobEventHandler.
     */
    private static QDMAJobEventHandler mQDMAJobServiceHandler;
    /**
     * Watches a single directory (the download directory of client "200") and reports every event
     * to eventCb.
     */
    private static CommonFileObserver mFileObser = null;

    @Override
    public void onCreate() {
        // The handler is built before the observer starts, so a file event that arrives at once
        // can already find it through getQDMAJobEventHandler.
        mServiceCtxt = ApplicationManager.getContext();
        appMgr = (ApplicationManager)getApplicationContext();

        Log.d(LOG_TAG, "onCreate()");
        mQDMAJobServiceHandler = new QDMAJobEventHandler();

        // The client ID is fixed to "200" here, and the callback and several helpers below also
        // hard-code "200" rather than take it from the caller.
        String strClientID = "200";
        mFileObser = new CommonFileObserver(mServiceCtxt, strClientID,
                Dropbox.getInstance()
                        .getClientDownloadDirectory(strClientID).getAbsolutePath(), eventCb);
        startFileObserver(strClientID);
        // The native file service is started only after the observer is watching, so files it
        // delivers right away still raise events.
        appMgr.launchNativeFileService();

        boolean isSetJobSchedule = QDMAJobScheduler.checkSetJobSchedule(mServiceCtxt, strClientID);

        Log.v(LOG_TAG, "onCreate, checkSetSchedule : "+isSetJobSchedule);
        // A periodic schedule that was saved earlier is restarted here, so the period keeps
        // running after the service is recreated.
        if(isSetJobSchedule) {
            QDMAJobManager jobManager = new QDMAJobManager();
            jobManager.jobPeriodicIntervalReStart(mServiceCtxt, strClientID);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand() --entry");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-arms the observer and the schedule.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() --entry");
        // The observer is stopped before the static context is cleared, so no callback runs with a
        // null context.
        stopFileObserver();

        appMgr = null;
        mServiceCtxt = null;
    }

    @Override
    public IBinder onBind(Intent intent){

        // Binding is not offered; clients reach the service only by starting it or through the
        // static methods.
        return null;
    }

    public static Handler getQDMAJobEventHandler(){
        return mQDMAJobServiceHandler;
    }


    /**
     * Only re-arms the observer built in onCreate; before that it logs an error and does nothing.
     */
    public static void startFileObserver(String clientID) {
        Log.d(LOG_TAG, "startFileObserver() clientID:"+clientID);

        if(mFileObser != null) {
            mFileObser.startWatching();
        } else {
            Log.e(LOG_TAG, "startFileObserver() failed mFileObser is null");
        }

    }

    public static void stopFileObserver() {
        Log.d(LOG_TAG, "stopFileObserver() --stopWatching");

        if(mFileObser != null) {
            mFileObser.stopWatching();
        } else {
            Log.e(LOG_TAG, "stopFileObserver() failed mFileObser is null");
        }

    }

    /**
     * Returns true when a new request must not start now. reqType 0 (on-demand) checks only the
     * run state; any other value also checks whether the periodic job is within 5 seconds of
     * firing. A true result also records progress status 704.
     */
    public static boolean bQDMAJobActive(QDMAJobManager job, String clientId, int reqType) {
        boolean ret = false;

        // The calendar is used only for its current time in milliseconds; setting the default zone
        // does not change that value.
        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        if(reqType == 0) {
            if(job.getQDMAJobRunState(clientId) >= 7) {
                Log.e(LOG_TAG, "bQDMAJobActive() -- active session already existed .");
                ret = true;
            }
        } else {
            long nCurrMs = calendar.getTimeInMillis();
            long lastPeriodStartMs = job.getQDMAJobPeriodicStartMs(clientId);
            // Interval values are scaled by 1000 so they can be compared with millisecond clock
            // values; an interval of 0 skips the timing check.
            long periodicInterval = job.getQDMAJobPeriodicInterval(clientId) * 1000;
            long previousRemindedInterval = job.getQDMAJobRemainedInterval(clientId) * 1000;
            long remainedInterval = 0;

            Log.i(LOG_TAG, "bQDMAJobActive - nCurrMs:"+nCurrMs
                    +" / lastPeriodStartMs:"+lastPeriodStartMs
                    +" / periodicInterval:"+periodicInterval);

            if(periodicInterval != 0) {
                if(nCurrMs > (lastPeriodStartMs + previousRemindedInterval)) {
                    // Example: interval 3,600,000, lastPeriodStartMs 1,000,000, reminded 600,000,
                    // now 5,197,000. Then nDiffMs is 3,597,000, the remainder is 3,597,000, and
                    // remainedInterval is 3,000, which is under 5000, so the request is refused.
                    long nDiffMs = nCurrMs - (lastPeriodStartMs + previousRemindedInterval);
                    remainedInterval = (periodicInterval - (nDiffMs % periodicInterval));
                    Log.i(LOG_TAG, "bQDMAJobActive - nDiffMs:"+nDiffMs+" , remainedInterval:"+remainedInterval);

                } else {
                    // The first period after lastPeriodStartMs has not ended yet, so the time left
                    // is simply the gap to its end.
                    remainedInterval = ((lastPeriodStartMs + previousRemindedInterval) - nCurrMs);
                    Log.i(LOG_TAG, "bQDMAJobActive - remainedInterval:"+remainedInterval);
                }

                // nCurrMs must be past lastPeriodStartMs, so a start time set in the future never
                // blocks a request.
                if ((nCurrMs > lastPeriodStartMs) && (remainedInterval < 5000L)) {
                    Log.e(LOG_TAG, "bQDMAJobActive() periodic -- remainedInterval under 5sec ");
                    ret = true;
                }
            }
            // Run states 7, 8 and 9 block a periodic request. An on-demand request is blocked by
            // any state of 7 or higher.
            if((job.getQDMAJobRunState(clientId)  == 7) ||
                    (job.getQDMAJobRunState(clientId)  == 8) ||
                    (job.getQDMAJobRunState(clientId)  == 9)) {
                Log.e(LOG_TAG, "bQDMAJobActive() periodic -- active session already existed .");
                ret = true;
            }
        }

        if(ret) {
            job.setQDMAJobProgressStatus(mServiceCtxt ,clientId, 704);
        }
        Log.i(LOG_TAG, "bQDMAJobActive - ret:"+ret);
        return ret;
    }




    /**
     * The request file is always looked up in client "200"'s directory, whatever clientId is.
     * reqType above 0 replaces the stored backup before the job is set up. startType is passed
     * through to setQdmaJobFromReq.
     */
    public static void runQDMAJobReq(QDMAJobManager job, String clientId,
                                     String fileName, int reqType, int startType) {

        String reqPath = Dropbox.getInstance()
                .getClientDownloadDirectory("200").getAbsolutePath()
                + File.separatorChar
                + fileName;
        File reqFile = new File(reqPath);
        if(reqFile.exists()) {
            // Other pending ".req" and ".cancel" files are removed first, so only this request
            // stays in the directory.
            cleanReqClientSubDir(clientId, fileName);

            if (reqType > 0) {
                removeStoredReqFile(clientId);
                storeReqFile(mServiceCtxt, clientId, fileName);
            }
            job.setQdmaJobFromReq(mServiceCtxt, clientId, reqPath, startType);
            job.runQDMAJob(mServiceCtxt, clientId);

        } else {
            Log.d(LOG_TAG, "runQDMAJobReq() -- not exists req file.");
            // A missing file is reported as a delivery failure with code 462 for client "200", and
            // no job is run.
            job.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_DELIVERY_FAILED, "200", 462);
        }

    }

    /**
     * Copies a request from client "200"'s download directory into filesDir/clientId as
     * "<name>.bak". Any ".req" files already in that directory are deleted first.
     */
    public static void storeReqFile(Context context, String clientId, String srcPathFile){
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
        File storeDir = new File(QdmaFileDir, clientId);
        Log.d(LOG_TAG, "storeReqFile -storeDir: "+storeDir.getAbsolutePath());
        if(!storeDir.exists()) {
            // The return value of mkdir is ignored; the exists check below covers the case where
            // creation failed.
            storeDir.mkdir();
        }

        if(storeDir.exists()) {
            File[] mDirList = storeDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().endsWith(".req")) {
                        Log.d(LOG_TAG, "oldReqFile and delete: "+entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        }

        File srcFile = new File(
                Dropbox.getInstance()
                        .getClientDownloadDirectory("200").getAbsolutePath()
                        + File.separatorChar
                        + srcPathFile);

        Log.d(LOG_TAG, "storeReqFile: " + srcFile.toString());
        // The copy is made only when the file still reads as periodic (type above 0). A missing
        // requestType key also returns 0xFF and passes this test.
        if(getRequestTypeFromReq(srcPathFile) > 0) {
            CommonFileOp.cpReqFile(srcFile, storeDir.getAbsolutePath(),
                    srcPathFile+".bak");
        } else {
            Log.d(LOG_TAG, "storeReqFile failed, request file is overwritten");
        }
    }

    /**
     * Finds the first ".bak" in filesDir/clientId and copies it back into client "200"'s download
     * directory without the ".bak" suffix. Returns the restored name, or null when no valid backup
     * exists.
     */
    public static String reStoreReqFile(String clientId){
        String preReqFileName = null;
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
        File StoreDir = new File(QdmaFileDir, clientId);
        Log.d(LOG_TAG, "reStoreReqFile -storeDir: "+StoreDir.getAbsolutePath());

        File finishedFile = null;

        if(StoreDir.exists()) {
            File[] mDirList = StoreDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    String filename = entryFile.getName();
                    if (filename.endsWith(".bak")) {
                        Log.d(LOG_TAG, "find bak file: "+entryFile.toString());
                        finishedFile = entryFile;
                        break;
                    }
                }
            }
        }
        if(finishedFile != null && finishedFile.exists()) {
            String retVal = CommonFileOp.getValueFromFile(finishedFile.toString(),
                    "requestType");
            // A backup with no requestType or with type 0 is treated as corrupted and deleted, so
            // it is never restored again. A value that is not a number makes parseInt throw
            // NumberFormatException.
            if(retVal == null) {
                Log.d(LOG_TAG, "restoreReq is corrupted");
                finishedFile.delete();
                return null;
            } else {
                int requestType = Integer.parseInt(retVal);
                if(requestType == 0) {
                    Log.d(LOG_TAG, "restoreReq , reqType -0, is corrupted");
                    finishedFile.delete();
                    return null;
                }
            }

            // Only the last extension is cut off: "job.req.bak" becomes "job.req".
            int idx = finishedFile.getName()
                    .lastIndexOf(".");
            preReqFileName = finishedFile.getName().substring(0,idx);
            Log.d(LOG_TAG, "reStored fileName: " + preReqFileName);
            File preReqFile = new File(
                    Dropbox.getInstance()
                            .getClientDownloadDirectory("200").getAbsolutePath()
                            + File.separatorChar
                            + preReqFileName);
            CommonFileOp.cpReqFile(finishedFile, preReqFile);

        } else {
            Log.d(LOG_TAG, "restoreReq is not exist");
        }

        return preReqFileName;
    }

    /**
     * Deletes only the first ".bak" it finds and then returns; storeReqFile keeps at most one
     * backup per client.
     */
    public static void removeStoredReqFile(String clientId){
        Log.i(LOG_TAG,"removeStoredReqFile");
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
        File StoreDir = new File(QdmaFileDir, clientId);

        Log.d(LOG_TAG, "removeStoredReqFile -storeDir: "+StoreDir.getAbsolutePath());
        if(StoreDir.exists()) {
            File[] mDirList = StoreDir.listFiles();
            if(mDirList != null && mDirList.length > 0){
                for(File entryFile : mDirList) {
                    if(entryFile.getName()
                            .endsWith(".bak")) {
                        entryFile.delete();
                        return;
                    }
                }
            }
        } else {
            Log.d(LOG_TAG,"subdir is not exist");
        }
    }

    /**
     * Deletes every ".req" and ".cancel" file in the client's download directory.
     */
    public static void cleanReqClientSubDir(String cliendId){
        Log.i(LOG_TAG,"cleanClientSubDir");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if(subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if(mDirList != null && mDirList.length > 0){
                for(File entryFile : mDirList) {
                    if(entryFile.getName().endsWith(".req")
                            || entryFile.getName().endsWith(".cancel")) {
                        Log.d(LOG_TAG,"delete: "+entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        } else {
            Log.d(LOG_TAG,"subdir is not exist");
        }
    }

    /**
     * Same as the one-argument form, but skips any file whose name contains exceptionFile. For
     * example, "job.req" keeps both "job.req" and "job.req.cancel".
     */
    public static void cleanReqClientSubDir(String cliendId, String exceptionFile){
        Log.i(LOG_TAG,"cleanClientSubDir");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if(subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if(mDirList != null && mDirList.length > 0){
                for(File entryFile : mDirList) {
                    if((entryFile.getName().endsWith(".req")
                            || entryFile.getName().endsWith(".cancel"))
                            && !(entryFile.getName().contains(exceptionFile))) {
                        Log.d(LOG_TAG,"delete: "+entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        } else {
            Log.d(LOG_TAG,"subdir is not exist");
        }
    }

    /**
     * Matches by substring, so every file whose name contains filename is deleted, whatever its
     * extension.
     */
    public static void cleanReqFile(String cliendId, String filename){
        Log.i(LOG_TAG,"cleanReqFile");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if(subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().contains(filename)) {
                        Log.d(LOG_TAG, "delete: " + entryFile.toString());
                        entryFile.delete();
                    }
                }
            }
        } else {
            Log.d(LOG_TAG,"subdir is not exist");
        }
    }

    /**
     * Drops a refused request: deletes the files that match filename. If no other ".req" file is
     * left, it puts the stored periodic backup back through reStoreReqFile, so a periodic request
     * is not lost while it is waiting.
     */
    public static void cleanReqAndReStoreFile(String cliendId, String filename){
        boolean previousReq = false;
        Log.i(LOG_TAG,"cleanReqAndReStoreFile");

        File subDir = Dropbox.getInstance().getClientDownloadDirectory(cliendId);

        if(subDir.exists()) {
            File[] mDirList = subDir.listFiles();
            if (mDirList != null && mDirList.length > 0) {
                for (File entryFile : mDirList) {
                    if (entryFile.getName().contains(filename)) {
                        Log.i(LOG_TAG, "delete: " + entryFile.toString());
                        entryFile.delete();
                    } else {
                        if(entryFile.getName().endsWith(".req")) {
                            Log.i(LOG_TAG, "previous req : "+entryFile.getName());
                            previousReq = true;
                        }
                    }
                }
            }
            if(!previousReq) {
                reStoreReqFile(cliendId);
            }
        } else {
            Log.d(LOG_TAG,"subdir is not exist");
        }
    }

    /**
     * Deletes the download meta file whose clientID element matches; it does nothing when
     * findMetaNameFromClientID finds none.
     */
    public static void removeCurrentMetaFromClientID(Context context, String clientId){
        Log.i(LOG_TAG,"removeCurrentMetaFromClientID");

        String metaName = findMetaNameFromClientID(clientId);
        Log.i(LOG_TAG,"removeCurrentMetaFromClientID / metaName: "+metaName);


        if(metaName != null ) {
            File file = Dropbox.getInstance().getClientDownloadMetaFile(metaName);
            Log.i(LOG_TAG, "removeCurrentMetaFromClientID / file: "+file.getAbsolutePath());
            file.delete();
        }
    }


    /**
     * Scans the download meta directory and returns the name of the first non-empty file whose
     * "clientID" element equals clientId, or null. clientId must not be null because equals is
     * called on it.
     */
    public static String findMetaNameFromClientID(String clientId){
        String ret = null;
        String sClientId = null;
        Log.i(LOG_TAG,"findMetaNameFromClientID, clientID : "+clientId);
        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();
        if(dl_metadir.exists()) {
            File[] mDirList = dl_metadir.listFiles();
            if(mDirList != null && mDirList.length > 0){
                for(File entryMetaFile : mDirList) {
                    Log.d(LOG_TAG, "entryMetaFile :" + entryMetaFile);
                    // Empty meta files are skipped without being parsed.
                    if(entryMetaFile.length() != 0) {
                        sClientId = QDMATransferMetaHandler
                                .getElementValueFromMeta(entryMetaFile.getPath(),
                                        "clientID");
                        if (clientId.equals(sClientId)) {
                            Log.d(LOG_TAG, "find meta from ClientId :" + entryMetaFile.getName());
                            ret = entryMetaFile.getName();
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Reads "requestType" from a file in client "200"'s directory. Returns 0xFF for a null name or
     * a missing key, so callers that test for a value above 0 treat these cases as periodic.
     */
    private static int getRequestTypeFromReq(String fileName){
        if(fileName == null) {
            return 0xFF;
        }

        int ret = 0;
        String retVal = CommonFileOp.getValueFromFile(
                Dropbox.getInstance()
                        .getClientDownloadDirectory("200").getAbsolutePath()+File.separatorChar+fileName,
                "requestType");
        if(retVal == null) {
            ret = 0xFF;
        } else {
            ret = Integer.parseInt(retVal);
        }
        Log.i(LOG_TAG, "getRequestTypeFromReq ret: "+ret);
        return ret;
    }

    /**
     * Reads "key" from the same request file. Returns null for a null name or a missing key.
     */
    private static String getKeyFromReq(String fileName){
        if(fileName == null) {
            return null;
        }
        String retVal = CommonFileOp.getValueFromFile(
                Dropbox.getInstance()
                        .getClientDownloadDirectory("200").getAbsolutePath()+File.separatorChar+fileName,
                "key");
        Log.i(LOG_TAG, "getKeyFromReq ret: "+retVal);
        return retVal;
    }


    /**
     * Only a move into the watched directory (bit 0x80) triggers work; the other bits are only
     * logged. The bit values match Android FileObserver's MOVED_TO, CREATE and related constants.
     */
    static CommonFileObserverCB eventCb = new CommonFileObserverCB(){
        @Override
        public void eventCBMethod(int event, String fileName, String clientID) {
            if ((event & 0x100) != 0) {
                Log.d(LOG_TAG,"file created :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 0x40) != 0) {
                Log.d(LOG_TAG,"file moved_f :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 0x80) != 0) {
                Log.d(LOG_TAG,"file moved_t :" + fileName
                        + " / clientID: " + clientID );
                if(fileName != null && fileName.endsWith(".req")
                                                        && clientID.equals("200")) {
                    // Requests that RequestAcceptPolicy refuses are dropped before any file or job
                    // state changes.
                    boolean isValidRequest = RequestAcceptPolicy.receivedXTRARequest(fileName);
                    if(!isValidRequest) {
                        return;
                    }

                    // Names containing "xtra3int" clear the XTRA request on the
                    // FileDeliveryService side; all other names clear the integrity request there.
                    if(fileName.contains("xtra3int")) {
                        FileDeliveryService.deleteXTRAReqFile();
                    } else {
                        FileDeliveryService.deleteIntegrityReqFile();
                    }
                    QDMAJobManager jobManager = new QDMAJobManager();
                    if(getRequestTypeFromReq(fileName) > 0) {
                        Log.d(LOG_TAG, "periodic request");
                        if(bQDMAJobActive(jobManager, clientID, 1)) {
                            Log.i(LOG_TAG, "active session already existed .");
                            cleanReqAndReStoreFile(clientID, fileName);
                            return;
                        } else {
                            // A periodic request that matches the previous one still runs, but
                            // with startType 1 instead of 0.
                            if(!jobManager.compareQDMAJobReq(mServiceCtxt, clientID, fileName)){
                                runQDMAJobReq(jobManager, clientID, fileName, 1, 0);
                            } else {
                                Log.i(LOG_TAG, "periodic request - same as previous interval");
                                runQDMAJobReq(jobManager, clientID, fileName, 1, 1);
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "on-demand request");
                        if(bQDMAJobActive(jobManager, clientID, 0)) {
                            Log.i(LOG_TAG, "active session already existed .");
                            cleanReqAndReStoreFile(clientID, fileName);
                            return;
                        } else {
                            runQDMAJobReq(jobManager, clientID, fileName, 0, 0);
                        }
                    }
                }
                else if(fileName != null && fileName.endsWith(".cancel")
                                                            && clientID.equals("200")) {
                    QDMAJobManager jobManager = new QDMAJobManager();
                    // do cancelation job
                    Log.d(LOG_TAG, "cancellation request");
                    // Run states from 0 up to 8 post a cancel event with code 200. State 9 and
                    // above set the cancel flag on the job instead. A negative state is ignored.
                    if(jobManager.getQDMAJobRunState(clientID) >= 0
                            && jobManager.getQDMAJobRunState(clientID) < 9) {
                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_CANCELED, clientID, 200);
                    } else if(jobManager.getQDMAJobRunState(clientID) >= 9) {
                        jobManager.setQDMAJobCancel(clientID);
                    }
                }
            }
            if ((event & 0x800) != 0) {
                Log.d(LOG_TAG,"file moved_s :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 8) != 0) {
                Log.d(LOG_TAG,"file CLOSE_WRITE :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 0x200) != 0) {
                Log.d(LOG_TAG,"file deleted :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 0x400) != 0) {
                Log.d(LOG_TAG,"file DELETE_SELF :" + fileName
                        + " / clientID: " + clientID );
            }
            if ((event & 4) != 0) {
                Log.d(LOG_TAG,"file's attribute changed :" + fileName
                        + " / clientID: " + clientID );
            }
        }
    };
}
