/*
 * Builds one Volley request for a file download, POST or PUT and turns its outcome into a single
 * callback carrying the request's tag, a status code and a byte count. QDMAStartRequest stores its
 * arguments in fields and wraps them in a QDMATransferStreamVolleyRequest whose success and error
 * listeners come from this class. On success a GET body is written to a file chosen through
 * Dropbox. On failure the error is mapped to a code and packed by
 * QDMATransferStatusCode.generatedStatus. The listeners read the manager's fields when they fire,
 * so each manager should carry one request at a time.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;

public class QDMATransferRequestManager {
    private static final String LOG_TAG = "QDMATransferRequestManager" ;
    private Context mContext;
    private QDMATransferRequestCB mQDMATransferRequestCB;
    /**
     * Socket timeout for each attempt in milliseconds, 60000; together with connectionRetry it
     * forms the retry policy set in QDMAStartRequest.
     */
    private int connectTimeout = 60 * 1000;
    /**
     * Number of retries Volley makes after the first attempt fails.
     */
    private int connectionRetry = 3;
    /**
     * The request last built; the listeners read its tag and status code, so it must be the
     * request whose callbacks are firing.
     */
    private QDMATransferStreamVolleyRequest mVolleyRequest = null;
    private String mFilename;
    private String mUrl;
    private int mRequestMethod;
    private HashMap<String, String> mHeaders;
    private String mMimeType;
    private byte[] mDataBody;
    private String mConnType;
    /**
     * Chooses the download path: 0 puts the file under the client's own download directory, and
     * any other value uses the single-argument Dropbox lookup.
     */
    private int mReqSender;
    private String mClientID;

    public QDMATransferRequestManager (Context context)
    {
        mContext  = context;
    }

    /**
     * Stores every argument and returns the built request without sending it; the caller must add
     * it to a Volley queue. A second call before the first request finishes overwrites these
     * fields, and the first request's listeners then report with the second call's method, tag and
     * file name.
     */
    public QDMATransferStreamVolleyRequest QDMAStartRequest(int requestMethod, String url, String filename, String tag, String connType, int reqSender, String clientID, QDMATransferRequestCB requestCB, HashMap<String, String> headers, String mimeType, byte[] dataBody) {

        mQDMATransferRequestCB = requestCB;
        mFilename = filename;
        mUrl = url;
        mHeaders = headers;
        mMimeType = mimeType;
        mDataBody = dataBody;
        mRequestMethod = requestMethod;
        mConnType= connType;
        mReqSender = reqSender;
        mClientID = clientID;

        mVolleyRequest = new QDMATransferStreamVolleyRequest(
                mRequestMethod,
                mUrl,
                QDMAVolleyReqSuccessListener(),
                QDMAVolleyReqErrorListener(),
                mHeaders,
                mMimeType,
                mDataBody);
        // Each attempt waits connectTimeout ms, and Volley retries up to connectionRetry times,
        // growing the timeout by the default backoff multiplier.
        mVolleyRequest.setRetryPolicy(new DefaultRetryPolicy(connectTimeout, connectionRetry, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is echoed back as the first argument of every resultCBMethod call, so the
        // callback can match results to requests.
        mVolleyRequest.setTag(tag);

        return mVolleyRequest;
    }

    /**
     * Success path; Volley delivers here only after parseNetworkResponse succeeded, so
     * getStatusCode holds the server's status.
     */
    private Response. Listener<byte[]> QDMAVolleyReqSuccessListener () {
        return new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // Only a GET stores the body; POST and PUT just forward the status with a byte
                // count of 0.
                if (mRequestMethod == Request.Method.GET) { /* DL method  */
                    try {
                        if (response != null) {
                            /* Write the byte array to a file */
                            File dlFile;
                            long fileSize = response.length;
                            int realFileSize = 0;
                            InputStream mDLinput = new ByteArrayInputStream(response);
                            BufferedOutputStream mDLwriter;
                            Log.d(LOG_TAG, "clientID: " + mClientID + " / requestSender: " +  mReqSender);

                            // The per-client directory is created with mkdirs when missing, so
                            // that the FileOutputStream below can open a file inside it.
                            if (mReqSender == 0) {
                                File curClidDir = Dropbox.getInstance().getClientDownloadDirectory(mClientID);
                                Log.d(LOG_TAG, "curClidDir: " + curClidDir.getAbsolutePath());
                                 if (!curClidDir.exists()) {
                                      curClidDir.mkdirs();
                                 }
                                dlFile = Dropbox.getInstance().getClientDownloadFile(mClientID, mFilename);
                            } else {
                                dlFile = Dropbox.getInstance().getClientDownloadFile(mFilename);
                            }
                            // FileOutputStream replaces any existing file of the same name.
                            mDLwriter = new BufferedOutputStream(new FileOutputStream(dlFile));
                            try {
                                int lastReadSize;
                                // Copies in 1 KiB chunks and counts the bytes, so the count equals
                                // response.length; for example, a 2500-byte body is written as
                                // 1024 + 1024 + 452.
                                byte[] lastReadBuff = new byte[1 * 1024];
                                while((lastReadSize = mDLinput.read(lastReadBuff)) != -1) {
                                    realFileSize += lastReadSize;
                                    mDLwriter.write(lastReadBuff, 0, lastReadSize);
                                }
                                mDLwriter.flush();
                            } finally {
                                // Closing in finally releases the file even when a write fails;
                                // the exception still reaches the catch below.
                                mDLwriter.close();
                            }
                            mDLinput.close();
                            Log.d(LOG_TAG, "real fileSize : " + realFileSize);
                            // Reports the HTTP status recorded during parsing together with the
                            // number of bytes written.
                            mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), realFileSize);
                        } else {
                            // A null body is reported with the recorded status and 0 bytes.
                            Log.e(LOG_TAG, "Volley-download task finished error result : "+ mVolleyRequest.getStatusCode());
                            mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "UNABLE TO DOWNLOAD FILE");
                        Log.e(LOG_TAG, "response exception : " + e);
                        e.printStackTrace();
                        QDMATransferStatusCode mSTCode = QDMATransferStatusCode.getmInstance();
                        // Any failure while preparing or writing the file becomes a
                        // client-originated code built from 498, so the caller still gets exactly
                        // one callback.
                        int statusCode = mSTCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), 498);
                        mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0);
                    }
                } else if (mRequestMethod == Request.Method.POST) { /* POST method */
                    mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0);
                } else if (mRequestMethod == Request.Method.PUT) { /* PUT method */
                    mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0);
                } else{ /* Unknown method */
                    Log.e(LOG_TAG, "enter QDMAVolleyReqSuccessListener()- Unknown Method");
                    QDMATransferStatusCode mSTCode = QDMATransferStatusCode.getmInstance();
                    // Methods other than GET, POST and PUT are reported with a client-originated
                    // code built from 499.
                    int statusCode = mSTCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), 499);
                    mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0);
                }
            }
        };
    }

    /**
     * Error path; whatever the cause, the caller gets one resultCBMethod call with a packed code
     * and 0 bytes.
     */
    private Response.ErrorListener QDMAVolleyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode;
                int errdomain;
                NetworkResponse networkResponse = error.networkResponse;
                // A real HTTP response takes precedence over the error's type: its status is used
                // as is and marked server-originated, so a 404 reply yields code 404 in the server
                // domain.
                if (networkResponse != null) {
                    Log.d(LOG_TAG, "networkResponse status : " + networkResponse.statusCode);
                    statusCode =  networkResponse.statusCode;
                    errdomain = QDMATransferStatusCode.ServerOriginated;

                } else if (error instanceof TimeoutError) {
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - TimeoutError");
                    statusCode =  407;
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else if (error instanceof NoConnectionError) {
                    // NoConnectionError must be tested before NetworkError because Volley's
                    // NoConnectionError is a subclass of NetworkError. An unknown host maps to
                    // HTTP_LENGTH_REQUIRED, and any other connection failure maps to 599.
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - NoConnectionError");
                    if(error.getCause() instanceof UnknownHostException) {
                        Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - UnknownHostException");
                        statusCode =  HttpURLConnection.HTTP_LENGTH_REQUIRED;
                    } else {
                        statusCode =  599;
                    }
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else if (error instanceof AuthFailureError) {
                    // AuthFailureError and ServerError normally carry a response and are caught by
                    // the first branch; these branches only handle them when they arrive without
                    // one.
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - AuthFailureError");
                    statusCode =  HttpURLConnection.HTTP_UNAVAILABLE;
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else if (error instanceof NetworkError) {
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - NetworkError");
                    statusCode =  HttpURLConnection.HTTP_UNAVAILABLE;
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else if (error instanceof ServerError) {
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - ServerError");
                    statusCode =  HttpURLConnection.HTTP_INTERNAL_ERROR;
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else if (error instanceof ParseError) {
                    // This includes any exception caught inside the request class's
                    // parseNetworkResponse.
                    Log.e(LOG_TAG, "QDMAVolleyReqErrorListener - ParseError");
                    statusCode =  422;
                    errdomain = QDMATransferStatusCode.ClientOriginated;

                } else {
                    // Any other VolleyError falls back to HTTP_CONFLICT.
                    statusCode =  HttpURLConnection.HTTP_CONFLICT;
                    errdomain = QDMATransferStatusCode.ClientOriginated;
                }

                QDMATransferStatusCode mSTCode = QDMATransferStatusCode.getmInstance();
                // Packs the domain, download type, active network and code into one number. For
                // example, a timeout gives code 407 in client domain 1, so with session id 2 and
                // network value 1 the result is 4071221.
                statusCode = mSTCode.generatedStatus(errdomain, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), statusCode);
                Log.d(LOG_TAG, "QDMAVolleyReqErrorListener - statusCode :" + statusCode);
                mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0);
            }
        };
    }
}
