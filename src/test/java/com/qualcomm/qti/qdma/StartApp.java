package com.qualcomm.qti.qdma;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import stubs.daemon.VendorDaemon;
import stubs.engine.DmeEngine;
import stubs.server.DmServer;

/**
 * The start command (see README): starts the server stand-in on the data folder given as
 * -Dserver.dir, starts the app from its launcher icon under Robolectric, runs it until the
 * screen stays the same for a few seconds, then prints what the screen shows and saves it as
 * target/screen.png. Each change of the screen (and of the download progress in the status bar)
 * is printed as it happens. -Dclick=A,B taps the view showing the text A once it appears, then
 * the one showing B, as the user would, e.g. -Dclick=Download to accept an offered update.
 * RecoverySystem.installPackage (the install of an agreed update) is printed as it happens; with
 * -Dreboot=true the device then reboots, as it would into recovery, and the run goes on.
 * -Dbattery=10 sets the battery level in percent (default 80, not charging).
 * The vendor daemon stand-in listens on its socket; each indication it gets is printed as it
 * comes. -Dsim=MCCMNC (e.g. 310260) makes a SIM with that MCC and MNC ready after the launch, and
 * -Droaming=true then puts the phone in roaming.
 * Surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowRecoverySystem.class)
public class StartApp {
    private static final long QUIET_MS = 3000;
    private static final long TIMEOUT_MS = 180000;

    @Test
    public void start() throws Exception {
        File dataDir = new File(System.getProperty("server.dir", "target/server-data"));
        dataDir.mkdirs();
        DmServer server = DmServer.start(dataDir, Integer.getInteger("server.port", 0));
        VendorDaemon daemon = null;
        try {
            DmeEngine.setServerUrl(server.getUrl());
            System.out.println("Server stand-in at " + server.getUrl() + " on " + dataDir.getAbsolutePath());
            AppHost host = new AppHost();
            host.setBattery(Integer.getInteger("battery", 80), false);
            daemon = VendorDaemon.start(host.socketFolder());
            System.out.println("Vendor daemon stand-in on " + daemon.socket());
            host.trustUpdateCertificates(new File(dataDir, "otacerts.zip"));
            host.launch();
            String sim = System.getProperty("sim", "");
            if (sim.length() > 3) {
                host.setSimReady(sim.substring(0, 3), sim.substring(3));
            }
            if (Boolean.getBoolean("roaming")) {
                host.setRoaming(true);
            }
            VendorDaemon vendor = daemon;
            int[] indications = { 0 };
            String[] last = { "" };
            long[] since = { System.currentTimeMillis() };
            String clicks = System.getProperty("click", "");
            String[] click = clicks.isEmpty() ? new String[0] : clicks.split(",");
            int[] next = { 0 };
            int[] installs = { 0 };
            host.runUntil(() -> {
                while (vendor.received().size() > indications[0]) {
                    System.out.println("=== Vendor daemon got: " + vendor.received().get(indications[0]++) + " ===");
                }
                if (ShadowRecoverySystem.INSTALLED.size() > installs[0]) {
                    System.out.println("=== RecoverySystem.installPackage(" + ShadowRecoverySystem.INSTALLED.get(installs[0]++) + ") ===");
                    if (Boolean.getBoolean("reboot")) {
                        System.out.println("=== Reboot ===");
                        host.reboot();
                    }
                }
                String now = describe(host);
                if (!now.equals(last[0])) {
                    last[0] = now;
                    since[0] = System.currentTimeMillis();
                    System.out.println("--- " + now);
                }
                if (next[0] < click.length && host.click(click[next[0]].trim())) {
                    System.out.println("=== Clicked \"" + click[next[0]].trim() + "\" ===");
                    next[0]++;
                }
                return System.currentTimeMillis() - since[0] > QUIET_MS;
            }, TIMEOUT_MS);
            for (int i = next[0]; i < click.length; i++) {
                System.out.println("=== Nothing showed \"" + click[i].trim() + "\" to click ===");
            }
            System.out.println("=== Screen ===");
            System.out.println(describe(host));
            File png = new File("target/screen.png");
            host.saveScreen(png);
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            if (daemon != null) {
                daemon.stop();
            }
            server.stop();
        }
    }

    private static String describe(AppHost host) {
        StringBuilder sb = new StringBuilder();
        sb.append(host.topActivity() == null ? "(home screen)" : host.topActivity().getClass().getSimpleName());
        if (host.topDialog() != null) {
            sb.append(" / ").append(host.topDialog().getClass().getSimpleName());
        }
        List<String> texts = host.screenTexts();
        for (String text : texts) {
            sb.append("\n  ").append(text);
        }
        Notification n = host.progressNotification();
        if (n != null) {
            sb.append("\n  [status bar] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(' ')
                    .append(n.extras.getInt(Notification.EXTRA_PROGRESS)).append('%');
        }
        return sb.toString();
    }
}
