package com.qualcomm.qti.qdma;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;
import com.qualcomm.qti.qdma.ui.UpdateScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.engine.DmeEngine;
import stubs.server.DmServer;

/**
 * Runs each test on a device (AppHost) whose engine talks to a server stand-in on a folder of its
 * own. Afterwards the user backs out of every screen, so that no session stays blocked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File serverDir;
    protected DmServer server;
    protected AppHost host;

    @Before
    public void startDevice() throws IOException {
        serverDir = folder.newFolder("server");
        server = DmServer.start(serverDir, 0);
        DmeEngine.setServerUrl(server.getUrl());
        host = new AppHost();
        host.trustUpdateCertificates(new File(serverDir, "otacerts.zip"));
    }

    @After
    public void backOut() {
        for (int i = 0; i < 10 && (host.topActivity() != null || host.topDialog() != null); i++) {
            if (host.topDialog() != null) {
                host.topDialog().dismiss();
            } else {
                Activity top = host.topActivity();
                top.onBackPressed();
                top.finish();
            }
            host.step();
        }
        host.runUntil(() -> DMEFacade.numberOfSessionsNative() == 0, 10000);
        // As the app does when its process ends (ActiveCareService's clean-up).
        DMEFacade.exitEngineNative();
        server.stop();
    }

    /**
     * Puts an update package of that version (a zip of 300 KB once the server has signed it), with its
     * properties (and any "key=value" extras, see DmServer), in the server's folder.
     */
    protected void offerUpdate(String version, String description, String... extras) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(serverDir, "update.zip")))) {
            byte[] payload = new byte[299 * 1024];
            new Random(1).nextBytes(payload);
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(payload);
        }
        Properties props = new Properties();
        props.setProperty("name", "Build " + version);
        props.setProperty("version", version);
        props.setProperty("vendor", "Example Devices");
        props.setProperty("description", description);
        for (String extra : extras) {
            props.setProperty(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        try (FileOutputStream out = new FileOutputStream(new File(serverDir, "update.properties"))) {
            props.store(out, null);
        }
    }

    /** Opens the app from the launcher and waits for the offer of the server's package. */
    protected ConfirmDownloadScreen openConfirmScreen() {
        host.launch();
        assertTrue(host.runUntil(() -> host.topActivity() instanceof ConfirmDownloadScreen, 15000));
        return (ConfirmDownloadScreen) host.topActivity();
    }

    /**
     * Offers a package, accepts the download and waits for the update screen (final approval),
     * with no download or verify progress left in the status bar. The package is served at 100 KB a
     * second, so that, as with a real package, the download outlasts the confirm screen's 2-second
     * "download in progress" splash (STR_SPLASH_SCREEN_DURATION) instead of ending while it closes.
     */
    protected UpdateScreen openUpdateScreen() throws IOException {
        offerUpdate("2.0", "Fixes", "rate=100000");
        openConfirmScreen().findViewById(R.id.BTN_DOWNLOAD_AND_INSTALL).performClick();
        assertTrue(host.runUntil(() -> host.topActivity() instanceof UpdateScreen && host.progressNotification() == null, 20000));
        return (UpdateScreen) host.topActivity();
    }

    /** True when the active session is in that action and state (ActiveSessionInfo). */
    protected static boolean session(int action, int state) {
        ActiveSessionInfo s = ApplicationManager.getActiveSession();
        return s != null && s.getAction() == action && s.getState() == state;
    }

    /** What the engine reported back to the server (results.log), empty when nothing yet. */
    protected String serverResults() throws IOException {
        File log = new File(serverDir, "results.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits until the engine has reported that line part to the server. */
    protected boolean engineReported(String text) {
        return host.runUntil(() -> {
            try {
                return serverResults().contains(text);
            } catch (IOException e) {
                return false;
            }
        }, 15000);
    }
}
