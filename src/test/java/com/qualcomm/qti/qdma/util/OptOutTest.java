/*
 * Writes the opt-in preference through the app's content provider and checks the results after
 * each host step. Opting in must create client 1's download folder, and opting out must delete it
 * along with a pending upload meta.
 */
package com.qualcomm.qti.qdma.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;

import java.io.File;

/** The user opts in, then out, in the companion app: the app's observer turns the stats collection on and off. */
public class OptOutTest extends AppTestBase {

    @Test
    public void optInTurnsStatsOnAndOptOutTurnsThemOffWithPendingMetas() throws Exception {
        host.step();
        ContentResolver resolver = ApplicationManager.getContext().getContentResolver();
        ContentValues optIn = new ContentValues();
        optIn.put("key", "data_preference");
        optIn.put("value", 1);
        // A row with key data_preference and value 1 is the opt-in.
        resolver.insert(OptInOutProductConstants.CONTENT_URI, optIn);
        host.step();
        File gpu = Dropbox.getInstance().getClientDownloadDirectory("1");
        assertTrue(gpu.isDirectory());
        // A meta file named 1 in the upload meta folder stands for a pending upload, which opting
        // out has to remove.
        File meta = new File(Dropbox.getInstance().getUploadMetaDirectory(), "1");
        meta.getParentFile().mkdirs();
        assertTrue(meta.createNewFile());

        ContentValues optOut = new ContentValues();
        optOut.put("value", 0);
        // The opt-out updates the existing row through the key=? selection rather than inserting a
        // second row.
        resolver.update(OptInOutProductConstants.CONTENT_URI, optOut, "key=?", new String[] { "data_preference" });
        host.step();

        assertFalse(gpu.exists());
        assertFalse(meta.exists());
    }
}
