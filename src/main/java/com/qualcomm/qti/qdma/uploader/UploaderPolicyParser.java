/*
 * Reads a JSON uploader policy file and turns it into UploaderPolicyParserData entries, client id
 * lists or single string settings; the file's root object holds a "policy" array of per-client
 * objects. parse walks that array through parseReadMainObject, which calls parseReadArray only for
 * an object whose clientId equals the caller's id, and parseReadArray builds one entry per
 * dataType element. parseIds and parseGetValue walk the same layout on their own, parseGetValue
 * through getValueFromObject, while getDefaultPolicies builds entries in code without reading a
 * file. parse and getDefaultPolicies both append to the instance list transPolicies, and nothing
 * clears it, so results build up when one instance is reused. Most structural mismatches are
 * logged and end in a null result.
 */
package com.qualcomm.qti.qdma.uploader;

import android.util.JsonReader;
import android.util.JsonToken;

import com.qualcomm.qti.innodme.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UploaderPolicyParser {

    private final static String LOG_TAG = "UploaderPolicyParser";

    /**
     * Result list returned by parse, getTransPolicies and getDefaultPolicies; it is the same list
     * object each time, so entries from earlier calls on this instance remain and later calls add
     * to them.
     */
    private List<UploaderPolicyParserData> transPolicies = new ArrayList<>();
    /**
     * Entry under construction; parseReadArray and getDefaultPolicies replace it with a new object
     * before filling it, and each finished one is added to transPolicies.
     */
    private UploaderPolicyParserData transPolicy;
    private String contentStr = null;

    /**
     * Keys from name through connTimer, plus collectorId, are read inside each dataType element,
     * while policy, clientId, quotaSize, fileDeliveryType and dataType belong to the outer layers;
     * the policyItem keys are skipped everywhere.
     */
    public static final String TAG_NAME = "name";
    public static final String TAG_PRIVACY_GRANT = "privacyGrant";
    public static final String TAG_QUOTA_SIZE = "quotaSize";
    public static final String TAG_RATE_LIMIT = "rateLimit";
    public static final String TAG_EXPRIATION = "expiration";
    public static final String TAG_COLLECTOR_ID = "collectorId";
    public static final String TAG_MIN_CONNGRANT = "minConnGrant";
    public static final String TAG_CONNECTION_TIME = "connTimer";
    public static final String TAG_FILE_DELIVERY_TYPE = "fileDeliveryType";
    public static final String TAG_NAME_POLICY = "policy";
    public static final String TAG_CLIENTID = "clientId";
    public static final String TAG_DATA_TYPE = "dataType";
    public static final String TAG_RESERVE_ITEM_1 = "policyItem1";
    public static final String TAG_RESERVE_ITEM_2 = "policyItem2";
    public static final String TAG_RESERVE_ITEM_3 = "policyItem3";
    public static final String TAG_RESERVE_ITEM_4 = "policyItem4";
    public static final String TAG_RESERVE_ITEM_5 = "policyItem5";

    /**
     * Returns the live list, not a copy, so a caller that modifies it changes what later calls
     * return.
     */
    public List<UploaderPolicyParserData> getTransPolicies() {
        return transPolicies;
    }

    /**
     * Number of built-in entries for client id "300"; the loop in getDefaultPolicies has one
     * branch for each value from 1 to this count.
     */
    private static final int numDataTypes = 10;

    /**
     * Consumes one dataType array and builds an entry for each element object; keys may come in
     * any order, and each recognized value is checked before its setter runs, so a missing or
     * rejected key leaves that field at whatever UploaderPolicyParserData starts with. Exceptions
     * from the reader or from number parsing propagate up to parse.
     */
    private void parseReadArray(JsonReader reader) throws IOException, IllegalStateException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            transPolicy = new UploaderPolicyParserData();

            while (reader.hasNext()) {
                String name = reader.nextName();
                String contentStr;
                switch (name) {
                    case TAG_NAME:
                        // nextString also returns the text of a bare JSON number, but it throws
                        // IllegalStateException on a null, object or array value, which parse
                        // turns into a null result.
                        contentStr = reader.nextString();
                        if (contentStr != null && !contentStr.isEmpty()) {
                            transPolicy.setDataTypeName(contentStr);
                        }
                        break;
                    case TAG_PRIVACY_GRANT:
                        contentStr = reader.nextString();
                        // The digits-only check rejects signs, decimals and blanks, so "-1" and
                        // "1.5" are ignored; a digit string too long for an int still makes
                        // parseInt throw NumberFormatException, which aborts the whole parse.
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            transPolicy.setPrivacyGrant(Integer.parseInt(contentStr));
                        }
                        break;
                    case TAG_RATE_LIMIT:
                        contentStr = reader.nextString();
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            // Only the exact text "0" is replaced with 14, so a plain zero never
                            // reaches setRateLimit; "00" is not equal to "0" and stores 0.
                            if (!contentStr.equals("0"))
                                transPolicy.setRateLimit(Integer.parseInt(contentStr));
                            else
                                transPolicy.setRateLimit(14);
                        }
                        break;
                    case TAG_EXPRIATION:
                        contentStr = reader.nextString();
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            // As with the rate limit, only the exact text "0" gets the default;
                            // "3600" stores 3600, and "000" stores 0.
                            if (!contentStr.equals("0"))
                                transPolicy.setExpiration(Long.parseLong(contentStr));
                            else
                                transPolicy.setExpiration(604800L);  //7Day for 0
                        }
                        break;
                    case TAG_MIN_CONNGRANT:
                        contentStr = reader.nextString();
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            int minConn = Integer.parseInt(contentStr);
                            // Values above 1 become 0, not 1, so the stored grant is always 0 or
                            // 1: "1" stores 1, "0" stores 0, "5" stores 0.
                            if (minConn <= 1) {
                                transPolicy.setMinConnetionGrant(Integer.parseInt(contentStr));
                            } else {
                                transPolicy.setMinConnetionGrant(0);
                            }
                        }
                        break;
                    case TAG_CONNECTION_TIME:
                        contentStr = reader.nextString();
                        // No zero substitution here, so "0" stores 0, unlike the rate limit and
                        // expiration.
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            transPolicy.setConnectionTimer(Integer.parseInt(contentStr));
                        }
                        break;
                    case TAG_COLLECTOR_ID:
                        contentStr = reader.nextString();
                        if (contentStr != null && !contentStr.isEmpty() && contentStr.matches("\\d+")) {
                            transPolicy.setCollectorIdId(Integer.parseInt(contentStr));
                        }
                        break;
                    case TAG_RESERVE_ITEM_1:
                    case TAG_RESERVE_ITEM_2:
                    case TAG_RESERVE_ITEM_3:
                    case TAG_RESERVE_ITEM_4:
                    case TAG_RESERVE_ITEM_5:
                    // The policyItem keys share the default branch and are logged as unknown too;
                    // skipValue discards the whole value, nested arrays or objects included, so
                    // the reader stays aligned on the next key.
                    default:
                        Log.w(LOG_TAG, "Unknown name in JSON: " + name);
                        reader.skipValue();
                }

            }
            // An entry is added even when none of its keys were recognized, so an empty element {}
            // still yields one entry.
            reader.endObject();
            transPolicies.add(transPolicy);
        }
        reader.endArray();
    }

    /**
     * Handles one element of the policy array and appends its dataType entries when the clientId
     * matches. Several objects with the same clientId each append their own entries. It returns
     * false on structural errors, and parse then returns null.
     */
    private boolean parseReadMainObject(JsonReader reader, String clientID) throws IOException, IllegalStateException{
       // match follows the most recent clientId key in this object, so clientId must come before
       // dataType; if dataType comes first, its array is skipped even when a later clientId
       // matches.
       boolean match = false;
       if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String matchId;
                String name = reader.nextName();

                switch (name) {
                    case TAG_CLIENTID:
                        matchId = reader.nextString();
                        // clientID is dereferenced here, so a null id throws NullPointerException
                        // whenever the object has a clientId key, and parse turns that into null.
                        if (clientID.equals(matchId)) {
                            match = true;
                        } else {
                            match = false;
                        }
                        break;
                    case TAG_QUOTA_SIZE:
                    case TAG_FILE_DELIVERY_TYPE:
                    case TAG_RESERVE_ITEM_1:
                    case TAG_RESERVE_ITEM_2:
                    case TAG_RESERVE_ITEM_3:
                    case TAG_RESERVE_ITEM_4:
                    case TAG_RESERVE_ITEM_5:
                        // These values are read only by parseGetValue, so parse discards them.
                        reader.skipValue();   /* skip now */
                        break;
                    case TAG_DATA_TYPE:
                        // Non-matching arrays are skipped whole, so entries are built only for the
                        // matching client.
                        if (match)
                            parseReadArray(reader);  //policy array
                        else
                            reader.skipValue();
                        break;
                    default:
                        Log.w(LOG_TAG, "Unknown tag: " + name);
                        reader.skipValue();
               }
            }
            // get END_OBJECT
            if(reader.peek() == JsonToken.END_OBJECT) {
                // endObject returns the reader to the array level, so the caller's hasNext sees
                // either the next client object or the end of the array.
                reader.endObject();
            } else {
                Log.e(LOG_TAG, "parseReadMainObject - need to get END_OBJECT,  invalid file");
                return false;
           }
        } else {
            Log.e(LOG_TAG, "parseReadMainObject - begin with array,  invalid file");
            return false;
        }
       return true;
    }

    /**
     * Reads one client object and returns the string value of key element when the object's
     * clientId matches clientID. Only quotaSize and fileDeliveryType can be returned, so any other
     * element gives null. Null also comes back on structural errors, and parseGetValue cannot tell
     * the two cases apart.
     */
    private String getValueFromObject(JsonReader reader, String clientID, String element) throws IOException, IllegalStateException{
        boolean match = false;
        String ret = null;
        Log.d(LOG_TAG, "getValueFromObject clientID : " + clientID + " / element : " + element);
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String matchId;
                String name = reader.nextName();
                switch ( name) {
                    case TAG_CLIENTID:
                        matchId = reader.nextString();
                        Log.d(LOG_TAG, "clientId : " + matchId);
                        if (clientID.equals(matchId)) {
                            match = true;
                        } else {
                            match = false;
                        }
                        break;
                    case TAG_QUOTA_SIZE:
                        matchId = reader.nextString();
                        // A match needs clientId earlier in the same object, and if the key
                        // repeats the last value wins; nextString runs even without a match so
                        // that the value is consumed.
                        if (match && element.equals(name))
                            ret = matchId;
                        break;
                    case TAG_FILE_DELIVERY_TYPE:
                        matchId = reader.nextString();
                        if (match && element.equals(name))
                            ret = matchId;
                        break;
                    case TAG_DATA_TYPE:
                    case TAG_RESERVE_ITEM_1:
                    case TAG_RESERVE_ITEM_2:
                    case TAG_RESERVE_ITEM_3:
                    case TAG_RESERVE_ITEM_4:
                    case TAG_RESERVE_ITEM_5:
                        reader.skipValue();
                        break;
                    default:
                        Log.w(LOG_TAG, "Unknown tag: " + name);
                        reader.skipValue();
                }
            }
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject();
            } else {
                Log.e(LOG_TAG, "getValueFromObject - need to get END_OBJECT,  invalid file");
                return null;
            }
        } else {
            Log.e(LOG_TAG, "getValueFromObject - begin with object,  invalid file");
            return null;
        }
        return ret;
    }

    /**
     * Returns transPolicies filled with the dataType entries of every object whose clientId equals
     * clientID, or null on a structure error, an exception or a close failure. When no object
     * matches, the list comes back unchanged, which is empty on a new instance.
     */
    public List<UploaderPolicyParserData> parse(FileInputStream fis, String clientID) {
        Log.d(LOG_TAG, "parse clientID : " + clientID);

        JsonReader reader = null;
        // This uses the platform default charset, UTF-8 on Android; closing the JsonReader later
        // also closes this reader and through it fis, so the stream cannot be reused afterwards.
        InputStreamReader isr = new InputStreamReader(fis);
        try {
            reader = new JsonReader(isr);
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();

                // Only the first key of the root object is examined; if it is not "policy", its
                // value is left unread, the END_OBJECT check below sees that value instead, and
                // null is returned. A root with more keys after the array fails the same way.
                String name = reader.nextName();
                if (name != null && name.equals(TAG_NAME_POLICY)) {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        // A false result from parseReadMainObject aborts with null, but entries
                        // that earlier matching objects already appended stay in transPolicies.
                        while (reader.hasNext()) {
                            // read each object to find clientId for match
                            if (!parseReadMainObject(reader, clientID))
                                return null;
                        }
                    } else {
                        Log.e(LOG_TAG, "parse - begin with array,  invalid file");
                        return null;
                    }
                    // get END_ARRAY
                    if(reader.peek() == JsonToken.END_ARRAY) {
                        reader.endArray();
                    } else {
                        Log.e(LOG_TAG, "parse - need to getEND_ARRAY,  invalid file");
                        return null;
                    }
                }
                // get END_OBJECT
                if(reader.peek() == JsonToken.END_OBJECT){
                    reader.endObject();
                } else {
                    Log.e(LOG_TAG, "parse - need to get END_OBJECT,  invalid file");
                    return null;
                }
            } else {
                Log.e(LOG_TAG, "parse - need to begin with object,  invalid file");
                return null;
            }
        } catch (Exception e) {
            // Any exception, including IllegalStateException and NumberFormatException from the
            // helpers, gives null; entries added before the failure remain in the list.
            Log.e(LOG_TAG, "Exception to parse : " + e.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e){
                    Log.e(LOG_TAG, "Exception to reader.close : " + e.toString());
                    // A return inside finally replaces the normal return, so a close failure
                    // yields null even after a successful parse.
                    return null;
                }
            }
        }
        return transPolicies;
    }


    /**
     * Collects every clientId in the policy array that is all digits and not exactly "0", in array
     * order with duplicates kept: "abc" and "0" are dropped, while "007" is kept. Unlike the other
     * entry points, an exception returns the ids gathered so far instead of null, while structural
     * mismatches still return null.
     */
    public List<String> parseIds(FileInputStream fis) {
        Log.d(LOG_TAG, "parseIds");

        JsonReader reader = null;
        InputStreamReader isr = new InputStreamReader(fis);
        String matchId;
        List<String> matchIds = new ArrayList<String>();

        try {
            reader = new JsonReader(isr);
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                String name = reader.nextName();

                if (name != null && name.equals(TAG_NAME_POLICY)) {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if(reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()){
                                    name = reader.nextName();
                                    // Every clientId key in an object is taken, so an object with
                                    // two such keys contributes two ids; all other keys, dataType
                                    // arrays included, are skipped whole.
                                    if (name != null && TAG_CLIENTID.equals(name)) {    // get the clientId
                                        matchId = reader.nextString();
                                        if (matchId.matches("\\d+")) {
                                            Log.d(LOG_TAG, "Client id : " + matchId);
                                            if(!matchId.equals("0")) {
                                                matchIds.add(matchId);
                                            }
                                        }
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                if(reader.peek() == JsonToken.END_OBJECT)
                                    reader.endObject();
                                else {
                                    Log.e(LOG_TAG, "parseIds - need to get sub END_OBJECT,  invalid file");
                                    return null;
                                }
                            } else {
                                Log.e(LOG_TAG, "parseIds - begin with sub obejct,  invalid file");
                                return null;
                            }
                        }
                        if(reader.peek() == JsonToken.END_ARRAY)
                            reader.endArray();
                        else {
                            Log.e(LOG_TAG, "parse - need to getEND_ARRAY,  invalid file");
                            return null;
                        }
                    } else {
                        Log.e(LOG_TAG, "parse - begin with array,  invalid file");
                        return null;
                    }
                }
                if(reader.peek() == JsonToken.END_OBJECT)
                    reader.endObject();
                else {
                    Log.e(LOG_TAG, "parseIds - need to get END_OBJECT,  invalid file");
                    return null;
                }
            } else {
                Log.e(LOG_TAG, "parseIds - need to begin with object,  invalid file");
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception to parseIds : " + e.toString());
            // The partial list is returned; the finally block still closes the reader first and
            // has no return of its own, so this result stands.
            return matchIds;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e){
                Log.e(LOG_TAG, "IOException to reader.close : " + e.toString());
            }
        }
        return matchIds;
    }

    /**
     * Returns the value of element from the objects whose clientId matches, scanning the whole
     * array, and a later matching object with a non-empty value replaces an earlier one: two
     * matching objects giving "1024" then "2048" yield "2048". Null means the value was not found,
     * the layout was malformed, an exception occurred, or closing failed.
     */
    public String  parseGetValue(FileInputStream fis, String ClientID, String element) {
        Log.d(LOG_TAG, "parseGetValue ClientID : " + ClientID + " element : " + element);

        JsonReader reader = null;
        InputStreamReader isr = new InputStreamReader(fis);
        String  tmpValue;
        String ret = null;
        try {
            reader = new JsonReader(isr);
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                String name = reader.nextName();

                if (name != null && name.equals(TAG_NAME_POLICY)) {
                    {  //policy object
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {   //policy array
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // A non-object array element ends the search with null, even when
                                // a value was already found.
                                if (reader.peek() != JsonToken.BEGIN_OBJECT)
                                    return null;
                                tmpValue = getValueFromObject(reader, ClientID, element);
                                // Empty strings count as absent, so they never overwrite an
                                // earlier value.
                                if (tmpValue != null && !tmpValue.isEmpty())
                                    ret = tmpValue;
                            }
                            if(reader.peek() == JsonToken.END_ARRAY) {
                                reader.endArray();
                            } else {
                                Log.e(LOG_TAG, "parseGetValue - need to getEND_ARRAY,  invalid file");
                                return null;
                            }
                        } else {
                            Log.e(LOG_TAG, "parseGetValue - begin with array,  invalid file");
                            return null;
                        }
                    }
                }
                if(reader.peek() == JsonToken.END_OBJECT) {
                    reader.endObject();
                } else {
                    Log.e(LOG_TAG, "parseGetValue - need to get END_OBJECT,  invalid file");
                    return null;
                }
            } else {
                Log.e(LOG_TAG, "parseGetValue - need to begin with object,  invalid file");
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception to parseGetValue : " + e.toString());
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e){
                Log.e(LOG_TAG, "Exception to reader.close : " + e.toString());
                // As in parse, this return overrides ret when closing fails.
                return null;
            }
        }
        return ret;
    }

    /**
     * Builds fallback policies in code and appends them to transPolicies: ten named entries with
     * collector ids 1 to 10 for clientID "300", and one "Global" entry for any other id. clientID
     * must not be null, since equals is called on it directly. Calling this after parse on the
     * same instance mixes both sets in one list.
     */
    public List<UploaderPolicyParserData> getDefaultPolicies(String clientID)
    {
        Log.i(LOG_TAG, "getDefaultPolicies clientID : " + clientID);
        if(clientID.equals("300")) {
            for (int i = 1; i <= numDataTypes; i++) {
                transPolicy = new UploaderPolicyParserData();
                // The branches differ only in name, privacy grant, rate limit and minimum
                // connection grant; the collector id always equals i, the expiration is the same
                // in all ten, and no branch sets the connection timer.
                if (i == 1) {
                    transPolicy.setDataTypeName("HSP1_APP_BEHAVIOR_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(2);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 2) {
                    transPolicy.setDataTypeName("HSP1_APP_AUDIT_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 3) {
                    transPolicy.setDataTypeName("HSP2_ROOTING_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(1);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(0);

                } else if (i == 4) {
                    transPolicy.setDataTypeName("HSP2_ACC_WIFI_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);


                } else if (i == 5) {
                    transPolicy.setDataTypeName("HSP2_ACC_WIFI_2");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(1);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);


                } else if (i == 6) {
                    transPolicy.setDataTypeName("HSP2_ACC_DNS_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 7) {
                    transPolicy.setDataTypeName("HSP2_ACC_CERT_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 8) {
                    transPolicy.setDataTypeName("HSP3_UNINSTALL_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 9) {
                    transPolicy.setDataTypeName("HSP3_REVOKE_PERMISSION_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                } else if (i == 10) {
                    transPolicy.setDataTypeName("HSP3_TEL_HEARTBEAT_1");
                    transPolicy.setCollectorIdId(i);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(604800L);
                    transPolicy.setMinConnetionGrant(1);

                }
                transPolicies.add(transPolicy);
            }
        } else {
            // Fields not set here keep the starting values of UploaderPolicyParserData, so this
            // method gives the entry no collector id, privacy grant or rate limit.
            transPolicy = new UploaderPolicyParserData();
            transPolicy.setDataTypeName("Global");
            transPolicy.setExpiration(2592000L);             //30Day
            transPolicy.setMinConnetionGrant(1);             //Grant
            transPolicy.setConnectionTimer(360);
            transPolicies.add(transPolicy);
        }

        // The list returned is the shared list itself, the same object that getTransPolicies
        // returns.
        return transPolicies;
    }

}
