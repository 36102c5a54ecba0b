package com.qualcomm.qti.qdma;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

/**
 * The device's part of LocalSocket that Robolectric can't play (it has no local-socket
 * implementation: connect fails with "socket not created"), registered in robolectric.properties.
 * A client socket connects to a Unix-domain socket through the JDK (SocketChannel), and reads and
 * writes through it. The RESERVED namespace (/dev/socket on a device) is a folder that the host
 * chooses (reservedFolder); FILESYSTEM names are paths; the ABSTRACT namespace isn't there.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static File reservedFolder;

    private SocketChannel channel;
    private InputStream in;
    private OutputStream out;

    /** The folder that stands for /dev/socket here: a new temporary folder of this run. */
    static synchronized File reservedFolder() {
        if (reservedFolder == null) {
            try {
                reservedFolder = Files.createTempDirectory("dev-socket").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            reservedFolder.deleteOnExit();
        }
        return reservedFolder;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        File path;
        switch (endpoint.getNamespace()) {
            case RESERVED:
                path = new File(reservedFolder(), endpoint.getName());
                break;
            case FILESYSTEM:
                path = new File(endpoint.getName());
                break;
            default:
                throw new IOException("no abstract socket namespace on this host: " + endpoint.getName());
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(path.toPath()));
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        channel = ch;
        // The channel's own streams (Channels.newInputStream) would block writes while a read
        // waits; a socket reads and writes at the same time.
        in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
        out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    ch.write(buf);
                }
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null) {
            throw new IOException("not connected");
        }
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        return out;
    }

    /** As on a device, a socket that was connected says so after it is closed too. */
    @Implementation
    protected boolean isConnected() {
        return channel != null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
