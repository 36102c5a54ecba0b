/*
 * Volley request that returns the raw response bytes and lets the caller supply headers, content
 * type and body, falling back to Volley's defaults for any that are null. parseNetworkResponse
 * records the status code and headers before the body is delivered to the success listener. So
 * getStatusCode and getResponseHeaderbyKey are meaningful only after a response has been parsed.
 * Errors go to the error listener through deliverError.
 */
package com.qualcomm.qti.qdma.transfer;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.qualcomm.qti.innodme.util.Log;

import java.util.Map;

public class QDMATransferStreamVolleyRequest extends Request<byte[]> {

    private static final String LOG_TAG = "QDMATransferStreamVolleyRequest";
    private Response.Listener<byte[]> mListener;
    private Map<String, String> mHeaders = null;
    private int mStatusCode;
    private String mMimeType;
    private byte[] mDataBody;
    private Response.ErrorListener mErrorListener;
    public Map<String, String> responseHeaders;

    public QDMATransferStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> headers, String mimeType, byte[] dataBody) {

        super(method, url, errorListener);
        // Caching is off, so each call reaches the server.
        setShouldCache(false);
        mListener = listener;
        mHeaders = headers;
        mMimeType = mimeType;
        mDataBody = dataBody;
        mErrorListener = errorListener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return super.getParams();
    }

    /**
     * Supplied headers replace Volley's default map entirely rather than being merged with it.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mHeaders != null) {
            return mHeaders;
        }
        return super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        if (mMimeType != null) {
            return mMimeType;
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mDataBody != null) {
            return mDataBody;
        }
        return super.getBody();
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    /**
     * Runs on a Volley worker thread before delivery; the status stays 0 until a response arrives.
     */
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        Log.i(LOG_TAG, "enter parseNetworkResponse, response.headers : " + response.headers.toString());
        responseHeaders = response.headers;
        mStatusCode = response.statusCode;
        Log.i(LOG_TAG, "enter parseNetworkResponse, mStatusCode : " + mStatusCode);
        try {
            // Any exception while parsing cache headers is returned as a ParseError, which then
            // reaches the error listener.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        Log.d("deliverError Error : ", error.toString());
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            Log.e("deliverError code", String.valueOf(networkResponse.statusCode));
        }
        // Forwards every error to the stored listener after logging; the code from a server
        // response, if any, is only logged here.
        mErrorListener.onErrorResponse(error);
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    /**
     * responseHeaders is null until a response has been parsed, so calling this earlier throws
     * NullPointerException.
     */
    public String getResponseHeaderbyKey(String KeyValue) {
        return responseHeaders.get(KeyValue);
    }
}
