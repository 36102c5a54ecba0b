package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.DMEFacade;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The network pushes a message for the app; the server's commands then run in a session of its type. */
public class WapPushTest extends AppTestBase {

    private static final String NODE = "./DevDetail/Ext/PushNote";

    /**
     * The mime type is set on the intent, and the raw WSP header and body ride as the header and
     * data extras.
     */
    private Intent push(String mimeType, byte[] header, byte[] body) {
        return new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType(mimeType)
                .putExtra("header", header).putExtra("data", body);
    }

    /**
     * A missing or unreadable log counts as not yet logged, so runUntil keeps polling instead of
     * failing at once.
     */
    private boolean serverLogged(String line) {
        try {
            File log = new File(serverDir, "results.log");
            return log.isFile() && Files.readAllLines(log.toPath()).contains(line);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void notificationPushRunsTheServersCommandsInSessionTwo() throws Exception {
        Files.write(new File(serverDir, "commands.txt").toPath(), ("REPLACE " + NODE + " from-push\n").getBytes());
        host.deliverBroadcast(push("application/vnd.syncml.notification", new byte[] {(byte) 0xC4},
                "pkg0-notification".getBytes(StandardCharsets.UTF_8)));

        assertTrue(host.runUntil(() -> serverLogged("2 " + NODE + " 200"), 20000));
        // Besides the server's success status, the value must have reached the app's own
        // management tree.
        assertTrue(host.runUntil(() -> "from-push".equals(DMEFacade.mtreeGetNative(NODE)), 5000));
    }

    @Test
    public void bootstrapPushRunsSessionThreeOnlyWhenItsMacMatches() throws Exception {
        // GSM with the shared IMSI makes the app derive the same NETWPIN that
        // WAPPushParserTest.mac used.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSubscriberId(WAPPushParserTest.IMSI);
        Files.write(new File(serverDir, "commands.txt").toPath(), ("REPLACE " + NODE + " bootstrapped\n").getBytes());
        byte[] body = WAPPushParserTest.BODY;

        host.deliverBroadcast(push("application/vnd.wap.connectivity-wbxml",
                WAPPushParserTest.networkPinHeader(WAPPushParserTest.mac(body)), "tampered".getBytes()));
        // Nothing is awaited here; the condition is always false, so the app simply runs for two
        // seconds.
        host.runUntil(() -> false, 2000);
        // The test reads a missing commands.txt.sent as proof that no session fetched the server's
        // commands.
        assertFalse("a bootstrap with a wrong MAC starts no session", new File(serverDir, "commands.txt.sent").exists());

        host.deliverBroadcast(push("application/vnd.wap.connectivity-wbxml",
                WAPPushParserTest.networkPinHeader(WAPPushParserTest.mac(body)), body));
        // The same header with the matching body must now run the commands in a type-3 session.
        assertTrue(host.runUntil(() -> serverLogged("3 " + NODE + " 200"), 20000));
    }
}
