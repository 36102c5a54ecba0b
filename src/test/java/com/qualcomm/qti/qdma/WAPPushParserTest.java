/*
 * Builds WSP push headers byte by byte and hands them, with a fixed body, to WAPPushParser under a
 * GSM phone with a known IMSI. The parser's content type, bootstrap and notification flags, and
 * MAC check are then asserted. mac computes HMAC-SHA1 over a body, keyed with NETWPIN, and
 * networkPinHeader wraps that MAC in a general-form content-type header. WapPushTest reuses IMSI,
 * BODY, mac and networkPinHeader to push the same bootstrap through the whole app.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.util.WAPPushParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** WSP headers of bootstrap pushes, built here as a network sends them, and their MAC check. */
@RunWith(RobolectricTestRunner.class)
public class WAPPushParserTest {
    static final String IMSI = "001010123456789";
    /** NETWPIN for that IMSI: its digits in semi-octets, led by the odd-parity nibble 9. */
    static final byte[] NETWPIN = {0x09, 0x10, 0x10, 0x10, 0x32, 0x54, 0x76, (byte) 0x98};
    static final byte[] BODY = {0x03, 0x0B, 0x6A, 0x00, 0x45, (byte) 0xC6, 0x56, 0x01, 0x01, 0x01};
    private static final String CONNECTIVITY = "application/vnd.wap.connectivity-wbxml";

    private Context ctx;

    /**
     * Each test needs the GSM phone type and the subscriber id, because the parser takes the
     * NETWPIN key from the IMSI.
     */
    @Before
    public void device() {
        ctx = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSubscriberId(IMSI);
    }

    /**
     * The result is the 20-byte HMAC-SHA1 as 40 upper-case hex characters, the form the header
     * carries.
     */
    static String mac(byte[] body) throws Exception {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(NETWPIN, "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : m.doFinal(body)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Content-type in general form with a quoted length: the type as text, SEC=NETWPIN, MAC=hex. */
    static byte[] networkPinHeader(String mac) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        v.writeBytes((CONNECTIVITY + "\0").getBytes(StandardCharsets.US_ASCII));
        // 0x91 0x80 is SEC=NETWPIN and 0x92 starts the MAC parameter, whose value follows as a
        // NUL-ended string.
        v.writeBytes(new byte[] {(byte) 0x91, (byte) 0x80, (byte) 0x92});
        v.writeBytes((mac + "\0").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        // 31 is the length quote, and the value length follows it. For a real MAC that length is
        // 39 + 3 + 41 = 83, which fits the single byte written here only while it stays under 128.
        h.write(31);
        h.write(v.size());
        h.writeBytes(v.toByteArray());
        return h.toByteArray();
    }

    @Test
    public void networkPinBootstrapPassesOnlyWithTheMacOfItsBody() throws Exception {
        WAPPushParser good = new WAPPushParser(ctx, networkPinHeader(mac(BODY)), BODY);
        assertTrue(good.isBootstrap());
        assertEquals(CONNECTIVITY, good.getContentType());
        assertTrue(good.isIntegrity());

        byte[] other = BODY.clone();
        // Changing one body byte is enough to make the body differ from the one the MAC was
        // computed on.
        other[4] = 0x46;
        // The header carries the MAC of the original body but the body is altered, so the check
        // fails.
        assertFalse(new WAPPushParser(ctx, networkPinHeader(mac(BODY)), other).isIntegrity());
        // The reverse case also fails: the header carries the altered body's MAC while the body is
        // the original.
        assertFalse(new WAPPushParser(ctx, networkPinHeader(mac(other)), BODY).isIntegrity());
    }

    @Test
    public void shortValueLengthHeaderHasItsParametersRead() {
        // Short length 3, well-known type 0x36 (connectivity-wbxml), SEC = USERPINMAC, which
        // the app accepts without a check of its own.
        WAPPushParser p = new WAPPushParser(ctx, new byte[] {3, (byte) 0xB6, (byte) 0x91, (byte) 0x83}, BODY);
        assertTrue(p.isBootstrap());
        assertEquals(CONNECTIVITY, p.getContentType());
        assertTrue(p.isIntegrity());
    }

    @Test
    public void notificationTypesAreRecognisedAsTextAndAsWellKnownValue() {
        WAPPushParser text = new WAPPushParser(ctx, "application/vnd.syncml.notification\0".getBytes(StandardCharsets.US_ASCII), BODY);
        // The same type is sent as text, NUL-ended, and as the single well-known byte 0xC4. The
        // parser maps the byte back to the full type name.
        WAPPushParser code = new WAPPushParser(ctx, new byte[] {(byte) 0xC4}, BODY);
        assertTrue(text.isNotification() && code.isNotification());
        assertFalse(text.isBootstrap() || code.isBootstrap());
        assertEquals("application/vnd.syncml.notification", code.getContentType());
    }
}
