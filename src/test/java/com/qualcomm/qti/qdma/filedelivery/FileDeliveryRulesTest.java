/*
 * Calls the file delivery rules directly, with no bound client and no session. It covers the
 * static upload and download entry points, which check a request before writing its meta file, and
 * the packing of a transfer status code from its parts. It also covers the expiry check and the
 * cleanup, which depend on a meta's createTime and requestTimer. All four tests share the class's
 * dropbox, so each keeps to its own client ids (11 and 12, 13, 14) and filters by them.
 */
package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;
import com.qualcomm.qti.qdma.transfer.QDMATransferStatusCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the transfers rest on: request checks, meta files, status codes and expiry. */
@RunWith(RobolectricTestRunner.class)
public class FileDeliveryRulesTest {
    private final Context ctx = ApplicationManager.getContext();

    @Test
    public void uploadKeepsOnlyFilesWhoseHeaderMatchesTheirClient() throws Exception {
        File good = FileDeliveryTestBase.collectorFile(11, "good.1", "payload".getBytes());
        File tooShort = FileDeliveryTestBase.collectorFile(11, "short.1", new byte[0]);
        // Only 48 bytes remain, one short of the 49-byte header.
        Files.write(tooShort.toPath(), new byte[48]);
        File otherClient = FileDeliveryTestBase.collectorFile(12, "other.1", "x".getBytes());
        File moved = Dropbox.getInstance().getClientUploadFile("11", "other.1");
        // Its header names client 12, but after the move it sits in client 11's folder.
        Files.move(otherClient.toPath(), moved.toPath());
        File badSize = FileDeliveryTestBase.collectorFile(11, "size.1", "abc".getBytes());
        // The header declares a 3-byte payload, but appending one byte makes it 4.
        Files.write(badSize.toPath(), "d".getBytes(), java.nio.file.StandardOpenOption.APPEND);

        assertTrue(FileDeliveryService.upload(ctx, 11, 2, 3600, 360));

        // The three rejected files are deleted from the folder, not just skipped.
        assertEquals(Arrays.asList("good.1"), Arrays.asList(good.getParentFile().list()));
        List<File> metas = new ArrayList<>();
        for (File meta : Dropbox.getInstance().getUploadMetaDirectory().listFiles()) {
            // Other tests of this class leave their clients' metas in the class's dropbox.
            if (Files.readAllLines(meta.toPath()).get(0).equals("clientID=11")) {
                metas.add(meta);
            }
        }
        assertEquals(1, metas.size());
        List<String> lines = Files.readAllLines(metas.get(0).toPath());
        assertEquals("clientID=11", lines.get(0));
        byte[] header = Base64.decode(lines.get(1).substring("meta=".length()), Base64.NO_WRAP);
        assertEquals(49, header.length);
        // Only the first 12 bytes are compared: the three leading ints 1, 49 and the client id 11.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(good.toPath()), 12), Arrays.copyOf(header, 12));
        // The entry at index 6 is skipped; it holds the createTime, which varies from run to run,
        // in the order uploadMeta also writes.
        assertEquals(Arrays.asList("name=good.1", "timestamp=0", "requestType=1", "requestTimer=3600"),
                lines.subList(2, 6));
        assertEquals(Arrays.asList("connType=2", "connTimer=360", "@"), lines.subList(7, 10));
    }

    @Test
    public void downloadRequestsAreCheckedBeforeTheirMetaIsWritten() throws Exception {
        // Refused because the key holds a newline, and each meta field takes one line.
        assertFalse(FileDeliveryService.download(ctx, 13, "1.0", "k\nx", 1, 0, 2, 3600, 360));
        assertFalse(FileDeliveryService.download(ctx, 13, "1.0", "k", 1, 0, 3, 3600, 360));
        assertFalse(FileDeliveryService.download(ctx, 13, "1.0", "k", 1, 0, 2, 300, 360));
        File metaDir = Dropbox.getInstance().getDownloadMetaDirectory();
        // None of the refused calls left a meta, whether or not the directory exists.
        assertFalse(metaDir.exists() && metaDir.list().length > 0);

        // Argument order: client 13, version, key, requestSender 1, requestType 0, connection type
        // 2, request timer 3600, connection timer 360.
        assertTrue(FileDeliveryService.download(ctx, 13, "1.0", "k", 1, 0, 2, 3600, 360));

        List<String> lines = Files.readAllLines(new File(metaDir, "1").toPath());
        assertEquals(Arrays.asList("clientID=13", "version=1.0", "key=k", "timestamp=0", "requestSender=1",
                "requestType=0", "requestTimer=3600"), lines.subList(0, 7));
        // The createTime differs per run, so only its form is checked.
        assertTrue(lines.get(7).matches("createTime=\\d+"));
        assertEquals(Arrays.asList("connType=2", "connTimer=360", "context=null", "@"), lines.subList(8, 12));
    }

    @Test
    public void statusCodesPackCodeOriginTypeSessionAndNetwork() {
        // Each expected value packs result code × 10000, then one digit each for origin, transfer
        // type, last session type and the network argument.
        QDMATransferStatusCode codes = QDMATransferStatusCode.getmInstance();
        ApplicationManager.getInstance().setLastSessionType(11);
        // Worked through: 404 × 10000 = 4040000, server origin adds 2000, the download type 200,
        // session type 11 gives 20 and network 1 adds 1, making 4042221.
        assertEquals(4042221, codes.generatedStatus(QDMATransferStatusCode.ServerOriginated, QDMATransferStatusCode.DL_TYPE, 1, 404));
        ApplicationManager.getInstance().setLastSessionType(10);
        assertEquals(4511230, codes.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, 0, 451));
        ApplicationManager.getInstance().setLastSessionType(9);
        assertEquals(4071211, codes.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, 1, 407));
    }

    @Test
    public void requestsExpireAfterTheirTimerAndCleanupRemovesTheMetaAndTheFile() throws Exception {
        File expiredFile = FileDeliveryTestBase.collectorFile(14, "old.1", "old".getBytes());
        File freshFile = FileDeliveryTestBase.collectorFile(14, "new.1", "new".getBytes());
        // Created 3601 s ago with a 3600 s timer, so it is one second past expiry; the fresh one
        // below has one second left.
        File expired = uploadMeta("1", "old.1", System.currentTimeMillis() - 3601 * 1000L);
        File fresh = uploadMeta("2", "new.1", System.currentTimeMillis() - 3599 * 1000L);
        assertTrue(QDMATransferMetaHandler.bExpiredRequestTimer(expired.getPath()));
        assertFalse(QDMATransferMetaHandler.bExpiredRequestTimer(fresh.getPath()));

        // Cleanup removes the expired meta together with the upload file it names in client 14's
        // folder.
        QDMATransferCleanUp.cleanExpiredMeta(ctx);

        assertFalse(expired.exists());
        assertFalse(expiredFile.exists());
        assertTrue(fresh.exists());
        assertTrue(freshFile.exists());
    }

    private static File uploadMeta(String idx, String name, long createTime) throws IOException {
        File meta = Dropbox.getInstance().getClientUploadMetaFile(idx);
        meta.getParentFile().mkdirs();
        Files.write(meta.toPath(), ("clientID=14\nmeta=AA==\nname=" + name + "\ntimestamp=0\nrequestType=1\n"
                + "requestTimer=3600\ncreateTime=" + createTime + "\nconnType=2\nconnTimer=360\n@\n").getBytes());
        return meta;
    }
}
