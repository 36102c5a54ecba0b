package com.qualcomm.qti.qdma.hb.http;

import java.io.UnsupportedEncodingException;

/**
 * Call order: Initialize, the setters, SetRequestBody, SendRequest, the response getters, then
 * Terminate. Sending needs a body even for GET, since the implementation always writes one.
 * SendRequest returns 0 on a 2xx response, the HTTP status otherwise, or a code below 100 when no
 * response arrived.
 */
public interface IHttpInterface {

    /**
     * HttpImplementation acts only on GET and POST; other values leave its connection at the
     * default method.
     */
    public enum ipth_HALHttpMethod{
        IPTH_HTTP_METHOD_OPTIONS,
        IPTH_HTTP_METHOD_GET,
        IPTH_HTTP_METHOD_HEAD,
        IPTH_HTTP_METHOD_POST,
        IPTH_HTTP_METHOD_PUT,
        IPTH_HTTP_METHOD_DELETE,
        IPTH_HTTP_METHOD_TRACE,
        IPTH_HTTP_METHOD_CONNECT,
        IPTH_HTTP_METHOD_UNKNOWN
    }

    public enum ipth_HALHttpVersion{
        IPTH_HTTP_VERSION_09,
        IPTH_HTTP_VERSION_10,
        IPTH_HTTP_VERSION_11,
        IPTH_HTTP_VERSION_UNKNOWN
    }

    //Allowed in HTTP header
    public static final String  IPTH_HTTP_HD_ACCEPT                 = "Accept";
    /**
     * Header names; pass them to SetRequestHeader or GetResponseHeaderValue.
     */
    public static final String  IPTH_HTTP_HD_AUTH                   = "Authorization";
    public static final String  IPTH_HTTP_HD_CONNECTION             = "Connection";
    /**
     * This and the next value go in the Connection header; they are not header names.
     */
    public static final String  IPTH_HTTP_HD_CONNECTION_PERSISTENT  = "Keep-Alive";
    public static final String  IPTH_HTTP_HD_CONNECTION_CLOSE       = "close";
    public static final String  IPTH_HTTP_HD_CONTENTENCODING        = "Content-Encoding";
    public static final String  IPTH_HTTP_HD_CONTENTLENGTH          = "Content-Length";
    public static final String  IPTH_HTTP_HD_CONTENTRANGE           = "Content-Range";
    public static final String  IPTH_HTTP_HD_CONTENTTYPE            = "Content-Type";
    public static final String IPTH_HTTP_HD_ETAG = "ETag";
    public static final String IPTH_HTTP_HD_IFRANGE = "If-Range";
    public static final String IPTH_HTTP_HD_LASTMODIFIED = "Last-Modified";
    public static final String IPTH_HTTP_HD_PROXYAUTH = "Proxy-Authorization";
    public static final String IPTH_HTTP_HD_PROXYAUTHENTICATION = "Proxy-Authentication";
    public static final String IPTH_HTTP_HD_RANGE = "Range";
    public static final String IPTH_HTTP_HD_TRANSFERENCODING = "Transfer-Encoding";
    /**
     * Value for Transfer-Encoding, not a header name.
     */
    public static final String IPTH_HTTP_HD_CHUNKED = "chunked";
    public static final String IPTH_HTTP_HD_USERAGENT = "User-Agent";
    public static final String IPTH_HTTP_HD_WWWAUTH = "WWW-Authenticate";

    //INFRA has to call Init first.
    //Returns 0 if successful.
    int ipth_HALHttpInitialize(String proxy);

    //Sets timeouts, 0 indicates no timeouts
    int ipth_HALHttpSetTimeout(int connTimeOut, int sndTimeOut, int rcvTimeOut);

    //Sets the HTTP Version for requests
    int ipth_HALHttpSetVersion(ipth_HALHttpVersion version);

    //Sets the HTTP Method for requests
    int ipth_HALHttpSetMethod(ipth_HALHttpMethod method);

    //Sets the HTTP Headers for requests
    int ipth_HALHttpSetRequestHeader(String header,String value);

    //Sets the HTTP body for post
    int ipth_HALHttpSetRequestBody(byte[] body) throws UnsupportedEncodingException;

    //Sends a HTTP request. this function must be called after Ipth_HalHttpSetRequestBody
    //Returns 0 if successful
    //Errors:
    //Any HTTP error code
    //Non-HTTP error code
    int ipth_HALHttpSendRequest(String url);

    //Read the Response body of an http request.
    //maxNumBytes is the maximum bytes of data it expects in return
    //Returns null if there is no response body
    byte[] ipth_HALHttpGetResponseBody(int maxNumBytes) ;

    //Returns the HTTP status code of the response
    int ipth_HALHttpGetResponseStatusCode() ;

    //Returns the value of the required header on the HTTP Response
    String ipth_HALHttpGetResponseHeaderValue(String headerName);

    // Terminates the current http session
    // Returns 0 if successful
    int ipth_HALHttpTerminate();

};
