/*
 * Checks the uploader's rules piece by piece, without a session. It covers the three policy JSON
 * readers on malformed and out-of-order input, the choice of due files and their timers from a
 * policy stored where the check-in leaves it, and where the uploader service places its alarm when
 * started again. Parses that might never end run on a thread of their own with a 5 s limit.
 */
package com.qualcomm.qti.qdma.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class UploaderRulesTest extends AppTestBase {

    private File policy(String json) throws IOException {
        File f = folder.newFile();
        Files.write(f.toPath(), json.getBytes());
        return f;
    }

    @Test
    public void policyWithANonObjectElementIsRejectedNotLoopedOn() throws Exception {
        // The policy array starts with a string, not an object; each of the three readers must
        // return null within 5 s rather than loop.
        File bad = policy("{\"policy\":[\"300\",{\"clientId\":\"300\",\"quotaSize\":\"9\"}]}");
        assertNull(within5s(() -> new UploaderPolicyParser().parse(new FileInputStream(bad), "300")));
        assertNull(within5s(() -> new UploaderPolicyParser().parseGetValue(new FileInputStream(bad), "300", "quotaSize")));
        assertNull(within5s(() -> new UploaderPolicyParser().parseIds(new FileInputStream(bad))));
    }

    /** The result of a parse run on a thread of its own, so that a parse that never ends fails the test. */
    private static Object within5s(Callable<Object> parse) throws Exception {
        FutureTask<Object> task = new FutureTask<>(parse);
        Thread thread = new Thread(task);
        // A daemon thread, so a parse that never ends does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void policyFieldsAreReadInOrderWithTheirFallbacks() throws Exception {
        // Client 300's entry has one dataType list before its clientId and another after it;
        // entries for clients 0 and 12 follow.
        File f = policy("{\"policy\":[{\"dataType\":[{\"name\":\"early\"}],\"clientId\":\"300\",\"quotaSize\":\"77\","
                + "\"dataType\":[{\"name\":\"A\",\"rateLimit\":\"0\",\"expiration\":\"0\",\"minConnGrant\":\"2\","
                + "\"privacyGrant\":\"x\",\"connTimer\":60}]},{\"clientId\":\"0\"},{\"clientId\":\"12\",\"quotaSize\":\"5\"}]}");
        List<UploaderPolicyParserData> types = new UploaderPolicyParser().parse(new FileInputStream(f), "300");
        // Only type A counts; the list placed before clientId is not taken.
        assertEquals(1, types.size());
        UploaderPolicyParserData a = types.get(0);
        assertEquals("A", a.getDataTypeName());
        // A rateLimit of 0 reads as 14, and an expiration of 0 as 604800 s, one week.
        assertEquals(14, a.getRateLimit());
        assertEquals(604800L, a.getExpiration());
        // A minConnGrant of 2 and a privacyGrant of "x" both read as 0, while the unquoted
        // connTimer 60 is taken as it stands.
        assertEquals(0, a.getMinConnetionGrant());
        assertEquals(0, a.getPrivacyGrant());
        assertEquals(60, a.getConntecionTimer());
        assertEquals("77", new UploaderPolicyParser().parseGetValue(new FileInputStream(f), "300", "quotaSize"));
        assertEquals(List.of("300", "12"), new UploaderPolicyParser().parseIds(new FileInputStream(f)));
        // A policy array with no entries gives null, not an empty list.
        assertNull(new UploaderPolicyParser().parse(new FileInputStream(policy("{\"other\":1,\"policy\":[]}")), "300"));
    }

    @Test
    public void filesAreDueByRateAndPrivacyAndTakeTheirTypesTimers() throws Exception {
        File dir = Dropbox.getInstance().getClientDownloadDirectory("102");
        dir.mkdirs();
        // Stored as client 102's UploadPolicy.key.0, where the check-in puts the fetched policy;
        // client 5 has fileDeliveryType 0, and client 300 has 1.
        Files.write(new File(dir, "UploadPolicy.key.0").toPath(), ("{\"policy\":[{\"clientId\":\"300\",\"fileDeliveryType\":\"1\","
                + "\"dataType\":[{\"name\":\"T\",\"rateLimit\":\"1\",\"minConnGrant\":\"1\",\"expiration\":\"3600\",\"connTimer\":\"7200\"},"
                + "{\"name\":\"D\",\"rateLimit\":\"2\",\"minConnGrant\":\"0\"},"
                + "{\"name\":\"P\",\"rateLimit\":\"1\",\"privacyGrant\":\"1\"}]},"
                + "{\"clientId\":\"5\",\"fileDeliveryType\":\"0\"}]}").getBytes());
        for (String name : new String[] { "T.1", "D.1", "P.1" }) {
            File up = Dropbox.getInstance().getClientUploadFile("300", name);
            up.getParentFile().mkdirs();
            Files.write(up.toPath(), new byte[60]);
        }
        UploaderPolicy policy = UploaderPolicy.getmInstance();
        Context ctx = ApplicationManager.getContext();
        assertEquals(List.of("300"), policy.activeClientIDs());

        // Rate 1 with the second flag false returns only T: T has rateLimit 1, D with rateLimit 2
        // is not due, and P with privacyGrant 1 is left out.
        List<String> twiceDaily = names(policy.getUploadFileList(ctx, 1, true, false, List.of("300")));
        assertEquals(List.of("T.1"), twiceDaily);
        // Rate 2 with the second flag true takes all three, P included.
        assertEquals(List.of("D.1", "P.1", "T.1"), names(policy.getUploadFileList(ctx, 2, true, true, List.of("300"))));
        assertEquals(List.of("P.1"), names(policy.getUploadFileList(ctx, 14, false, true, List.of("300"))));

        UploaderFile t = policy.getUploadFileList(ctx, 1, true, false, List.of("300")).get(0);
        // T's connection type equals its minConnGrant of 1, and its request timer equals its
        // expiration of 3600.
        assertEquals(1, t.getConnType());
        assertEquals(3600L, t.getRequestTimer());
        // T's connTimer of 7200 comes back as 3600, the same as its request timer.
        assertEquals(3600L, t.getConnTimer());
    }

    @Test
    public void restartingTheUploaderKeepsItsAlarmOnTheLastRunsPhase() {
        Context ctx = ApplicationManager.getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The last run started an hour ago.
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE)
                .edit().putLong(UploaderService.PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME,
                        System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR).commit();
        Intent start = new Intent(ctx, UploaderService.class);
        for (int restart = 0; restart < 2; restart++) {
            Robolectric.buildService(UploaderService.class, start).create().startCommand(0, 1);
            long due = Shadows.shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs();
            // With the last run 1 h ago and a 12 h period, 11 h remain until the next run; up to
            // 60 s of drift is allowed, and both starts must give the same time.
            assertEquals(SystemClock.elapsedRealtime() + 11 * AlarmManager.INTERVAL_HOUR, due, 60000);
        }
    }

    private static List<String> names(List<UploaderFile> files) {
        List<String> names = new ArrayList<>();
        for (UploaderFile f : files) {
            names.add(f.getFileName());
        }
        Collections.sort(names);
        return names;
    }
}
