/*
 * STAND-IN, not part of the app. This class stands in for the native device-management engine
 * (library "qdma"); it is used by the tests and the start command only. libqdma.so, built from
 * stubs/dme-engine/dme_engine.c, forwards each native method of DMEFacade to the static method of
 * the same name here. It keeps a flat management tree ("uri=value" lines in the tree file that the
 * config names, TreeStorageId = dme_main.tre, in the working directory), runs sessions on engine
 * threads obtained through DMEFacade.devCtl("THREAD", "create"), talks to the management-server
 * stand-in (stubs/dm-server) through the app's own HTTP layer (sessions and package downloads),
 * and calls the app back through DMEFacade as the app's code expects. It records an update in
 * progress in fumo.txt (a file the app keeps across upgrades); the first init after the app's
 * REBOOT request plays recovery: it removes the downloaded package and sets the firmware node to
 * the package's version. After that request the session waits for the engine's exit (the device
 * reboots) and reports nothing more; session 5 after the boot reports the result. It also does the
 * file service's part of the dropbox: when the status session (12) reports a request's result 200,
 * it removes that request's meta (down/meta/<n> or up/meta/<n>), for an upload also the file in
 * up/<client>/; a periodic download (requestType > 0) and client 200's requests (the app's job
 * scheduler keeps those) stay, and so does a request with any other result.
 */
package stubs.engine;

import android.content.Context;
import android.util.Log;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each session runs on its own engine thread and makes up to eight POST rounds to the server; each
 * round carries the results of the commands from the round before, and runs the reply's commands
 * in order until END. A session stops early on a transport error, on cancellation, on a round that
 * yields no results, or after a reboot request. It reports status 1 and 101 at its start, and 102
 * (the end code as two little-endian bytes) and 2 at its end, except after a reboot request. Tree
 * reads and writes lock on the tree map, and HTTP use locks on HTTP_LOCK, so session posts and
 * package downloads never interleave.
 */
public final class DmeEngine {
    private static final String TAG = "DmeEngine";
    /** Tree node holding the URL the engine posts to (written from setServerUrl on init). */
    public static final String NODE_SERVER = "./DMAcc/AppAddr/Server/Addr";
    /** Tree node holding the firmware version (doGetFwVNative; changed by the simulated recovery). */
    public static final String NODE_FWV = "./DevDetail/FwV";
    static final String NODE_DEVID = "./DevInfo/DevId";
    static final String NODE_LONG_DESC = "./ManagedObjects/FUMO/Ext/LongDescription";
    static final String NODE_CHECKIN = "./Qdma/Reg/Cfg/CheckInFreq";
    /** Preserved by the app across upgrades; here it records the update in progress. */
    static final String FUMO_FILE = "fumo.txt";

    private static volatile String serverUrl = System.getProperty("dme.stub.server.url");
    private static final Map<String, String> tree = new LinkedHashMap<>();
    private static File workDir;
    private static File treeFile;
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final Object HTTP_LOCK = new Object();
    private static volatile boolean dlPaused;
    private static volatile boolean dlCancelled;

    private DmeEngine() {
    }

    private static final class Session {
        final long id;
        final int type;
        final byte[] data;
        volatile boolean cancelled;
        /** Recovery was asked for: the device reboots and this session ends with the process. */
        volatile boolean rebooted;

        Session(long id, int type, byte[] data) {
            this.id = id;
            this.type = type;
            this.data = data;
        }
    }

    /** The host calls this before the app starts; init writes it into NODE_SERVER. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    // ---- natives of DMEFacade ----

    public static boolean doInitEngineNative(boolean coop, String dir, String treeId, String recId) {
        synchronized (tree) {
            workDir = new File(dir);
            // The tree file is the one the config names (TreeStorageId), else the first *.tre.
            File[] tre = workDir.listFiles((d, n) -> n.endsWith(".tre"));
            if (treeId != null && !treeId.isEmpty() && !treeId.contains("/")) {
                treeFile = new File(workDir, treeId);
            } else if (tre != null && tre.length > 0) {
                Arrays.sort(tre);
                treeFile = tre[0];
            } else {
                treeFile = new File(workDir, "dme_main.tre");
            }
            tree.clear();
            try {
                if (treeFile.exists()) {
                    for (String l : Files.readAllLines(treeFile.toPath(), StandardCharsets.UTF_8)) {
                        int eq = l.indexOf('=');
                        if (!l.startsWith("#") && eq > 0) {
                            tree.put(l.substring(0, eq).trim(), l.substring(eq + 1));
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "tree load failed: " + e);
                return false;
            }
            String imei = str(DMEFacade.devCtl("IMEI", "", null));
            tree.put(NODE_DEVID, "IMEI:" + (imei != null && imei.matches("\\d+") ? imei : "000000000000000"));
            if (serverUrl != null) {
                tree.put(NODE_SERVER, serverUrl);
            }
            // What recovery does after the reboot that the app asked for: apply the package.
            Properties f = loadFumo();
            String pkg = doGetPkgPathNative();
            if ("reboot".equals(f.getProperty("state")) && pkg != null && new File(pkg).delete()) {
                tree.put(NODE_FWV, f.getProperty("version"));
            }
            saveTree();
        }
        Log.i(TAG, "engine initialised in " + dir + ", tree " + treeFile.getName());
        return true;
    }

    public static void doExitEngineNative() {
        for (Session s : sessions.values()) {
            s.cancelled = true;
        }
        dlCancelled = true;
    }

    public static void doStartSessionNative(int type, byte[] data) {
        Session s = new Session(ids.incrementAndGet(), type, data);
        sessions.put(s.id, s);
        DMEFacade.devCtl("THREAD", "create", ("session:" + s.id).getBytes(StandardCharsets.UTF_8));
    }

    public static int doNumberOfSessionsNative() {
        return sessions.size();
    }

    public static void doPostEventNative(int evt, byte[] param) {
        Log.i(TAG, "postEvent " + evt);
        if (evt == 4) {
            dlPaused = true;
        } else if (evt == 5) {
            dlPaused = false;
        } else if (evt == 3) {
            dlCancelled = true;
        } else if (evt == 1 || evt == 2) {
            doExitEngineNative();
        }
    }

    public static void doNotifyUserResponseNative(int evt, byte[] param) {
        // No caller needs an answer here.
    }

    public static void doRunThreadNative(byte[] param) {
        String p = str(param);
        Session s = p != null && p.startsWith("session:") ? sessions.get(Long.parseLong(p.substring(8))) : null;
        if (s == null) {
            return;
        }
        try {
            runSession(s);
        } finally {
            sessions.remove(s.id);
        }
    }

    public static boolean doStartQdmaFileServiceNative() {
        return true;
    }

    /** The token the app hands back with postEvent 3/4/5 (one download runs at a time). */
    public static byte[] doGetCancelCallbackNative() {
        return "fumo-download".getBytes(StandardCharsets.UTF_8);
    }

    public static String doGetBuildInfoNative() {
        return "device-management engine stand-in (stubs/dme-engine), not a real engine";
    }

    /** Works before init: <app data dir>/dropbox, created when missing. */
    public static String doGetQdmaDropboxRootPathNative() {
        Context ctx = ApplicationManager.getContext();
        File root = new File(ctx != null ? ctx.getDataDir() : new File(System.getProperty("java.io.tmpdir")), "dropbox");
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public static String doGetFwVNative() {
        return doMtreeGetNative(NODE_FWV);
    }

    public static String doGetPkgPathNative() {
        String dir = str(DMEFacade.devCtl("UPDATE_PKG_FILE_FOLDER", "", null));
        return dir == null || dir.equals("unknown") ? null : dir + "/ipth_package.bin";
    }

    public static boolean isPkgExistingNative() {
        String p = doGetPkgPathNative();
        return p != null && new File(p).isFile();
    }

    public static String doMtreeGetNative(String uri) {
        synchronized (tree) {
            return tree.get(uri);
        }
    }

    public static int doMtreeExecNative(String uri, String serverId) {
        return 0;
    }

    public static int doMtreeDeleteNative(String uri) {
        synchronized (tree) {
            boolean removed = tree.keySet().removeIf(k -> k.equals(uri) || k.startsWith(uri + "/"));
            saveTree();
            return removed ? 0 : 1;
        }
    }

    public static int doMtreeSetNative(String uri, String value, int format, boolean isAdd) {
        synchronized (tree) {
            tree.put(uri, value == null ? "" : value);
            return saveTree() ? 0 : 1;
        }
    }

    public static void doQDMAFileTransferResponseNative(String resp, byte[] param) {
        Log.i(TAG, "file transfer response " + resp);
    }

    // ---- sessions ----

    private static void runSession(Session s) {
        int code = 1;
        try {
            status(1, null);
            status(101, null);
            List<String> results = new ArrayList<>();
            List<String> metas = new ArrayList<>();
            if (s.type == 5) {
                recover(s, results);
            } else if (s.type == 12) {
                fileStatus(s, results);
            } else if (s.type >= 9 && s.type <= 11) {
                fileAsks(s, metas);
            }
            // A cancelled session still sends the results of what it carried out, then ends.
            for (int round = 0; round < 8; round++) {
                List<String> reply = new ArrayList<>();
                code = exchange(s, results, metas, reply);
                results.clear();
                metas.clear();
                if (code != 0 || s.cancelled) {
                    break;
                }
                for (String cmd : reply) {
                    if (cmd.equals("END") || s.cancelled) {
                        break;
                    }
                    try {
                        execute(s, cmd, results);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "command '" + cmd + "' failed: " + e);
                        results.add(cmd.split(" ")[0] + " 500 " + e);
                    }
                }
                if (results.isEmpty() || s.rebooted) {
                    break;
                }
            }
            if (s.cancelled && code == 0) {
                code = 0x11;
            }
        } finally {
            if (!s.rebooted) {
                status(102, le(code));
                status(2, null);
            }
        }
    }

    /** One POST to the server; fills reply with its command lines; 0 or an error code. */
    private static int exchange(Session s, List<String> results, List<String> metas, List<String> reply) {
        String url = doMtreeGetNative(NODE_SERVER);
        if (url == null || url.isEmpty()) {
            return 111;
        }
        StringBuilder b = new StringBuilder();
        b.append("session=").append(s.type).append('\n');
        b.append("devid=").append(doMtreeGetNative(NODE_DEVID)).append('\n');
        b.append("fwv=").append(doGetFwVNative()).append('\n');
        b.append("model=").append(str(DMEFacade.devCtl("MODEL", "", null))).append('\n');
        b.append("man=").append(str(DMEFacade.devCtl("MANUFACTURER", "", null))).append('\n');
        for (String r : results) {
            b.append("result=").append(r.replace('\n', ' ')).append('\n');
        }
        for (String m : metas) {
            b.append("meta=").append(m).append('\n');
        }
        synchronized (HTTP_LOCK) {
            http("INITIALIZE", new byte[0]);
            http("SETTIMEOUT", "10000 10000 60000".getBytes(StandardCharsets.UTF_8));
            http("SETMETHOD", "IPTH_HTTP_METHOD_POST".getBytes(StandardCharsets.UTF_8));
            http("SETREQUESTHEADER", "Content-Type text/plain; charset=utf-8".getBytes(StandardCharsets.UTF_8));
            http("SETREQUESTBODY", b.toString().getBytes(StandardCharsets.UTF_8));
            status(106, null);
            String rc = str(http("SENDREQUEST", url.getBytes(StandardCharsets.UTF_8)));
            int code = rc != null && rc.trim().matches("\\d+") ? Integer.parseInt(rc.trim()) : 1;
            if (code == 0) {
                status(107, null);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] part;
                while ((part = http("GETRESPONSEBODY", "8192".getBytes(StandardCharsets.UTF_8))) != null) {
                    if (part.length == 1 && part[0] == 111) {
                        code = 111;
                        break;
                    }
                    body.write(part, 1, part.length - 1);
                    if (part.length < 8193) {
                        break;
                    }
                }
                for (String l : body.toString(StandardCharsets.UTF_8).split("\n")) {
                    if (!l.trim().isEmpty()) {
                        reply.add(l.trim());
                    }
                }
            }
            http("TERMINATE", new byte[0]);
            return code;
        }
    }

    /** Carries out one server command and adds its result ("<id> <code> <text>"). */
    private static void execute(Session s, String cmd, List<String> results) {
        String[] w = cmd.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "GET": {
                String[] a = rest.split(" ", 2);
                String v = doMtreeGetNative(a.length > 1 ? a[1] : "");
                results.add(a[0] + (v == null ? " 404" : " 200 " + v));
                break;
            }
            case "REPLACE": {
                String[] a = rest.split(" ", 2);
                String v = a.length > 1 ? a[1] : "";
                doMtreeSetNative(a[0], v, 4, false);
                String[] p = a[0].split("/");
                if (a[0].equals(NODE_CHECKIN)) {
                    DMEFacade.devCtl("CHECKINFREQ", "", null);
                } else if (a[0].startsWith("./Qdma/File/") && a[0].endsWith("/Status") && p.length == 6) {
                    DMEFacade.devCtl("QDMAFILE_" + p[3] + "_STATUS_CLID", p[4], v.getBytes(StandardCharsets.UTF_8));
                }
                results.add(a[0] + " 200");
                break;
            }
            case "EXEC": {
                String[] a = rest.split(" ");
                String corr = a.length > 1 ? a[1] : "";
                String list = a.length > 2 ? a[2] : "";
                if (a[0].startsWith("./Qdma/File/D") || a[0].startsWith("./Qdma/File/U")) {
                    if (a[0].startsWith("./Qdma/File/D") && s.type == 11) {
                        DMEFacade.devCtl("QDMAFILE_D_EXEC_CLID", corr, list.getBytes(StandardCharsets.UTF_8));
                    }
                    int r = DMEFacade.QDMAFileTransferer(a[0], corr, list,
                            ("transfer:" + s.id).getBytes(StandardCharsets.UTF_8));
                    results.add(corr + (r == 1 ? " 202 accepted" : " 500 refused"));
                } else {
                    results.add(corr + (doMtreeExecNative(a[0], corr) == 0 ? " 200" : " 500"));
                }
                break;
            }
            case "ALERT": {
                // <id> <type> <maxDT> <maxLen> <inputType> <echo> <default>|<prompt>|<item>...
                String[] a = rest.split(" ", 7);
                String[] t = (a.length > 6 ? a[6] : "").split("\\|", -1);
                short type = Short.parseShort(a[1]);
                String[] items = t.length > 2 ? Arrays.copyOfRange(t, 2, t.length) : null;
                int maxLen = Integer.parseInt(a[3]);
                byte[] r = DMEFacade.displayAlert(type, t.length > 1 ? t[1] : "", items, t[0].isEmpty() ? null : t[0],
                        0, Integer.parseInt(a[2]), maxLen > 0 ? maxLen : 256, Short.parseShort(a[4]),
                        Short.parseShort(a[5]));
                int code = r == null || r.length == 0 ? 2 : r[0];
                String text = r == null || r.length < 2
                        ? "" : new String(r, 1, r.length - 1, StandardCharsets.UTF_8);
                results.add(a[0] + " " + code + " " + text);
                break;
            }
            case "UPDATE": {
                String[] u = rest.split("\\|", 6);
                Properties f = new Properties();
                String[] keys = {"url", "size", "name", "version", "vendor", "description"};
                for (int i = 0; i < keys.length; i++) {
                    f.setProperty(keys[i], i < u.length ? u[i] : "");
                }
                doMtreeSetNative(NODE_LONG_DESC, f.getProperty("description"), 4, false);
                results.add("update " + fota(s, f, true));
                break;
            }
            default:
                results.add(w[0] + " 406 unknown command");
        }
    }

    // ---- FOTA ----

    /** 801, 201, the download alert, the download and the install step; returns "<code> <text>". */
    private static String fota(Session s, Properties f, boolean ask) {
        int size = (int) Math.min(Integer.MAX_VALUE, Long.parseLong("0" + f.getProperty("size", "").trim()));
        if (ask) {
            status(801, null);
            status(201, null);
            String d = f.getProperty("description");
            byte[] a = DMEFacade.displayAlert_Fumo((short) 101, f.getProperty("name") + " " + f.getProperty("version"),
                    null, null, 0, 0, 0, (short) 0, (short) 0, d, f.getProperty("name"), f.getProperty("vendor"),
                    d, 0, size, 0);
            if (a == null || a.length == 0 || a[0] != 1) {
                return "401 download declined (" + (a == null || a.length == 0 ? -1 : a[0]) + ")";
            }
        } else {
            status(201, null);
        }
        f.setProperty("state", "download");
        saveFumo(f);
        String pkg = doGetPkgPathNative();
        int rc = pkg == null ? 404 : download(s, f.getProperty("url"), new File(pkg), size);
        if (rc != 200) {
            if (rc != 401) {
                status(203, null);
            }
            status(802, le(rc));
            saveFumo(null);
            if (pkg != null) {
                new File(pkg).delete();
            }
            return rc + (rc == 401 ? " download cancelled" : " download failed");
        }
        status(202, null);
        status(802, le(200));
        f.setProperty("state", "downloaded");
        saveFumo(f);
        return install(s, f, pkg);
    }

    private static String install(Session s, Properties f, String pkg) {
        String d = f.getProperty("description");
        byte[] a = DMEFacade.displayAlert_Fumo((short) 104, f.getProperty("name") + " " + f.getProperty("version"),
                null, null, 0, 0, 0, (short) 0, (short) 0, d, f.getProperty("name"), f.getProperty("vendor"), d, 0,
                (int) Math.min(Integer.MAX_VALUE, Long.parseLong("0" + f.getProperty("size", "").trim())), 0);
        int r = a == null || a.length == 0 ? 3 : a[0];
        if (r == 1) {
            f.setProperty("state", "reboot");
            saveFumo(f);
            String reply = str(DMEFacade.devCtl("REBOOT", pkg == null ? "" : pkg, "recovery".getBytes(StandardCharsets.UTF_8)));
            if ("false".equals(reply)) {
                status(802, le(410));
                saveFumo(null);
                return "410 reboot not permitted";
            }
            // The device reboots into recovery now and the process ends with it: nothing more is
            // sent once the engine has exited (the host's reboot).
            while (!s.cancelled) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            s.rebooted = true;
            return "202 install requested";
        }
        if (r == 0 || r == 5) {
            return "202 install deferred";
        }
        saveFumo(null);
        if (pkg != null) {
            new File(pkg).delete();
        }
        if (r == 6 || r == 7) {
            status(802, le(r == 6 ? 402 : 404));
            return (r == 6 ? 402 : 404) + " package verification failed";
        }
        return "401 install rejected (" + r + ")";
    }

    /** Session 5: report an applied update, or carry on with an unfinished download or install. */
    private static void recover(Session s, List<String> results) {
        Properties f = loadFumo();
        String state = f.getProperty("state", "");
        if (state.equals("reboot")) {
            boolean ok = f.getProperty("version", "").equals(doGetFwVNative());
            DMEFacade.displayAlert_Fumo((short) (ok ? 105 : 106), f.getProperty("description"), null, null, 0, 0, 0,
                    (short) 0, (short) 0, f.getProperty("description"), f.getProperty("name"),
                    f.getProperty("vendor"), f.getProperty("description"), 0, 0, 0);
            status(802, le(ok ? 200 : 410));
            saveFumo(null);
            results.add("update " + (ok ? "200 updated to " + f.getProperty("version") : "410 update failed"));
        } else if (state.equals("download")) {
            results.add("update " + fota(s, f, false));
        } else if (state.equals("downloaded")) {
            results.add("update " + install(s, f, doGetPkgPathNative()));
        }
    }

    /** Fetches the package through the app's HTTP layer; 200 or a FUMO result code. */
    private static int download(Session s, String url, File out, long size) {
        dlPaused = false;
        dlCancelled = false;
        status(1010, null);
        out.getParentFile().mkdirs();
        synchronized (HTTP_LOCK) {
            try (OutputStream os = new FileOutputStream(out)) {
                http("INITIALIZE", new byte[0]);
                http("SETTIMEOUT", "10000 10000 60000".getBytes(StandardCharsets.UTF_8));
                http("SETMETHOD", "IPTH_HTTP_METHOD_GET".getBytes(StandardCharsets.UTF_8));
                http("SETREQUESTBODY", new byte[0]);
                String rc = str(http("SENDREQUEST", url.getBytes(StandardCharsets.UTF_8)));
                int code = rc != null && rc.trim().matches("\\d+") ? Integer.parseInt(rc.trim()) : 1;
                if (code != 0) {
                    return code == 404 ? 411 : code == 111 ? 412 : code >= 500 ? 500 : 503;
                }
                long done = 0;
                int last = -1;
                byte[] part;
                while ((part = http("GETRESPONSEBODY", "16384".getBytes(StandardCharsets.UTF_8))) != null) {
                    if (part.length == 1 && part[0] == 111) {
                        return 503;
                    }
                    while (dlPaused && !dlCancelled && !s.cancelled) {
                        Thread.sleep(100);
                    }
                    if (dlCancelled || s.cancelled) {
                        return 401;
                    }
                    os.write(part, 1, part.length - 1);
                    done += part.length - 1;
                    int pct = size > 0 ? (int) Math.min(100, done * 100 / size) : 0;
                    if (pct != last) {
                        last = pct;
                        status(1011, new byte[] {(byte) pct});
                    }
                    if (part.length < 16385) {
                        break;
                    }
                }
                if (last != 100) {
                    status(1011, new byte[] {100});
                }
                return 200;
            } catch (InterruptedException e) {
                return 401;
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + e);
                return 503;
            } finally {
                http("TERMINATE", new byte[0]);
            }
        }
    }

    // ---- file delivery ----

    /** Sessions 9-11: the app's own answers, then the dropbox metas for the server. */
    private static void fileAsks(Session s, List<String> metas) {
        Log.i(TAG, "file session type " + str(DMEFacade.devCtl("QDMAFILE_GET_SESS_TYPE", "", null)));
        String opt = str(DMEFacade.devCtl("QDMAFILE_CHECK_OPTED_OUT", "", null));
        DMEFacade.devCtl("QDMAFILE_GET_CLIDS", "", null);
        if ("OPTEDOUT".equals(opt)) {
            return;
        }
        File root = new File(doGetQdmaDropboxRootPathNative());
        if (s.type != 10) {
            DMEFacade.devCtl("QDMAFILE_SCAN_NATIVE_DOWNLOAD", "", null);
            readMetas(new File(root, "down/meta"), "D", metas);
        }
        if (s.type != 11) {
            DMEFacade.devCtl("QDMAFILE_SCAN_NATIVE_UPLOAD", "", null);
            readMetas(new File(root, "up/meta"), "U", metas);
        }
    }

    private static void readMetas(File dir, String kind, List<String> metas) {
        String[] names = dir.list((d, n) -> n.matches("\\d+"));
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (String n : names) {
            try {
                List<String> fields = new ArrayList<>();
                for (String l : Files.readAllLines(new File(dir, n).toPath(), StandardCharsets.UTF_8)) {
                    if (l.contains("=")) {
                        fields.add(l.trim());
                    }
                }
                metas.add(kind + " " + n + " " + String.join(";", fields));
            } catch (IOException e) {
                Log.w(TAG, "meta " + n + ": " + e);
            }
        }
    }

    /** Session 12, data "<execUri>\n<correlator>\n<code>\n[<idx:code;...>\n]". */
    private static void fileStatus(Session s, List<String> results) {
        String[] l = (str(s.data) == null ? "" : str(s.data)).split("\n");
        if (l.length < 3) {
            return;
        }
        // The app has recorded each result already; the server gets the report.
        results.add(l[1] + " " + l[2] + " " + (l.length > 3 ? l[3] : ""));
        // The file service's part: a request done (200) leaves the dropbox, with an upload's file;
        // a periodic download (requestType > 0) stays for its next period, client 200's stay for
        // the app's job scheduler, any other result leaves the request as it is.
        boolean up = l[0].startsWith("./Qdma/File/U");
        File dir = new File(doGetQdmaDropboxRootPathNative(), up ? "up" : "down");
        for (String r : (l.length > 3 && l[2].equals("200") ? l[3] : "").split(";")) {
            String[] e = r.split(":");
            File meta = new File(dir, "meta/" + e[0]);
            if (e.length != 2 || !e[1].equals("200") || !e[0].matches("\\d+") || !meta.isFile()) {
                continue;
            }
            Map<String, String> f = new LinkedHashMap<>();
            try {
                for (String line : Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        f.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException ex) {
                Log.w(TAG, "meta " + e[0] + ": " + ex);
                continue;
            }
            String client = f.getOrDefault("clientID", "");
            if (client.equals("200") || !up && !f.getOrDefault("requestType", "0").matches("0*")) {
                continue;
            }
            if (up) {
                new File(dir, client + "/" + f.getOrDefault("name", "")).delete();
            }
            meta.delete();
        }
    }

    // ---- helpers ----

    private static boolean saveTree() {
        synchronized (tree) {
            if (treeFile == null) {
                return false;
            }
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : tree.entrySet()) {
                b.append(e.getKey()).append('=').append(e.getValue().replace('\n', ' ')).append('\n');
            }
            // The app reloads a tree file shorter than its asset, so the file never shrinks.
            long shortBy = treeFile.length() - b.toString().getBytes(StandardCharsets.UTF_8).length;
            if (shortBy > 0) {
                b.append('#').append("#".repeat((int) Math.max(0, shortBy - 2))).append('\n');
            }
            File tmp = new File(treeFile.getPath() + ".tmp");
            try {
                Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), treeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "tree save failed: " + e);
                return false;
            }
        }
    }

    private static Properties loadFumo() {
        Properties p = new Properties();
        File f = workDir == null ? null : new File(workDir, FUMO_FILE);
        if (f != null && f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                Log.w(TAG, "fumo.txt: " + e);
            }
        }
        return p;
    }

    /** Records the update in progress in fumo.txt; null removes it. */
    private static void saveFumo(Properties p) {
        if (workDir == null) {
            return;
        }
        File f = new File(workDir, FUMO_FILE);
        if (p == null) {
            f.delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "update in progress (engine stand-in)");
        } catch (IOException e) {
            Log.w(TAG, "fumo.txt: " + e);
        }
    }

    private static byte[] http(String cmd, byte[] param) {
        return DMEFacade.devCtl("HTTP", cmd, param);
    }

    private static void status(int code, byte[] param) {
        DMEFacade.reportStatus(code, param);
    }

    private static byte[] le(int code) {
        return new byte[] {(byte) (code & 0xFF), (byte) ((code >> 8) & 0xFF)};
    }

    private static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
