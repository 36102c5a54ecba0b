/*
 * STAND-IN, not part of the app. This is a stand-in for the remote management server, used by the
 * tests and the start command only. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
 * that answers the engine stand-in (stubs/dme-engine) in the plain-text protocol that its
 * DmeEngine speaks, deciding from the files in its data folder:
 *
 *   update.properties  name=, version=, vendor=, description=, optional file= (default update.zip),
 *                      wifionly= (1: download over Wi-Fi only; default 0) and sizelimit= (bytes
 *                      allowed without Wi-Fi; none: every package needs Wi-Fi), sent before the
 *                      offer as REPLACEs of the device's FUMO and download-settings nodes; rate=
 *                      (bytes a second the package is served at; default: as fast as it goes).
 *   update.zip         the package; offered (UPDATE) to sessions 2, 3, 4, 6 and 7 when its version
 *                      differs from the firmware version the engine sent; size = the file's size
 *                      (0 when the file is missing: offered all the same, and its download fails);
 *                      served by /pkg/<file> (GET).
 *                      A zip without a comment is offered signed with the server's test key as
 *                      recovery checks a package (whole-file signature: a PKCS#7 block in the zip
 *                      comment, then a 6-byte footer), as signed/<file>; anything else as it is.
 *   otacerts.zip       written on the first offer: the test key's certificate, as a device keeps
 *                      its trusted update certificates (the app's DeviceCertsZipFile setting).
 *   alert-<x>.properties  one server alert each: type= (0 display, 1 confirm, 2 input, 3 single,
 *                      4 multi, or those words), prompt=, items= (separated by |), default=,
 *                      maxdt= (seconds), for input maxlen=, inputtype= (0..5), echo= (1 password);
 *                      sent once (renamed to .sent), the answer is written to
 *                      alert-<x>.result as "<code> <text>".
 *   commands.txt       protocol command lines (GET/REPLACE/EXEC/ALERT) sent once (renamed to .sent).
 *   files/<clientID>/<key>   files to deliver: a download meta whose clientID and key match gets
 *                      the URL GET /files/<clientID>/<key>; no match -> its Status becomes 404.
 *                      The file is named <key> on the device, unless <key> is a folder holding one
 *                      file: then that file is delivered under its own name. A GET of a file (or
 *                      package) that is gone gets 404 with a short text body, as HTTP servers send.
 *   uploads/<clientID>/<name>  where PUT /upload/<clientID>/<name> stores uploaded files.
 *   results.log        every result line the engine sent back: "<session> <id> <code> <text>".
 * An empty folder: no commands, the session just ends (the device is up to date).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DmServer {
    private static final List<String> ALERT_TYPES = Arrays.asList("display", "confirm", "input", "single", "multi");
    private static final List<String> FOTA_SESSIONS = Arrays.asList("2", "3", "4", "6", "7");
    /** An error status goes with a body, as HTTP servers send it (Volley's HurlStack needs one). */
    private static final byte[] NOT_FOUND = "not found\n".getBytes(StandardCharsets.UTF_8);

    private final File dataDir;
    private final HttpServer http;
    private final AtomicInteger correlators = new AtomicInteger();
    private KeyPair key;
    private byte[] cert;

    private DmServer(File dataDir, HttpServer http) {
        this.dataDir = dataDir;
        this.http = http;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static DmServer start(File dataDir, int port) throws IOException {
        dataDir.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DmServer server = new DmServer(dataDir, http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dm-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the engine posts to (the tree's server node). */
    public String getUrl() {
        return base() + "/dm";
    }

    public void stop() {
        http.stop(0);
    }

    /** For running it alone: java stubs.server.DmServer <dataDir> [port]. */
    public static void main(String[] args) throws IOException {
        DmServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getUrl());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.contains("..")) {
                reply(ex, 400, new byte[0]);
            } else if (method.equals("POST") && path.equals("/dm")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, session(body).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/pkg/"))) {
                File f = new File(dataDir, path.startsWith("/pkg/") ? path.substring(5) : path.substring(1));
                File props = new File(dataDir, "update.properties");
                long rate = path.startsWith("/pkg/") && props.isFile()
                        ? Long.parseLong("0" + load(props).getProperty("rate", "").trim()) : 0;
                if (f.isFile()) {
                    ex.getRequestBody().readAllBytes();
                    ex.sendResponseHeaders(200, f.length());
                    try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
                        byte[] buf = new byte[rate > 0 ? (int) Math.max(1, rate / 10) : 65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            out.flush();
                            if (rate > 0) {
                                Thread.sleep(100);
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    reply(ex, 404, NOT_FOUND);
                }
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                File f = new File(dataDir, "uploads/" + path.substring(8));
                f.getParentFile().mkdirs();
                Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                reply(ex, 200, new byte[0]);
            } else {
                reply(ex, 404, NOT_FOUND);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One engine message in, the command lines out. */
    private synchronized String session(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        List<String> results = new ArrayList<>();
        List<String> metas = new ArrayList<>();
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String k = line.substring(0, eq).trim();
            String v = line.substring(eq + 1).trim();
            if (k.equals("result")) {
                results.add(v);
            } else if (k.equals("meta")) {
                metas.add(v);
            } else {
                fields.put(k, v);
            }
        }
        String type = fields.getOrDefault("session", "");
        StringBuilder out = new StringBuilder();
        if (!results.isEmpty()) {
            // The answers to the previous reply: recorded, and the session ends.
            for (String r : results) {
                append(new File(dataDir, "results.log"), type + " " + r + "\n");
                String[] w = r.split(" ", 2);
                if (w[0].startsWith("alert-")) {
                    Files.write(new File(dataDir, w[0] + ".result").toPath(),
                            (w.length > 1 ? w[1] : "").getBytes(StandardCharsets.UTF_8));
                }
            }
            return "END\n";
        }
        File[] alerts = dataDir.listFiles((d, n) -> n.startsWith("alert-") && n.endsWith(".properties"));
        if (alerts != null) {
            Arrays.sort(alerts);
            for (File a : alerts) {
                Properties p = load(a);
                String t = p.getProperty("type", "0").trim();
                int ti = ALERT_TYPES.indexOf(t.toLowerCase());
                String id = a.getName().substring(0, a.getName().length() - ".properties".length());
                out.append("ALERT ").append(id).append(' ').append(ti >= 0 ? String.valueOf(ti) : t).append(' ')
                        .append(p.getProperty("maxdt", "0").trim()).append(' ')
                        .append(p.getProperty("maxlen", "0").trim()).append(' ')
                        .append(p.getProperty("inputtype", "0").trim()).append(' ')
                        .append(p.getProperty("echo", "0").trim()).append(' ')
                        .append(p.getProperty("default", "")).append('|').append(p.getProperty("prompt", ""));
                String items = p.getProperty("items", "");
                if (!items.isEmpty()) {
                    out.append('|').append(items);
                }
                out.append('\n');
                a.renameTo(new File(dataDir, a.getName() + ".sent"));
            }
        }
        File cmds = new File(dataDir, "commands.txt");
        if (cmds.isFile()) {
            for (String l : Files.readAllLines(cmds.toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty()) {
                    out.append(l.trim()).append('\n');
                }
            }
            cmds.renameTo(new File(dataDir, "commands.txt.sent"));
        }
        File props = new File(dataDir, "update.properties");
        if (FOTA_SESSIONS.contains(type) && props.isFile()) {
            Properties p = load(props);
            File pkg = new File(dataDir, p.getProperty("file", "update.zip").trim());
            String version = p.getProperty("version", "").trim();
            if (!version.isEmpty() && !version.equals(fields.get("fwv"))) {
                pkg = signed(pkg);
                out.append("REPLACE ./ManagedObjects/FUMO/Ext/WiFiOnly ").append(p.getProperty("wifionly", "0").trim())
                        .append('\n');
                String limit = p.getProperty("sizelimit", "").trim();
                if (!limit.isEmpty()) {
                    out.append("REPLACE ./InnoPath/Custom/Configuration/IMDMC/DLSettings/PkgSizeLimit ").append(limit)
                            .append('\n');
                }
                out.append("UPDATE ").append(base()).append("/pkg/")
                        .append(dataDir.toPath().relativize(pkg.toPath())).append('|')
                        .append(pkg.length()).append('|').append(p.getProperty("name", pkg.getName())).append('|')
                        .append(version).append('|').append(p.getProperty("vendor", "")).append('|')
                        .append(p.getProperty("description", "").replace('\n', ' ')).append('\n');
            }
        }
        fileDelivery(metas, out);
        return out.append("END\n").toString();
    }

    /**
     * The package as offered: a zip whose comment is empty gets the whole-file signature that
     * recovery checks (signed data = the file up to the comment length; the comment = a PKCS#7
     * SignedData block with the certificate, then the footer: signature start and comment size,
     * both counted from the end, around 0xffff). Anything else is offered as it is.
     */
    private File signed(File pkg) throws IOException {
        try {
            if (key == null) {
                key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
                cert = certificate(key);
                try (ZipOutputStream z = new ZipOutputStream(new java.io.FileOutputStream(new File(dataDir, "otacerts.zip")))) {
                    z.putNextEntry(new ZipEntry("testkey.x509.der"));
                    z.write(cert);
                }
            }
            byte[] zip = pkg.isFile() ? Files.readAllBytes(pkg.toPath()) : new byte[0];
            int n = zip.length;
            if (n < 22 || zip[n - 22] != 'P' || zip[n - 21] != 'K' || zip[n - 20] != 5 || zip[n - 19] != 6
                    || zip[n - 2] != 0 || zip[n - 1] != 0) {
                return pkg;
            }
            byte[] data = Arrays.copyOf(zip, n - 2);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key.getPrivate());
            s.update(data);
            byte[] sha256 = der(0x30, hex("0609608648016503040201"), hex("0500"));
            byte[] signer = der(0x30, hex("020101"), der(0x30, NAME, hex("020101")), sha256,
                    der(0x30, hex("06092a864886f70d010101"), hex("0500")), der(0x04, s.sign()));
            byte[] block = der(0x30, hex("06092a864886f70d010702"), der(0xa0, der(0x30, hex("020101"),
                    der(0x31, sha256), der(0x30, hex("06092a864886f70d010701")), der(0xa0, cert), der(0x31, signer))));
            int c = block.length + 6;
            byte[] size = {(byte) c, (byte) (c >> 8)};
            File out = new File(dataDir, "signed/" + pkg.getName());
            out.getParentFile().mkdirs();
            try (OutputStream o = new java.io.FileOutputStream(out)) {
                o.write(data);
                o.write(size);
                o.write(block);
                o.write(new byte[] {size[0], size[1], (byte) 0xff, (byte) 0xff, size[0], size[1]});
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The issuer and subject of the test certificate (CN=Update test key). */
    private static final byte[] NAME = der(0x30, der(0x31, der(0x30, hex("0603550403"),
            der(0x0c, "Update test key".getBytes(StandardCharsets.UTF_8)))));

    /** A self-signed X.509 certificate (DER) of the key, SHA256withRSA. */
    private static byte[] certificate(KeyPair key) throws GeneralSecurityException {
        byte[] alg = der(0x30, hex("06092a864886f70d01010b"), hex("0500"));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = der(0x30, der(0xa0, hex("020102")), hex("020101"), alg, NAME, validity, NAME,
                key.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return der(0x30, tbs, alg, der(0x03, bits));
    }

    /** One DER item: tag, length, then the parts. */
    private static byte[] der(int tag, byte[]... parts) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        int n = body.size();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            int k = n < 256 ? 1 : n < 65536 ? 2 : 3;
            out.write(0x80 | k);
            for (int i = k - 1; i >= 0; i--) {
                out.write(n >> (8 * i));
            }
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /** Download metas first (one transfer per session), else upload metas. */
    private void fileDelivery(List<String> metas, StringBuilder out) {
        List<String> down = new ArrayList<>();
        List<String> up = new ArrayList<>();
        for (String m : metas) {
            String[] w = m.split(" ", 3);
            if (w.length < 2) {
                continue;
            }
            Map<String, String> f = new HashMap<>();
            for (String kv : (w.length > 2 ? w[2] : "").split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    f.putIfAbsent(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
            String n = w[1];
            String client = f.getOrDefault("clientID", "");
            if (w[0].equals("D")) {
                String key = f.getOrDefault("key", "");
                File file = new File(dataDir, "files/" + client + "/" + key);
                File[] named = file.listFiles();
                if (named != null && named.length == 1) {
                    file = named[0];
                }
                String node = "REPLACE ./Qdma/File/D/" + n;
                out.append(node).append("/C ").append(client).append('\n');
                if (client.isEmpty() || key.isEmpty() || key.contains("..") || !file.isFile()) {
                    out.append(node).append("/Status 404\n");
                    continue;
                }
                out.append(node).append("/URL ").append(base()).append('/')
                        .append(dataDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')).append('\n');
                out.append(node).append("/N ").append(file.getName()).append('\n');
                out.append(node).append("/V ").append(f.getOrDefault("version", f.getOrDefault("clientVersion", "")))
                        .append('\n');
                out.append(node).append("/K ").append(key).append('\n');
                out.append(node).append("/S ").append(file.length()).append('\n');
                down.add(n);
            } else if (w[0].equals("U")) {
                String name = f.getOrDefault("name", "");
                String node = "REPLACE ./Qdma/File/U/" + n;
                out.append(node).append("/URL ").append(base()).append("/upload/").append(client).append('/')
                        .append(name).append('\n');
                out.append(node).append("/N ").append(name).append('\n');
                out.append(node).append("/M ").append(f.getOrDefault("meta", "")).append('\n');
                out.append(node).append("/A ").append(client).append('\n');
                out.append(node).append("/C ").append(client).append('\n');
                up.add(n);
            }
        }
        if (!down.isEmpty()) {
            out.append("EXEC ./Qdma/File/D c").append(correlators.incrementAndGet()).append(' ')
                    .append(String.join(";", down)).append('\n');
        } else if (!up.isEmpty()) {
            out.append("EXEC ./Qdma/File/U c").append(correlators.incrementAndGet()).append(' ')
                    .append(String.join(";", up)).append('\n');
        }
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void append(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }
}
