/*
 * A plain holder for one uploader policy entry with seven values: collector id, data type name,
 * privacy grant, rate limit, expiration, minimum connection grant and connection timer. Each value
 * has a setter and a getter, and each starts at zero, or null for the name, until it is set.
 */
package com.qualcomm.qti.qdma.uploader;

/*
 * UploaderPolicyParserData List:
 *  - uploaderPolicy
 *     - uploaderPolicyEntry List
 *        - collectorId
 *        - datatypeName
 *        - privacygrant
 *        - ratelimit
 *        - expiration
 *        - minConnetionGrant
 *        - connectionTimer
 *
 */


public class UploaderPolicyParserData {

    private static final String LOG_TAG = "UploaderPolicyParserData";

    private int collectorId = 0;
    private String dataTypeName = null;
    private int privacyGrant = 0;
    private int rateLimit = 0;
    /**
     * Expiration is the only long field; the other numeric values are ints.
     */
    private long expiration = 0;
    private int minConnGrant = 0;
    private int connTimer = 0;

    public UploaderPolicyParserData() {
    }

    // set
    public void setCollectorIdId(int data) {
        // Fills collectorId, the same value getCollectorId returns.
        collectorId = data;
    }

    public void setDataTypeName(String data) {
        dataTypeName = data;
    }

    public void setPrivacyGrant(int data) {
        privacyGrant = data;
    }

    public void setRateLimit(int data) {
        rateLimit = data;
    }

    public void setExpiration(long data) {
        expiration = data;
    }

    public void setMinConnetionGrant(int data) {
        minConnGrant = data;
    }

    public void setConnectionTimer(int data) {
        connTimer = data;
    }

    // get
    public int getCollectorId() {
        return collectorId;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public int getPrivacyGrant() {
        return privacyGrant;
    }

    public int getRateLimit() {
        return rateLimit;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getMinConnetionGrant() {
        return minConnGrant;
    }

    /**
     * Returns the value stored by setConnectionTimer.
     */
    public int getConntecionTimer() {
        return connTimer;
    }
    @Override
    public String toString() {
        // Puts each value on its own line and ends with a blank line, e.g. "collectorId=3\n
        // dataTypeName=null\n ...\n connTimer=0\n\n".
        return "collectorId=" +collectorId + "\n dataTypeName=" +dataTypeName +
                "\n privacyGrant=" +privacyGrant +
                "\n rateLimit=" +rateLimit +
                "\n expiration=" +expiration +
                "\n minConnGrant=" +minConnGrant +
                "\n connTimer=" +connTimer +
                "\n\n";
    }

}
