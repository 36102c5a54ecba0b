/*
 * Parses a WAP Push PDU, given either as one byte array or as separate header and body arrays, to
 * classify it as a notification or a bootstrap message and to extract the bootstrap security type
 * and hex MAC carried in its content-type parameters. Both constructors run processHeaders, which
 * fills the instance fields that the getters read, and getHeader and getBody lazily slice rawMsg
 * using the offsets it recorded. isIntegrity then derives a key from the network secret, the user
 * PIN held in the DM tree, or both, computes HMAC-SHA1 over the body through calcMAC, and compares
 * it with the parsed MAC.
 */
package com.qualcomm.qti.innodme.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.DMEFacade;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class WAPPushParser {
	
	private static final String LOG_TAG = "WAPPushParser";
	
    /**
     * PDU type octets searched for in processHeaders; PDU_TYPE_PUSH also serves there as the count
     * at which the search for a PDU type gives up.
     */
    private static final int PDU_TYPE_PUSH = 0x06;
    private static final int  PDU_TYPE_CONFIRMED_PUSH = 0x07;
    /**
     * DM tree path that getUserPIN reads to obtain the user PIN.
     */
    private static final String USER_PIN_URI = "./InnoPath/Custom/Configuration/PostLoad/UserPin";
    
    /* length of an HMAC-SHA1 digest */
    private static final int SHA1_DIGEST_LEN = 20; 
    
    
    /* bootstrap security types */
    private static final int SECURITY_TYPE_NETWORK = 0x00;
    private static final int SECURITY_TYPE_USER = 0x01;
    private static final int SECURITY_TYPE_USERNET = 0x02;
    /**
     * Security type values are the low four bits stored by getSecurityType; calcMAC builds a key
     * for the first three, and isIntegrity returns true for USERMAC without computing a MAC.
     */
    private static final int SECURITY_TYPE_USERMAC = 0x03;
    
    /**
     * Set only by the single-array constructor; in that mode headerOffset/headerLength and
     * msgOffset/msgLength locate the header and body inside it.
     */
    private byte[] rawMsg = null;
    private int headerOffset = 0;
    private int headerLength = 0;
    private int msgOffset = 0;
    private int msgLength = 0;
    /**
     * Set by the two-array constructor, or filled lazily from rawMsg by getHeader and getBody.
     */
    private byte[] msgHeader = null;
    private byte[] msgBody = null;
    private String mimeType = null;
    private boolean isNotification = false;
    private boolean isBootstrap = false;
    /**
     * Stays -1 until a security parameter is parsed; getSecurityType also resets it to -1 when the
     * integer cannot be decoded.
     */
    private int bootstrapSecurityType = -1;
    /**
     * mac holds the bytes decoded from the message's hex MAC parameter and calc_mac the HMAC-SHA1
     * computed by calcMAC; isIntegrity compares the two.
     */
    private byte[] mac = null;
    private byte[] calc_mac = null;
    private Context ctx = null;
    
    /**
     * Content types recognised by processHeaders: the two notification strings set isNotification,
     * and the three bootstrap strings set isBootstrap.
     */
    public final static String IPTH_WAP_CONTENT_TYPE_NOTIFICATION = "x-application/vnd.innopath.notification";
    public final static String IPTH_STD_WAP_CONTENT_TYPE_NOTIFICATION = "application/vnd.syncml.notification";
    public final static String IPTH_WAP_CONTENT_TYPE_BOOTSTRAP = "x-application/vnd.innopath.dm+wbxml";
    public final static String IPTH_STD_WAP_CONTENT_TYPE_DM_BOOTSTRAP = "application/vnd.syncml.dm+wbxml";
    public final static String IPTH_STD_WAP_CONTENT_TYPE_BOOTSTRAP = "application/vnd.wap.connectivity-wbxml";
    private static final char[] HEX_TABLE =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Hex MAC string as read from the message, kept so it can be logged next to the computed MAC.
     */
    private String pkgMAC = null;
    /**
     * Parse a WAP Push HTTP message
     * @param rawMsg - raw HTTP message
     */
    
    public WAPPushParser(Context ctx,byte[] rawMsg) 
    {
    	// processHeaders runs right away, so every classification field is set by the time the
    	// constructor returns and no later call re-parses.
    	this.ctx = ctx;
        this.rawMsg = rawMsg;
        processHeaders();
    }
    
    /**
     * Parse a WAP PUSH HTTP message
     * @param msgHeader - the header section of HTTP message
     * @param msgBody   - the WBXML body
     */
    public WAPPushParser(Context ctx,byte[] msgHeader, byte[] msgBody) 
    {
    	// In this mode processHeaders reads only msgHeader; msgBody is used as given by calcMAC
    	// and getBody.
    	this.ctx = ctx;
        this.msgHeader = msgHeader;
        this.msgBody = msgBody;
        processHeaders();
    }

    /**
     * Retrieve a null-terminated string
     * @param packet - message raw data
     * @param offset - start offset
     * @return string if found, otherwise null
     */
    private String wapString(byte[] packet, int offset)
    {
        // The first octet must lie in 32..127, which separates a text token from the binary
        // integer encodings that wspGetInteger handles.
        int cByte = packet[offset] & 0xFF;
        if (cByte < 32 || cByte > 127) {
            return null;
        }

        Log.v(LOG_TAG, "wapString at offset: " + offset);
        int l = 0;
        // Scans for the zero terminator, at most 128 bytes, without running past the array end;
        // e.g. "SEC\0" at offset 10 stops with l = 3.
        while (l < 128 && l + offset < packet.length && packet[l + offset] != 0)
            l++;
        
        /* If encountered 128 characters or end of data before null-terminator, than this is not a string */
        if (l == 128 || l + offset >= packet.length)
        	return null;
        
        // Copies only the bytes before the terminator, so callers advance by length() + 1 to skip
        // the string and its terminator.
        byte[] res = new byte[l];
        for (int i = 0; i < l; i++)
            res[i] = packet[i + offset];
        
        String ret = null;
        try {
			// If decoding throws, the stack trace is printed and null is returned.
			ret = new String(res, "UTF-8");
		} catch (Throwable t) {
			t.printStackTrace();
		}
        Log.v(LOG_TAG, "wapString returns: " + ret);
        return ret;
    }

    /**
     * Decodes a WSP uintvar: each octet adds its low 7 bits, most significant first, and a clear
     * high bit ends the value, with at most 5 octets read. E.g. 0x81 0x05 gives (1 << 7) + 5 = 133
     * with octetCount 2. It never returns null.
     */
    private WapIntResult wspGetUintVar(byte[] packet, int offset)
    {
        boolean cont = true;
        WapIntResult result = new WapIntResult();
        result.octetCount = 0;
        result.value = 0;

        Log.v(LOG_TAG, "wspGetUintVar at offset: " + offset);
        while (cont && result.octetCount < 5)
        {
            result.value <<= 7;
            // The byte is sign-extended, but only its low 7 bits are added and bit 7 is tested, so
            // the sign has no effect.
            long octet = (packet[result.octetCount + offset]);
            result.octetCount++;
            result.value += (octet & 0x7F);

            if ((octet & 0x80) == 0)
                cont = false;
        }
        
        Log.v(LOG_TAG, "wspGetUintVar returns: " + result);
        return result;
    }

    /**
     * Decodes a WSP integer by its first octet: 31 prefixes a uintvar, 128..255 is a short integer
     * in the low 7 bits, and 0..30 is a length followed by that many big-endian octets. Octets
     * 32..127 (text) give null.
     */
    private WapIntResult wspGetInteger(byte[] packet, int offset)
    {
        int val = packet[offset];
        if (val < 0) val += 256;
        
        if (val == 31) // 31
        {
            WapIntResult res = wspGetUintVar(packet, offset + 1);
            // Counts the 31 prefix octet on top of the uintvar octets.
            res.octetCount++;
            return res;
        }

        if (val >= 128 && val <= 255) // 128 - 255
        {
            WapIntResult res = new WapIntResult();
            res.octetCount = 1;
            // E.g. octet 0x91 yields value 0x11 in one octet.
            res.value = val & 0x7F;
            return res;
        }

        if (val >= 0 && val <= 30) // 0 - 30
        {
            WapIntResult res = new WapIntResult();
            // Length octet plus the data octets; e.g. 0x02 0x01 0x00 yields value 256 with
            // octetCount 3.
            res.octetCount = val + 1;
            res.value = 0;
            for (int i = 0; i < val; i++)
                res.value = (res.value << 8)
                        + ((int) packet[offset + 1 + i] & 0xFF);
            return res;
        }
        return null;
    }

    /**
     * Get security type
     * @param packet - message raw data
     * @param offset - the start offset of security type in message raw data
     * @return number of octets consumed, 0 on failure
     */
    private int getSecurityType(byte[] packet, int offset)
    {
        Log.v(LOG_TAG, "packet[" + offset + "]: " + packet[offset]);
        // Failure is reported as 0 octets consumed, which processHeaders treats as an invalid
        // bootstrap; any successful decode consumes at least one octet.
        WapIntResult result = wspGetInteger(packet, offset);
        if(null == result)
        {
            bootstrapSecurityType = -1;
            return 0;
        }
        // Keeps only the low nibble; e.g. octet 0x81 is short integer 1, giving
        // SECURITY_TYPE_USER.
        bootstrapSecurityType = (int)(result.value & 0x0F);
        Log.v(LOG_TAG, "bootstrapSecurityType(0: netPIN; 1: userPIN; 2: netPIN_userPIN): " + bootstrapSecurityType);
        return result.octetCount;
    }
    
    /**
     * Formats bytes as upper-case hex, two characters per byte with the high nibble first, and is
     * used only to log the computed MAC; e.g. {0x1F} gives "1F".
     */
    private static String encodeHex(byte[] data) {

        //compute length
        char[] out = new char[data.length*2];

        //compute byte by byte
        int j=0;
        for (int i=0;i < data.length; i++) {

            //compute low nibble
            byte b = (byte)(data[i] & 0x0F);

            //compute high nibble
            byte b2 = (byte)((data[i] & 0xF0) >> 4);

            //append high nibble
            out[j++] = HEX_TABLE[b2];

            //append low nibble
            out[j++] = HEX_TABLE[b];
        }
        return new String(out);
    }
    
    /**
     * Get User Pin by reference ./InnoPath/Custom/Configuration/PostLoad/UserPin
     * @return userPin
     */
    private byte[] getUserPIN()
    {
        // The engine is started before the DM tree is read; the PIN string is turned into bytes
        // with the platform default charset.
        DMEFacade.startEngineNative();
        String s = DMEFacade.mtreeGetNative(USER_PIN_URI);
        Log.v(LOG_TAG, "Read user PIN from DM tree: " + (null != s ? "<present>" : "null"));
        if(null == s)
            return null;
        return s.getBytes();
    }
    
    
    /**
     * Packs the IMSI digits as semi-octets, each pair with the earlier digit in the low nibble,
     * preceded by a nibble of 9 for odd length or 1 for even length, with a filler of 15 added for
     * even length. E.g. "12345" gives digits 9,1,2,3,4,5 and bytes 0x19, 0x32, 0x54; "1234" gives
     * 1,1,2,3,4,15 and bytes 0x11, 0x32, 0xF4.
     */
    private static byte[] getGSMNetworkSecret(String imsi)
    {
    	boolean is_imsi_length_even = (0 == imsi.length()%2 ? true : false);
    	int [] digit_tmp = new int[(is_imsi_length_even ? (imsi.length() + 2) : (imsi.length() + 1))];
    	digit_tmp[0] = (is_imsi_length_even ? 1 : 9);
    	for(int i=0; i<imsi.length(); i++)
    	{
    		digit_tmp[i+1] = imsi.charAt(i) - '0';
    	}
    	if(is_imsi_length_even)
    	{
    		digit_tmp[imsi.length() + 1] = 15;
    	}
    	
    	// n digits plus the leading nibble and any filler always make an even nibble count of n +
    	// 2 or n + 1, i.e. n/2 + 1 bytes.
    	byte[] nid_tmp = new byte[imsi.length()/2 + 1];
    	for(int i=0; i<digit_tmp.length; i+=2)
    	{
    		// Despite their names, msb carries the earlier digit in the low nibble and lsb the
    		// later digit in the high nibble.
    		byte msb = (byte) ( (digit_tmp[i] & 0x0F) );
    		byte lsb = (byte) ( (digit_tmp[i+1] << 4) & 0xF0 );
    		nid_tmp[i/2] = (byte) ( msb | lsb );
    	}
    	
    	return nid_tmp;
    }
    
    /**
     * Get Network Pin according to telephonyManager.getPhoneType()
     * @return networkPin
     */
    private byte[] getNetPIN()
    {
    	String s = null;
    	byte[] network_pin = null;
    	TelephonyManager tm =
			  (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	int phoneType = tm.getPhoneType();
    	// Only GSM phones yield a secret, built from the IMSI; for CDMA the IMEI is read and
    	// logged but network_pin stays null, as it does for any other phone type.
    	switch(phoneType)
    	{
    		case TelephonyManager.PHONE_TYPE_CDMA:
    			 s = tm.getImei();
    			 Log.v(LOG_TAG, "CDMA IMEI = " + s);
    			 Log.w(LOG_TAG, "..........TODO: support of Network key for CDMA device is not available in current InnoPath Client");
    			 break;
    		case TelephonyManager.PHONE_TYPE_GSM:
    			 s = tm.getSubscriberId();
    			 Log.v(LOG_TAG, "GSM network IMSI read");
    			 network_pin = getGSMNetworkSecret(s);
    			 Log.v(LOG_TAG, "Network ID: " + (null != network_pin ? ("<" + network_pin.length + " bytes>") : "null"));
    			 break;
    		default:
    			 Log.w(LOG_TAG, "Network type is unknown");
    			 break;	 
    	}
    	return network_pin;
    }
    
    /**
     * Get both Network Pin and userPin and combine them together
     * @return network_pin + userPin
     */
    private byte[] getNetPIN_UserPIN()
    {
    	// The key is the network secret followed by the user PIN bytes; if either is missing or
    	// empty, the result is null.
    	byte[] network_pin = getNetPIN();
    	if(null == network_pin || 0 == network_pin.length)
    	{
    		Log.e(LOG_TAG, "network PIN is null pointer -> cannot use it to sanity check the WAP PUSH message");
    		return null;
    	}
    	
    	byte[] user_pin = getUserPIN();
    	if(null == user_pin || 0 == user_pin.length)
    	{
    		Log.e(LOG_TAG, "user PIN is null pointer -> cannot use it to sanity check the WAP PUSH message");
    		return null;
    	}
    	
    	// E.g. a 3-byte network secret and PIN "1234" give a 7-byte key, with the secret bytes
    	// first.
    	byte[] com_pin = new byte[network_pin.length + user_pin.length];
    	System.arraycopy(network_pin, 0, com_pin, 0, network_pin.length);
    	System.arraycopy(user_pin, 0, com_pin, network_pin.length, user_pin.length);
    	Log.v(LOG_TAG, "UserPIN_Network ID: <" + com_pin.length + " bytes>");
    	return com_pin;
    }

    
    /**
     * Calculate the HMAC-SHA1 value(20 bytes long) of the body of the received message
     * @return true if the MAC was calculated, otherwise false
     */
    private boolean calcMAC()
    {
        byte[] pin = null;
        try
        {
        	// Picks the key source from the security type that processHeaders parsed; USERMAC and
        	// the initial -1 fall to the default and return false.
        	switch(bootstrapSecurityType)
        	{
        		 case SECURITY_TYPE_NETWORK:
        		  pin = getNetPIN();
        		  break;
        		 case SECURITY_TYPE_USER:
        		  pin = getUserPIN();
        		  break;
        		 case SECURITY_TYPE_USERNET:
        		  pin = getNetPIN_UserPIN();
        		  break;
        		 default:
        		  Log.e(LOG_TAG, "bootstrapSecurityType=" + bootstrapSecurityType + "is not " + SECURITY_TYPE_NETWORK + " (netPIN) " + SECURITY_TYPE_USER + " (userPIN) " + SECURITY_TYPE_USERNET + " (netPIN_userPIN)");
        		  return false;
        	}
        	
        	if(null == pin || 0 == pin.length)
        	{
        		Log.e(LOG_TAG, "PIN is null pointer -> cannot use it to sanity check the WAP PUSH message");
        		return false;
        	}

            // The PIN bytes serve directly as the HMAC key.
            SecretKey key = new SecretKeySpec(pin, "HmacSHA1");
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(key);
            // Two-array mode hashes msgBody; single-array mode hashes the body range of rawMsg
            // that processHeaders located.
            if(null != msgBody)
            {
                m.update(msgBody);
            }
            else
            {
                m.update(rawMsg, msgOffset, msgLength);
            }
            calc_mac = m.doFinal();
            Log.v(LOG_TAG, "calc MAC in HEX: " + encodeHex(calc_mac));
            Log.v(LOG_TAG, "pckg MAC in HEX: " + pkgMAC);
            
            
            // isIntegrity compares calc_mac byte for byte with the parsed MAC, so anything other
            // than a 20-byte digest is reported as failure.
            if(SHA1_DIGEST_LEN != calc_mac.length)
        	{
        		Log.e(LOG_TAG, "calc_mac.length " + calc_mac.length + " != " + SHA1_DIGEST_LEN);
        		return false;
        	}
        	Log.i(LOG_TAG, "calc_mac.length " + calc_mac.length + " == " + SHA1_DIGEST_LEN);  	
        	return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "calcMAC() receives NoSuchAlgorithmException: " + e.toString());
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            Log.e(LOG_TAG, "calcMAC() receives IllegalArgumentException: " + e.toString());
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            Log.e(LOG_TAG, "calcMAC() receives NullPointerException: " + e.toString());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "calcMAC(): " + e.toString());
            e.printStackTrace();
        }
        // Each caught exception clears calc_mac, so a value from an earlier call is never
        // compared.
        calc_mac = null;
        return false;
    }

    /**
     * Get SHA1 hash from a hexadecimal representation
     * (retrieved from message)
     * @param packet
     * @param offset
     * @return length of the hexadecimal MAC string, 0 on failure
     */
    private int getMAC(byte[] packet, int offset)
    {
        // Reads the MAC parameter as a zero-terminated hex string and decodes each pair of hex
        // characters into a byte of mac. It returns the string length so the caller can skip the
        // string plus its terminator, or 0 when no string is found or a non-hex character appears;
        // e.g. "0A1F" gives mac {0x0A, 0x1F} and returns 4.
        int i = 0, j = 0, ch = 0, consume_bytes = 0;
        if(mac != null) mac = null;
        if(pkgMAC != null) pkgMAC = null;
        
        pkgMAC = wapString(packet, offset);
        if(pkgMAC == null) return 0;
        
        // The byte count is length/2, so an odd final character is not decoded.
        mac = new byte[pkgMAC.length()/2];
        for(i=0; i<mac.length; i++)
        {
            for(j=0; j<2; j++)
            {
                // The characters are read again from packet, starting at offset, rather than from
                // pkgMAC.
                ch = packet[offset+consume_bytes++];

                if (ch >= '0' && ch <= '9')
                    ch = ch - '0';
                else if (ch >= 'A' && ch <= 'F')
                    ch = ch - 'A' + 10;
                else if (ch >= 'a' && ch <= 'f')
                    ch = ch - 'a' + 10;
                else
                {
                    Log.v(LOG_TAG, "Error at getMAC(), j = " + j + " i = " + i);
                    return 0;
                }
                
                // The first character of a pair sets the high nibble and the second adds the low
                // nibble.
                if(0 == j)
                    mac[i] = (byte) ((ch << 4) & 0xf0);
                else
                    mac[i] += (byte) (ch & 0x0F);
            }
        }
        
        return pkgMAC.length();
    }

    /**
     * Process message headers
     */
    private void processHeaders() 
    {		

        byte[] msg = null;
        int offset = 0;
        long numDataOctets = 0;
        int remainingLength = 0;
        
        /* in case of entire WAP push message as one byte array */
        if(null != rawMsg)
        {
            remainingLength = rawMsg.length;
            
            // Slides offset until the octet after it is a Push or Confirmed Push PDU type,
            // decrementing remainingLength once per skipped octet, and gives up when that count
            // reaches PDU_TYPE_PUSH.
            for(remainingLength=rawMsg.length; remainingLength>PDU_TYPE_PUSH; remainingLength--)
            {
                if( rawMsg[offset + 1] == PDU_TYPE_PUSH
                 || rawMsg[offset + 1] == PDU_TYPE_CONFIRMED_PUSH)
                    break;
                offset++;
            }
            if(remainingLength <= PDU_TYPE_PUSH)
            {
                Log.v(LOG_TAG, "processHeaders(): remainingLength = " + remainingLength + " <= " + PDU_TYPE_PUSH + " for further parsing");
                return;
            }
            
            /* skip the PDU type */
            ++offset;
            
            // The pre-increment steps past the PDU type to the uintvar holding the headers length.
            WapIntResult res = wspGetUintVar(rawMsg, ++offset);
            if(res == null) 
            {
                Log.v(LOG_TAG, "processHeaders(): could not decode unsigned variable length integer");
                return;
            }
            offset += res.octetCount;
            // getHeader later copies this range out of rawMsg.
            headerOffset = offset;
            headerLength = (int) res.value;
            // A headers length that reaches beyond remainingLength ends parsing with every
            // classification field left at its default.
            if(headerLength + offset > remainingLength)
            {
                Log.v(LOG_TAG, "processHeaders(): error when headersLength + offset > remainingLength");
                return;
            }
            // The body is everything after the headers; e.g. 20 header octets starting at offset 4
            // give msgOffset 24 and msgLength rawMsg.length - 24.
            msgOffset = headerLength + offset;
            msgLength = rawMsg.length - msgOffset;
            msg = rawMsg;
            Log.v(LOG_TAG, "bootstrap message body length: " + msgLength + " ; with offset: " + msgOffset);
            
        }
        else if (msgHeader != null && msgBody != null) /* in case of separate header and body */
        {
            // offset stays 0 here, so the header array has to begin directly with the content-type
            // field.
            msg = msgHeader;
        }
        else   /* in case that there is no valid data can be parsed */
        {
            Log.v(LOG_TAG, "processHeaders(): No data to parse");
            return;
        }

        // The content-type field may start with a value length: 31 followed by a uintvar, or a
        // single octet below 31. numDataOctets then counts the content type plus the parameters
        // that the loop below walks; without a length it stays 0 and no parameters are read.
        if (31 == msg[offset])
        {
            WapIntResult res_data_octets = wspGetUintVar(msg, ++offset);
            if (res_data_octets == null)
            {
                Log.v(LOG_TAG, "processHeaders(): could not decode unsigned variable length integer");
                return;
            }
            offset += res_data_octets.octetCount;
            numDataOctets = res_data_octets.value;
            Log.v(LOG_TAG, "number of data octets: " + numDataOctets);
        }
        else if( (msg[offset] & 0xFF) < 31)
        {
            // E.g. octet 0x1A sets numDataOctets to 26.
            numDataOctets = msg[offset];
            ++offset;
            Log.v(LOG_TAG, "number of data octets: " + numDataOctets);
        }

        // A text content type is matched by name; otherwise the octet is decoded as a WSP integer
        // content-type code.
        mimeType = wapString(msg, offset);
        Log.v(LOG_TAG, "The content type: " + mimeType);
        if (mimeType != null)
        {
            if (mimeType.equals(IPTH_STD_WAP_CONTENT_TYPE_NOTIFICATION)
                    || mimeType.equals(IPTH_WAP_CONTENT_TYPE_NOTIFICATION))
            {
                Log.v(LOG_TAG, "isNotification = true");   
                isNotification = true;
                // Parsing stops for notifications, so their parameters are never read.
                return;
            }
            else if (mimeType.equals(IPTH_STD_WAP_CONTENT_TYPE_BOOTSTRAP) || mimeType.equals(IPTH_STD_WAP_CONTENT_TYPE_DM_BOOTSTRAP) || mimeType.equals(IPTH_WAP_CONTENT_TYPE_BOOTSTRAP))
            {
            	Log.v(LOG_TAG, "isBootstrap = true");
                isBootstrap = true;
                // Steps over the string and its terminator and deducts the same amount from the
                // value length, leaving only the parameter octets to count.
                offset += mimeType.length() + 1;
                if (numDataOctets > 0) {
                    numDataOctets -= mimeType.length() + 1;
                }
            }
            else
            {
                Log.v(LOG_TAG, "Not recognized as notification or bootstrap");
                return;
            }
        }
        else
        {
            WapIntResult res = wspGetInteger(msg, offset);
            // The code maps 0x36 and 0x42 to the two standard bootstrap types and 0x44 to the
            // standard notification type, storing the matching name in mimeType.
            if(res!=null && res.value == 0x36)
            {
                Log.v(LOG_TAG, "isBootstrap = true");   
                isBootstrap = true;
                mimeType = IPTH_STD_WAP_CONTENT_TYPE_BOOTSTRAP;
            }
            else if(res!=null && res.value == 0x42)
            {
                Log.v(LOG_TAG, "isBootstrap = true");   
                isBootstrap = true;
                mimeType = IPTH_STD_WAP_CONTENT_TYPE_DM_BOOTSTRAP;
            }
            else if (res!=null && res.value == 0x44)
            {
                Log.v(LOG_TAG, "isNotification = true");   
                isNotification = true;
                mimeType = IPTH_STD_WAP_CONTENT_TYPE_NOTIFICATION;
                return;
            }
            else
            {
                Log.v(LOG_TAG, "The WAP PUSH data is not recognized as notification or bootstrap");
                return;
            }
            // Only the bootstrap codes reach this point; the code octets are deducted just as the
            // text form is.
            offset += res.octetCount;
            if (numDataOctets > 0)
            {
                numDataOctets -= res.octetCount;
            }
        }

        String h;
        boolean macF = false, secF = false;
        // Walks the content-type parameters while value octets remain. Each one is a text name
        // (SEC/IPTH_SEC or MAC/IPTH_MAC) or an integer code (0x11 for the security type, 0x12 for
        // the MAC); a repeated parameter, a failed decode or any other name clears isBootstrap and
        // stops.
        while (numDataOctets > 0)
        {
            h = wapString(msg, offset);
            if (h != null)
            {
                // The name and its terminator are consumed before the value is parsed.
                offset += h.length() + 1;
                numDataOctets -= h.length() + 1;
                if (h.equalsIgnoreCase("SEC") || h.equals("IPTH_SEC"))
                {
                    if (secF)
                    {
                        isBootstrap = false;
                        Log.v(LOG_TAG, "isBootstrap = false @ secF");
                        return;
                    }
                    secF = true;
                    int bOffset = getSecurityType(msg, offset);
                    if(bOffset == 0)
                    {
                        isBootstrap = false;
                        Log.v(LOG_TAG, "isBootstrap = false @ secF, getSecurityType");
                        return;
                    }
                    // Only NETWORK, USER and USERNET continue; any other type stops here with
                    // isBootstrap still true, so a MAC that follows is not read.
                    if(bootstrapSecurityType==SECURITY_TYPE_NETWORK || bootstrapSecurityType==SECURITY_TYPE_USER || bootstrapSecurityType==SECURITY_TYPE_USERNET)
                    {
                        offset += bOffset;
                        numDataOctets -= bOffset;                    	
                    }
                    else
                    {
                    	Log.v(LOG_TAG, "....This client will skip parsing the header of bootstrap message of security type: " + bootstrapSecurityType);
                    	return;
                    }
                }
                else if (h.equalsIgnoreCase("MAC") || h.equals("IPTH_MAC"))
                {
                    if (macF)
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ macF");
                        isBootstrap = false;
                        return;
                    }
                    macF = true;
                    int bOffset = getMAC(msg, offset);
                    if(bOffset == 0)
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ macF, getMAC");
                        isBootstrap = false;
                        return;
                    }
                    Log.v(LOG_TAG, "getMAC() return bOffset = " + bOffset);
                    // The extra 1 skips the terminator of the hex string.
                    offset += bOffset + 1;
                    numDataOctets -= bOffset + 1;
                }
                else
                {
                    Log.v(LOG_TAG, "isBootstrap = false, unexpected parameter:" + h);
                    isBootstrap = false;
                    return;
                }
            }
            else
            {
                // Binary parameter: its code octets are consumed before its value is parsed.
                WapIntResult res = wspGetInteger(msg, offset);
                if (res == null) {
                    isBootstrap = false;
                    return;
                }
                offset += res.octetCount;
                numDataOctets -= res.octetCount;
                // Not all cases implemented
                switch ((int) res.value) {
                case 0x11:
                    if (secF) 
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ 0x11 secF");
                        isBootstrap = false;                        
                        return;
                    }
                    secF = true;
                    int bOffset = getSecurityType(msg, offset);
                    if(bOffset == 0)
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ 0x11 secF, getSecurityType");
                        isBootstrap = false;
                        return;
                    }
                    // Unlike the text form, the binary security parameter goes on parsing whatever
                    // type value was read.
                    offset += bOffset;
                    numDataOctets -= bOffset;
                    break;

                case 0x12:
                    if (macF) 
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ 0x12 macF");
                        isBootstrap = false;                        
                        return;
                    }
                    macF = true;
                    bOffset = getMAC(msg, offset);
                    if(bOffset == 0)
                    {
                        Log.v(LOG_TAG, "isBootstrap = false @ 0x12 macF, getMAC");
                        isBootstrap = false;
                        return;
                    }
                    offset += bOffset + 1;
                    numDataOctets -= bOffset + 1;                    
                    break;

                default: // Not supported headers - exit
                    Log.v(LOG_TAG, "isBootstrap = false, unexpected parameter:" + res.value);
                    isBootstrap = false;
                    return;
                }
            }
        }
    }

    /**
     * Writes the given bytes to the app-private file bootstrap_msg.bin, replacing its contents; IO
     * errors are logged and not rethrown.
     */
    private void saveWapPushMsgIntoFile(byte[] rawMsg)
    {
        try
        {
            FileOutputStream fos = ctx.openFileOutput(WAP_MSG_FILE, ctx.MODE_PRIVATE);
            fos.write(rawMsg);
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.v(LOG_TAG, "io exception = " + e.toString());
        }
    }

    private static final String WAP_MSG_FILE = "bootstrap_msg.bin";
    
    public boolean isBootstrap() {
    	return isBootstrap;
    }
    
    public boolean isNotification() {
    	return isNotification;
    }
    
    public Context getContext()
    {
        return ctx;
    }
    
    public String getContentType() {
    	return mimeType;
    }
    
    /**
     * In single-array mode the header range is copied out of rawMsg on the first call and cached;
     * in two-array mode the given header is returned.
     */
    public byte[] getHeader() {
    	if (msgHeader == null) {
    		msgHeader = new byte[headerLength];
    		System.arraycopy(rawMsg, headerOffset, msgHeader, 0, headerLength);
    	}
    	return msgHeader;
    }
    
    /**
     * Lazily copies the body range; once cached, calcMAC hashes msgBody rather than the rawMsg
     * range, which holds the same bytes.
     */
    public byte[] getBody() {
    	if (msgBody == null) {
    		msgBody = new byte[msgLength];
    		System.arraycopy(rawMsg, msgOffset, msgBody, 0, msgLength);
    	}
    	return msgBody;
    }
    
    /**
     * USERMAC messages pass without a MAC; any other message passes only if calcMAC succeeds and
     * the digest equals the MAC decoded from the headers, so one with no MAC parameter (mac null)
     * fails.
     */
    public boolean isIntegrity() {
    	/* user MAC based bootstrap messages are not checked by the client */
    	if(SECURITY_TYPE_USERMAC == bootstrapSecurityType)
    	{
    		Log.v(LOG_TAG, "....This client cannot do sanity check of bootstrap message of security type: " + bootstrapSecurityType);
    		return true;
    	}
    	else if(calcMAC() && Arrays.equals(mac, calc_mac))
    	{
    		Log.i(LOG_TAG, "Wap push message sanity check passed!!!");
    		return true;
    	}
    	else
    	{
    		Log.i(LOG_TAG, "Wap push message sanity check FAILED!!!");
    		return false;
    	}
    }
}
