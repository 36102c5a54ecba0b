package com.qualcomm.qti.qdma.filedelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.PeriodicCI;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A client app bound to the file delivery service (appid CLIENT_APP, its callback recording the
 * actions it gets), the server's files and the client's upload files. The statics of the app
 * (dropbox root, request database) live for one test class, so each class holds one test.
 */
public abstract class FileDeliveryTestBase extends AppTestBase {
    protected static final String CLIENT_APP = "com.example.client";

    protected IFileDelivery service;
    protected final List<String> finished = new ArrayList<>();

    /** Binds the client as a device would, with its package as the appid extra. */
    protected void bindClient() throws Exception {
        Intent intent = new Intent(ApplicationManager.getContext(), FileDeliveryService.class).putExtra("appid", CLIENT_APP);
        service = IFileDelivery.Stub.asInterface(host.bind(intent));
        service.registerCallback(new IFileDeliveryCallback.Stub() {
            @Override
            public void onSessionFinished(String action) {
                finished.add(action);
            }
        });
    }

    /** The next periodic check-in, as its alarm starts it. */
    protected void checkIn() {
        PeriodicCI.run(ApplicationManager.getContext(), false);
    }

    protected void serve(String client, String key, byte[] content) throws IOException {
        File f = new File(serverDir, "files/" + client + "/" + key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    /** A collector file in up/<client>/: the 49-byte big-endian header, then the payload. */
    protected static File collectorFile(int client, String name, byte[] payload) throws IOException {
        File f = Dropbox.getInstance().getClientUploadFile(String.valueOf(client), name);
        f.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(1);
            out.writeInt(49);
            out.writeInt(client);
            out.writeByte(1);
            out.writeInt(1);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(payload.length);
            out.writeByte(0);
            out.writeByte(0);
            out.writeLong(0);
            out.writeShort(0);
            out.writeLong(42);
            out.write(payload);
        }
        return f;
    }

    /** The last file delivery result broadcast, or null. */
    protected static Intent lastResult() {
        List<Intent> sent = shadowOf((Application) ApplicationManager.getContext()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction() != null && sent.get(i).getAction().contains("QDMA_FILE_")) {
                return sent.get(i);
            }
        }
        return null;
    }
}
