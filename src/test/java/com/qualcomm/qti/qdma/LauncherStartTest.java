/*
 * Launches the app on its own host, without AppTestBase, and waits for MainScreen. It checks that
 * the screen's layout is inflated, that the configured working directory is "dme", and that the
 * tree asset was copied into that private directory.
 */
package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherOpensMainScreenOnceTheAppIsInitialised() {
        AppHost host = new AppHost();
        host.launch();

        // The launcher may pass through other activities first, so the test waits up to 5 s rather
        // than checking once.
        assertTrue(host.runUntil(() -> host.topActivity() instanceof MainScreen, 5000));
        ViewGroup content = host.topActivity().findViewById(android.R.id.content);
        assertTrue("MainScreen shows its layout", content.getChildCount() > 0);
        assertEquals("dme", Config.getInstance().get("WorkingDirectory"));
        // getDir resolves the configured name, and a copied dme_main.tre with any content makes
        // the length positive.
        File workingDir = ApplicationManager.getContext().getDir("dme", Context.MODE_PRIVATE);
        assertTrue("the tree asset is copied", new File(workingDir, "dme_main.tre").length() > 0);
    }
}
