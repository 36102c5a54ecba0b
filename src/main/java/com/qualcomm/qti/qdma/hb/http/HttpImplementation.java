/*
 * Sends HTTP requests for a caller that works through int status codes, using HttpURLConnection,
 * and keeps every piece of per-request state in instance fields between calls. Initialize creates
 * the header map, an optional HTTP proxy and a cookie manager, so it must run before headers are
 * set or a request is sent. The setters only record the timeouts, method, headers and body.
 * SendRequest opens the connection, attaches stored cookies, writes the body, saves new cookies
 * and keeps the response stream. The body, status and header getters then read that saved state
 * until Terminate closes the stream and the connection.
 */
package com.qualcomm.qti.qdma.hb.http;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpImplementation implements IHttpInterface {

    private static int MAX_TIMEOUT = 1000 * 60;
    private ipth_HALHttpVersion httpVersion = ipth_HALHttpVersion.IPTH_HTTP_VERSION_11;
    private ipth_HALHttpMethod httpMethod = ipth_HALHttpMethod.IPTH_HTTP_METHOD_POST;

    private int connTimeout = 0;
    private int sendTimeout = 0;
    private int recvTimeout = 0;
    private Map<String, String> httpRequestHeaderMap;
    private Proxy proxy = null;
    private HttpURLConnection httpConnection = null;

    private byte[] httpRequestData = null;
    private DataOutputStream httpRequestOutStream = null;

    private InputStream httpResponseStream = null;
    private InputStream httpResponseError = null;
    /**
     * Counts the body bytes placed into the buffer by the latest GetResponseBody call; each call
     * restarts it at 0, and Terminate clears it.
     */
    private int  responseStreamOffset;
    private int  httpResponseStatusCode;
    private SSLContext sslcontext = null;
    private static final String QUALCOMM_SSL_CA_FILE_NAME= "ssl_v2_cert.crt";
    private KeyStore keyStore;
    private TrustManagerFactory tmf;
    private QDMACookieManager cm;
    private static final String LOG_TAG = "HttpImplementation";

    /**
     * Each call builds a separate object with its own connection state, so every instance needs
     * its own Initialize.
     */
    public static HttpImplementation getInstance() {
        return new HttpImplementation();
    }

    public int ipth_HALHttpInitialize(String proxyParam) {
        httpRequestHeaderMap = new HashMap<String, String>();
        proxy = null;
        if ((proxyParam != null) && (proxyParam.length() > 0)){
            URI proxyUri = null;
            try {
                proxyUri = new URI(proxyParam);
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "ipth_HALHttpInitialize failed to parse proxy params");
                e.printStackTrace();
            }
            if (proxyUri != null) {
                String proxyHost = proxyUri.getHost();
                int proxyPort = proxyUri.getPort();
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            }
        }
        else{
            Log.i(LOG_TAG, "ipth_HALHttpInitialize");
        }
        cm = new QDMACookieManager();
        return 0;
    }

    public int ipth_HALHttpSetTimeout(int connTimeout, int sendTimeout, int recvTimeout) {
        Log.i(LOG_TAG, "ipth_HALHttpSetTimeout " + connTimeout + " " + sendTimeout + " " + recvTimeout);
        this.connTimeout = connTimeout;
        this.sendTimeout = sendTimeout;
        this.recvTimeout = recvTimeout;
        return 0;
    }

    public int ipth_HALHttpSetVersion(ipth_HALHttpVersion version) {
        this.httpVersion = version;
        return 0;
    }

    public int ipth_HALHttpSetMethod(ipth_HALHttpMethod method) {
        this.httpMethod = method;
        return 0;
    }

    /**
     * A repeated key overwrites the earlier value, and the headers are later sent in HashMap
     * iteration order, not call order.
     */
    public int ipth_HALHttpSetRequestHeader(String key, String value) {
        httpRequestHeaderMap.put(key, value);
        return 0;
    }

    /**
     * The copy keeps later changes to the caller's array out of the request; a null body throws
     * NullPointerException here.
     */
    public int ipth_HALHttpSetRequestBody(byte[] body) throws UnsupportedEncodingException {
        httpRequestData = body.clone();
        return 0;
    }

    public int ipth_HALHttpSendRequest(String url) {
        // With data roaming unavailable and no Wi-Fi, returns 111 without opening a connection,
        // the same code used below for unreachable hosts.
        if (NetworkStat.isRoamingDataUnAvailable() &&
            !NetworkStat.isWifiNetworkAvail(ApplicationManager.getContext())) {
                Log.w(LOG_TAG, "ipth_HALHttpSendRequest: Device is in roaming " +
                    "and data unavailable date so don't send any request.");
                return 111;
        }
        // Setup URL, timeouts and headers
        try {
            URL reqUrl = new URL(url);
            httpConnection = (HttpURLConnection)(proxy != null ? reqUrl.openConnection(proxy) : reqUrl.openConnection());
            // Only the connect and receive timeouts reach the connection; a value of 0 means
            // HttpURLConnection waits without limit.
            httpConnection.setReadTimeout(recvTimeout);
            httpConnection.setConnectTimeout(connTimeout);

            //set the HTTP method
            if(httpMethod == ipth_HALHttpMethod.IPTH_HTTP_METHOD_POST){
                httpConnection.setRequestMethod("POST");
            }
            else if(httpMethod == ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET){
                httpConnection.setRequestMethod("GET");
            }
            httpConnection.setDoInput(true);
            // Output is enabled for every method except GET, and the same test decides below
            // whether the stored body is written.
            httpConnection.setDoOutput(httpMethod != ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET);

            for(Map.Entry<String, String> elem:httpRequestHeaderMap.entrySet()){
                httpConnection.setRequestProperty(elem.getKey(), elem.getValue());
            }

            //set the cookie in the header
            cm.QDMASetCookieTo(httpConnection);

            //set the HTTP body
            if (httpMethod != ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET) {
                // Relies on SetRequestBody having been called first; with no body the
                // NullPointerException is caught below and the call returns 1.
                httpRequestOutStream = new DataOutputStream(httpConnection.getOutputStream());
                int bufDataSize = httpRequestData.length;
                httpRequestOutStream.write(httpRequestData, 0, bufDataSize);
                httpRequestOutStream.flush();
                httpRequestOutStream.close();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            // Errors are classified by searching the exception's text, so a wrapped cause also
            // matches. For example, "java.net.SocketTimeoutException: connect timed out" contains
            // none of the strings in this first check and returns 21 from the next one, while an
            // UnknownHostException returns 111. Any other failure returns 1.
            if(ex.toString().contains("UnknownHostException") ||
               ex.toString().contains("ConnectException") ||
               ex.toString().contains("BindException") ||
               ex.toString().contains("NoRouteToHostException") ||
               ex.toString().contains("PortUnreachableException") ||
               ex.toString().contains("HttpHostConnectException") ||
               ex.toString().contains("Network unreachable")) {
                  return 111;
            }
            if(ex.toString().contains("ConnectTimeoutException") ||
               ex.toString().contains("SocketTimeoutException")) {
                  return 21;
            }
            if(ex.toString().contains("NoHttpResponseException") ||
               ex.toString().contains("InterruptedIOException")) {
                  return 1;
            }
            if(ex.toString().contains("SocketException") ||
               ex.toString().contains("IOException")) {
                  return 1;
            }
            return 1;
        }

        // Reading the response headers to store cookies makes the connection complete the exchange
        // before the status code is read.
        try {
            // Get the response
            cm.QDMAStoreCookies(httpConnection);

            //set the globals
            httpResponseStatusCode = httpConnection.getResponseCode();

            // A 2xx status keeps the body stream and returns 0. Any other status is returned as is
            // (a 404 returns 404), and its error stream is kept in httpResponseError.
            if (200 <= httpResponseStatusCode && httpResponseStatusCode <= 299) {
                httpResponseStream = httpConnection.getInputStream();
                if(httpResponseStream == null){
                    Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseStream is null");
                    return 1;
                }
                else{
                    return 0;
                }
            }
            else {
                Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseStatusCode error :" + httpResponseStatusCode);
                httpResponseError  =  httpConnection.getErrorStream();
                Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseError :" + httpResponseError);
                return httpResponseStatusCode;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            if(ex.toString().contains("NoHttpResponseException") ||
               ex.toString().contains("InterruptedIOException")) {
                  return 1;
            }
            if(ex.toString().contains("SocketException") ||
               ex.toString().contains("IOException")) {
                  return 1;
            }
            return 1;
        }
    }


    /**
     * Returns numBytes+1 bytes at most: a leading 0 followed by the body. For numBytes 100 and a
     * 40-byte body, the loop reads 40, the next read returns -1, and a 41-byte array comes back. A
     * longer body stops the loop once the requested length reaches 0, leaving the rest unread. The
     * result is null when no bytes arrive. A one-byte array holding 111 means there was no stream
     * or an error occurred; a negative numBytes lands in this case.
     */
    public byte[] ipth_HALHttpGetResponseBody(int numBytes) {

        try {
            byte result[] = new byte[numBytes + 1];
            result[0] = 0;
            responseStreamOffset = 0;
            int numRead = 0;
            if(httpResponseStream == null){
                Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody httpResponseStream is null");
                byte[] tmp = new byte[1];
                tmp[0] = 111;
                return tmp;
            }
            // The body is read after a leading zero byte
            while( (numRead = httpResponseStream.read(result, responseStreamOffset + 1, numBytes - responseStreamOffset)) > 0){
                responseStreamOffset += numRead;
            }

            if(responseStreamOffset == 0) {
                return null;
            }
            // The buffer is already exactly filled, so it is returned without trimming.
            if(responseStreamOffset == numBytes) {
                return result;
            }

            try{
                // Trims the buffer to the leading zero plus the bytes actually read.
                byte[] tmp = new byte[responseStreamOffset + 1];
                System.arraycopy(result, 0, tmp, 0, responseStreamOffset + 1);
                return tmp;
            }
            catch(Exception ex){
                Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody: " + ex.toString());
                byte[] tmp = new byte[1];
                tmp[0] = 111;
                return tmp;
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody: " + ex.toString());
            byte[] tmp = new byte[1];
            tmp[0] = 111;
            return tmp;
        }
    }

    /**
     * Holds the status from the last request that got a response; it is not reset when a later
     * send fails before a response arrives.
     */
    public int ipth_HALHttpGetResponseStatusCode() {
        Log.i(LOG_TAG, "ipth_HALHttpGetResponseStatusCode: " + httpResponseStatusCode);

        return httpResponseStatusCode;
    }

    /**
     * Valid only between SendRequest and Terminate, which nulls httpConnection. A missing header
     * gives an empty string, never null.
     */
    public String ipth_HALHttpGetResponseHeaderValue(String key) {
        String getHeader = httpConnection.getHeaderField(key);
        if(getHeader != null) {
            return getHeader;
        }
        Log.i(LOG_TAG, "ipth_HALHttpGetResponseHeaderValue: header is empty");
        return new String("");
    }

    public int ipth_HALHttpTerminate() {
        Log.i(LOG_TAG, "ipth_HALHttpTerminate");
        // The stream is closed before the connection is disconnected. If close throws, the method
        // returns 1 at once, so the disconnect and the offset reset are skipped.
        try {
            if (httpResponseStream != null)
                httpResponseStream.close();
            httpResponseStream = null;
            if(httpConnection != null)
                httpConnection.disconnect();
            httpConnection = null;
        }
        catch(Exception e) {
            e.printStackTrace();
            return 1;
        }
        responseStreamOffset = 0;
        return 0;
    }
}
