/*
 * STAND-IN, not part of the app. This stands in for the vendor statistics daemon, which can't be
 * had; the tests and the start command start it. It listens on its local socket qdma/qdma-campmgr-s
 * in the device's socket folder (/dev/socket on a device; here the folder that the host maps
 * LocalSocket's RESERVED namespace to) and reads the indications that the app's QDMAQSHCollector
 * sends, big-endian: indication number (int), payload length (int), payload. Known indications:
 *   1 roaming status change, payload: roaming (1 byte)                 -> "1 roaming=<r>"
 *   2 default subscription change, payload: sub (int), mcc, mnc (short) -> "2 sub=<s> mcc=<c> mnc=<n>"
 *   3 MCC/MNC change, same payload as 2                                 -> "3 sub=<s> mcc=<c> mnc=<n>"
 * Each indication is answered with a status byte: 1 (no error) for a well-formed indication of a
 * known type, 0 otherwise (recorded as "bad <number> len=<length>"; the connection then ends). What
 * it got is recorded, decoded, in order (received()).
 */
package stubs.daemon;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorDaemon {
    /** The daemon's socket, by its name in the RESERVED namespace. */
    public static final String SOCKET_NAME = "qdma/qdma-campmgr-s";
    private static final int NO_ERROR = 1;
    private static final int BAD_INDICATION = 0;

    private final File socket;
    private final ServerSocketChannel server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private VendorDaemon(File socketFolder) throws IOException {
        socket = new File(socketFolder, SOCKET_NAME);
        socket.getParentFile().mkdirs();
        Files.deleteIfExists(socket.toPath());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket.toPath()));
        Thread accept = new Thread(this::accept, "vendor-daemon");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the daemon on the device's socket folder (the one that stands for /dev/socket). */
    public static VendorDaemon start(File socketFolder) throws IOException {
        return new VendorDaemon(socketFolder);
    }

    /** The indications received so far, decoded, in order. */
    public List<String> received() {
        return received;
    }

    /** The socket file it listens on. */
    public File socket() {
        return socket;
    }

    public void stop() throws IOException {
        server.close();
        Files.deleteIfExists(socket.toPath());
        socket.getParentFile().delete();
    }

    private void accept() {
        while (server.isOpen()) {
            SocketChannel client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread serve = new Thread(() -> serve(client), "vendor-daemon-client");
            serve.setDaemon(true);
            serve.start();
        }
    }

    /** Reads indications until the client closes, answering each with a status byte. */
    private void serve(SocketChannel client) {
        try (SocketChannel c = client) {
            ByteBuffer header = ByteBuffer.allocate(8);
            while (readFully(c, header)) {
                int number = header.getInt(0);
                int length = header.getInt(4);
                String decoded = null;
                ByteBuffer payload = ByteBuffer.allocate(number == 1 ? 1 : 8);
                if (((number == 1 && length == 1) || ((number == 2 || number == 3) && length == 8))
                        && readFully(c, payload)) {
                    if (number == 1) {
                        decoded = "1 roaming=" + payload.get(0);
                    } else {
                        decoded = number + " sub=" + payload.getInt(0) + " mcc=" + payload.getShort(4)
                                + " mnc=" + payload.getShort(6);
                    }
                }
                received.add(decoded != null ? decoded : "bad " + number + " len=" + length);
                answer(c, decoded != null ? NO_ERROR : BAD_INDICATION);
                if (decoded == null) {
                    return;
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** False when the stream ends before the buffer is full. */
    private static boolean readFully(SocketChannel c, ByteBuffer buf) throws IOException {
        buf.clear();
        while (buf.hasRemaining()) {
            if (c.read(buf) < 0) {
                return false;
            }
        }
        return true;
    }

    private static void answer(SocketChannel c, int status) {
        try {
            c.write(ByteBuffer.wrap(new byte[] { (byte) status }));
        } catch (IOException e) {
            // The client closed without reading the status, as the collector does.
        }
    }
}
