package com.qualcomm.qti.qdma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import stubs.engine.DmeEngine;
import stubs.server.DmServer;

/**
 * The start command (see README): starts the server stand-in on the data folder given as
 * -Dserver.dir, starts the app from its launcher icon under Robolectric, runs it until the
 * screen stays the same for a few seconds, then prints what the screen shows. -Dclick=A,B taps
 * the views showing the texts A, then B, as the user would, printing the screen after each.
 * At the end it saves the screen as target/screen.png. Surefire runs it only when asked for with
 * -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long QUIET_MS = 3000;
    private static final long TIMEOUT_MS = 60000;

    @Test
    public void start() throws Exception {
        File dataDir = new File(System.getProperty("server.dir", "target/server-data"));
        dataDir.mkdirs();
        DmServer server = DmServer.start(dataDir, Integer.getInteger("server.port", 0));
        try {
            DmeEngine.setServerUrl(server.getUrl());
            System.out.println("Server stand-in at " + server.getUrl() + " on " + dataDir.getAbsolutePath());
            AppHost host = new AppHost();
            host.launch();
            settle(host);
            String clicks = System.getProperty("click", "");
            for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
                if (!host.click(text.trim())) {
                    System.out.println("Nothing to click named \"" + text.trim() + "\"");
                    break;
                }
                System.out.println("Clicked \"" + text.trim() + "\"");
                settle(host);
            }
            File png = new File("target/screen.png");
            host.saveScreen(png);
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Runs the device until the screen stays the same for a few seconds, then prints it. */
    private static void settle(AppHost host) {
        String[] last = { "" };
        long[] since = { System.currentTimeMillis() };
        host.runUntil(() -> {
            String now = describe(host);
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > QUIET_MS;
        }, TIMEOUT_MS);
        System.out.println("=== Screen ===");
        System.out.println(describe(host));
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
        return sb.toString();
    }
}
