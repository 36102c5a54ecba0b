/*
 * Checks two of the app's stores, each against a fresh store in its own test. The first test
 * stores download timestamps for two client ids in QDMAFileElementsStore. It then checks that each
 * id keeps its own latest value, that the upload type is separate, and that
 * PersistentStore.removeDataBase wipes them. The second test writes qdma.conf step by step and
 * reads OperationMode after each write.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The app's stores on top of PersistentStore, and settings files read with CommonFileOp. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void transferTimestampsAreKeptPerClientAndWipedWithTheDataBase() throws Exception {
        QDMAFileElementsStore store = QDMAFileElementsStore.getmInstance();
        // Nothing is stored yet, so the lookup gives null rather than an empty value.
        assertNull(store.getTSData("200", QDMAFileElementsStore.downloadType));

        store.storeTSData("200", "1000", QDMAFileElementsStore.downloadType);
        // A second client adds to the stored map: the store's add overwrites the existing record.
        store.storeTSData("101", "2000", QDMAFileElementsStore.downloadType);
        // Client 200 is stored a second time, so 3000 replaces 1000 while 101 keeps 2000.
        store.storeTSData("200", "3000", QDMAFileElementsStore.downloadType);

        assertEquals("3000", store.getTSData("200", QDMAFileElementsStore.downloadType));
        assertEquals("2000", store.getTSData("101", QDMAFileElementsStore.downloadType));
        // Timestamps are kept per transfer type, so the download value for 200 doesn't answer an
        // upload lookup.
        assertNull(store.getTSData("200", QDMAFileElementsStore.uploadType));

        PersistentStore.removeDataBase();
        assertNull(store.getTSData("101", QDMAFileElementsStore.downloadType));
    }

    @Test
    public void operationModeComesFromItsExactKeyInQdmaConf() throws IOException {
        File conf = new File(Dropbox.getInstance().getConfDirectory(), "qdma.conf");
        conf.getParentFile().mkdirs();
        OperationMode mode = OperationMode.getInstance();
        // With no qdma.conf at all, readOpMode falls back to 1.
        assertEquals("no file: opt-in", 1, mode.readOpMode());

        // The longer key comes first, and the wanted key has a space after its colon, so the
        // reader must match the whole key name and tolerate that space.
        write(conf, "OperationModeOverride:3\nOperationMode: 2\n");
        assertEquals(2, mode.readOpMode());

        write(conf, "OperationModeOverride:3\n");
        // Only OperationModeOverride is left, which must not count as OperationMode, so the result
        // drops back to 1.
        assertEquals("only a longer key: opt-in", 1, mode.readOpMode());
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
