/*
 * Runs file download and upload jobs and reports their ends to the native layer through a message
 * handler. The handler is created in onCreate and exposed statically. Message 701 or 702 starts a
 * download or upload from the bundle's correlator and container list. Message 703 or 704 reports
 * the end as result 1 with the message object when arg1 is 200, or as result 2 otherwise. Failures
 * at start are turned into the same end messages by startQDMATrvError. The handler, the current
 * download and upload objects and the correlator are all static, so only one job of each kind is
 * tracked at a time.
 */
package com.qualcomm.qti.qdma.transfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.PersistentStore;

import java.net.HttpURLConnection;

public class QDMATransferService extends Service {
    private static final String LOG_TAG =  "QDMATransferService"; 
    /**
     * Null before onCreate and after onDestroy, so callers of getQDMATransferServiceHandler must
     * check for null.
     */
    private static QDMATransferServiceHandler mQDMATransferHandler = null; 
    private static QDMATransferDownload mQDMATransferDownload = null;
    private static QDMATransferUpload mQDMATransferUpload = null;
    /**
     * Correlator of the latest start message; every end report uses it, so a new start replaces
     * the value that earlier jobs will report with.
     */
    private static String sDmCorrelator = null;
    private Context mContext;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG , "onCreate()");
        // A Handler built with no Looper argument binds to the creating thread's looper, here the
        // main thread, so every message is handled there.
        mQDMATransferHandler = new QDMATransferServiceHandler();
        mContext = ApplicationManager.getInstance();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG , "onStartCommand()");
        // Not sticky, so if the process is killed the system does not restart the service.
        return START_NOT_STICKY;
    }  
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG , "onDestroy()");
        mQDMATransferHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG , "onBind()");
        // Returns null, so the service cannot be bound; other code reaches it through the static
        // handler.
        return null;
    }

    private static void startQDMATrvDownload(Context context, String correlator, Object requestDownloadList) {

        Log.i(LOG_TAG , "startQDMATrvDownload ");    
        mQDMATransferDownload = new QDMATransferDownload(context);
 
        // When the list is rejected, the job is ended at once as a download failure with
        // HTTP_CONFLICT.
        if (mQDMATransferDownload.QDMATransferDownloadSetData(correlator, requestDownloadList) == true) {
            mQDMATransferDownload.QDMATransferDownloadStart();
        } else {
            startQDMATrvError(true, HttpURLConnection.HTTP_CONFLICT);
         }
    }

    private static void startQDMATrvUpload(Context context, String correlator, Object requestUploadList) {
          int ret = -1;
          
          Log.i(LOG_TAG , "startQDMATrvUpload() ");   
          mQDMATransferUpload = new QDMATransferUpload(context);
          if (mQDMATransferUpload.QDMATransferUploadSetData(correlator,requestUploadList) == false){
              Log.e(LOG_TAG , "QDMATransferUploadSetData error.. ");
              startQDMATrvError(false, HttpURLConnection.HTTP_CONFLICT);
              return;
          }
          // A nonzero start result becomes the error code, which the 704 branch reports back in
          // its string form.
          ret = mQDMATransferUpload.QDMATransferUploadStart();
          if (ret != 0) {
              Log.e(LOG_TAG , "startQDMATrvUpload error.. ret: " + ret);
              startQDMATrvError(false, ret);
          } 
    }
    
    private final class QDMATransferServiceHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 200:
                case 300:
                    /* nothing to do for these events */
                    break;
                case 701: /* start download */
                    sDmCorrelator = msg.getData().getString("correlator");
                    startQDMATrvDownload(ApplicationManager.getInstance(), sDmCorrelator, msg.getData().getParcelableArrayList("container"));
                    break;
                case 702: /* start upload */
                    sDmCorrelator = msg.getData().getString("correlator");
                    startQDMATrvUpload(ApplicationManager.getInstance(), sDmCorrelator, msg.getData().getParcelableArrayList("container"));
                    break;
                case 703: /* download end */
                    // Ends the download object before reporting, so mQDMATransferDownload must
                    // have been set by an earlier 701 message.
                    mQDMATransferDownload.QDMATransferDownloadEnd();
                    if (msg.arg1 == 200) {
                         // Result 1 carries msg.obj cast to String when arg1 is 200; any other
                         // arg1 reports 2 with no data.
                         DMENativeInterface.QDMAFileTransferResponse(1,(String)msg.obj, "./Qdma/File/D", sDmCorrelator);
                    } else {    //error case
                         DMENativeInterface.QDMAFileTransferResponse(2,null, "./Qdma/File/D", sDmCorrelator);
                    }
                    break;
                case 704: /* upload end */
                    if (msg.arg1 == 200) {
                         DMENativeInterface.QDMAFileTransferResponse(1,(String)msg.obj, "./Qdma/File/U", sDmCorrelator);
                    }else {
                         // Unlike download errors, upload errors send the error code as text.
                         DMENativeInterface.QDMAFileTransferResponse(2,String.valueOf(msg.arg1), "./Qdma/File/U", sDmCorrelator);
                    }
                    break;
                case 705: /* download interrupted */
                    Log.d(LOG_TAG , "get QDMA_EVENT_DOWNLOAD_INTERRUPTED");
                    break;
                default:
                    break;
            }
        }        
    }

    public static Handler getQDMATransferServiceHandler() {
        return mQDMATransferHandler;
    }

    /**
     * Returns the stored download response object, or null when the store throws
     * ApplicationException.
     */
    public static Object persistGetDLResponseData () {
        Object getResponseObj = null;
        try {
            long key = QDMAFileTransferContants.serialVersionUIDForQdmaDownloadResID;
            getResponseObj = PersistentStore.get(key);
        } catch (ApplicationException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return getResponseObj;
    }  

    /**
     * Builds the end message itself, so a failed start is reported on the same path as a finished
     * job. For a download it ends the download object before posting 703. If the service's handler
     * is gone, the message is dropped.
     */
    private static void startQDMATrvError (boolean isDL, int errCode) {
        Log.e(LOG_TAG , "startQDMATrvDownloadError, isDL:" + isDL);
        Message msg = Message.obtain();
        Handler handler = getQDMATransferServiceHandler();
        if (isDL) {
            mQDMATransferDownload.QDMATransferDownloadEnd();
            msg.what = 703;
            msg.arg1 = errCode;
        } else {
            msg.what = 704;
            msg.arg1 = errCode;
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

}
