package com.qualcomm.qti.qdma.hb.http;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.util.PersistentStore;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class provides HTTP Cookie management functions.
 *
 * It interacts with HTTP header fields and makes sure cookies returned by the
 * server are carried along in all future communication with the server.
 */

public class QDMACookieManager {

    /** '*$0com.qualcomm.qti.qdma.hb.http.QDMACookieManager0*' hashcode */
    public static final long serialVersionUIDForQDMACookieManagerResID = "*$0com.qualcomm.qti.qdma.hb.http.QDMACookieManager0*".hashCode();
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String COOKIE = "Cookie";
    private static final String _DELIMITER = ";";
    /**
     * Host name to the name=value part of the last Set-Cookie seen for it; one cookie per host, so
     * a later Set-Cookie in the same response replaces an earlier one.
     */
    private Map<String, String> cookieStore = null;
    private static final String LOG_TAG = "QDMACookieManager";

    /**
     * Creates a new QDMACookieManager
     */
    public QDMACookieManager() {
        // Whatever the store holds under the key is cast to a map; a read failure is logged and
        // gives null, so the manager starts empty.
        cookieStore = (Map<String, String>) persistGetCookieData();
        if (cookieStore == null) {
            cookieStore = new HashMap<String, String>();
        }
    }

    /**
     * Clean up data in cookieManger
     */
    public void QDMACleanupCookie() {
        // Clears both the memory copy and the persisted one, but only when there is something to
        // clear.
        if (!(cookieStore == null)){
            Log.d(LOG_TAG, "cleanupCookie() has cookie? " + !cookieStore.isEmpty());
            if(!cookieStore.isEmpty()) {
                cookieStore.clear();
                persistRemoveCookieData();
            }
        }
    }

    /**
     * Call this method to extract the values from the Set_Cookie fields of the
     * HTTP header. This information is cached which is later used to set
     * cookie header on each call to the server.
     *
     * @param myConnection - The connection to the server
     * @throws IOException - If there is a problem reading the header fields
     */
    public void QDMAStoreCookies (URLConnection myConnection) throws IOException {
        boolean stored=false;
        /* retrieve the cookie header field */
        String  headerFieldName;
        // Keyed by host only, so all ports and paths of a host share one cookie.
        String  host = myConnection.getURL().getHost() ;
        Log.i(LOG_TAG, "QDMAStoreCookies host : " + host);

        // Starts at 1 because index 0 is the status line, whose key is null and would end the loop
        // at once.
        for (int i = 1; ((headerFieldName = myConnection.getHeaderFieldKey(i)) != null); i++)
        {
            if (headerFieldName.equalsIgnoreCase(SET_COOKIE_HEADER))
            {
                // Only the first token is kept; attributes such as Path or Expires are dropped, so
                // stored cookies never expire here.
                StringTokenizer st =
                    new StringTokenizer(myConnection.getHeaderField(i), _DELIMITER);

                if (st.hasMoreTokens()){
                    String tokenCookie = st.nextToken();
                    Log.i(LOG_TAG, "storeCookies cookies received");
                    cookieStore.put(host, tokenCookie);
                }
                // Set even when the header value was empty, which rewrites the store unchanged.
                stored = true;
            }
        }
        if(stored == true){
            Log.i(LOG_TAG, "stored new cookies");
            // The whole map is rewritten under one key. If adding fails, the old persisted copy is
            // already gone and only the memory copy remains.
            persistRemoveCookieData();
            persistAddCookieData(cookieStore);
        }
        return;
    }

    /**
     *
     * Call this method to set cookies
     * on a Client Request
     *
     * @param conn - The connection to the server on which the cookie has to be
     *               set
     * @throws IOException - If there is a problem accessing the header fields
     */
    public void QDMASetCookieTo(URLConnection conn) throws IOException {
        URL url = conn.getURL();
        String host = url.getHost();
        Log.i(LOG_TAG, "QDMASetCookieTo host : " + host);
        String cookieVal;

        if (!(cookieStore.isEmpty())) {
            if (cookieStore.containsKey(host)) {
                cookieVal = cookieStore.get(host);
                try {
                    Log.d(LOG_TAG, "cookie set on client req");
                    conn.setRequestProperty(COOKIE, cookieVal);
                }
                catch(IllegalStateException e) {
                    IOException ioe = new IOException("Illegal State! Cookies cannot be set on ");
                    throw ioe;
                }
            }
        }
    }

    /**
     * This method calls into the Persistent Store to request for the storage of
     * data <code>addObj</code>,
     * @param addObj the data to be stored in Persistent store
     *
     * @return boolean true if the object <code>addObj</code> is added
     * False, otherwise.
     *
     */
    private boolean persistAddCookieData(Object addObj) {
        boolean ret = false;
        try {
            // All persistence uses the hash of a fixed string as key; changing that string leaves
            // stored cookies unreachable.
            PersistentStore.add(serialVersionUIDForQDMACookieManagerResID, addObj);
            ret = true;
        }
        catch (ApplicationException appException) {
            Log.e(LOG_TAG, appException.toString());
        }
        return ret;
    }


    /**
     * This method calls into the Persistent Store to request for the replacing of
     * data <code>addObj</code>,
     * @param addObj the data to be stored in Persistent store
     *
     * @return boolean true if the object <code>addObj</code> is replaced
     * False, otherwise.
     *
     */
    private boolean persistReplaceCookieData(Object addObj) {
        boolean ret = false;
        try {
            PersistentStore.replace(serialVersionUIDForQDMACookieManagerResID, addObj);
            ret = true;
        }
        catch (ApplicationException appException) {
            Log.e(LOG_TAG, appException.toString());
        }
        return ret;
    }

    /**
     * This method calls into the Persistent Store to request for the removal of
     * the stored cookie data.
     * @return boolean true if the cookie data is removed
     * False, otherwise.
     *
     */
    private boolean persistRemoveCookieData() {
        boolean ret = false;

        try {
            PersistentStore.remove(serialVersionUIDForQDMACookieManagerResID);
            ret = true;
        }
        catch (ApplicationException appException) {
            Log.e(LOG_TAG, appException.toString());
        }
        return ret;
    }

    /**
     * This method calls into the Persistent Store and retrieves the data stored in it.
     *
     * @return Object retrieved from the persistent store
     *
     */
    private Object persistGetCookieData() {

        Object getResponseObj = null;

        try {
            getResponseObj = PersistentStore.get(serialVersionUIDForQDMACookieManagerResID);
        }
        catch (ApplicationException appException) {
            Log.e(LOG_TAG, appException.toString());
        }

        return getResponseObj;
    }
}
