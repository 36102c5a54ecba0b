package com.qualcomm.qti.qdma;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's part of RecoverySystem that Robolectric can't play (tests and the start command ask
 * for it with @Config(shadows = ShadowRecoverySystem.class)).
 * installPackage: a device writes the recovery command and reboots into recovery; under Robolectric
 * the framework's method throws a NullPointerException (no recovery service). Here the call is
 * recorded; the host's reboot() plays the rest.
 * verifyPackage: the framework's own code runs (zip footer, end-of-central-directory record,
 * PKCS#7 block, trusted certificates from the certificate zip). It reads the block with the JDK's
 * sun.security.pkcs.PKCS7, which lacks Android's verify(SignerInfo, InputStream); at that call,
 * the signature's digest check of the signed bytes is done here with the JDK's own
 * verify(SignerInfo, byte[]), and the listener hears of the end as the framework's read tells it.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    /** The packages that installPackage was called with, in order. */
    public static final List<File> INSTALLED = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        INSTALLED.add(packageFile);
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File certs)
            throws IOException, GeneralSecurityException {
        try {
            reflector(Framework.class).verifyPackage(packageFile, listener, certs);
        } catch (NoSuchMethodError e) {
            byte[] file = Files.readAllBytes(packageFile.toPath());
            int n = file.length;
            int start = (file[n - 6] & 0xff) | (file[n - 5] & 0xff) << 8;
            int comment = (file[n - 2] & 0xff) | (file[n - 1] & 0xff) << 8;
            try {
                Class<?> pkcs7 = Class.forName("sun.security.pkcs.PKCS7");
                Object block = pkcs7.getConstructor(byte[].class).newInstance((Object) Arrays.copyOfRange(file, n - start, n - 6));
                Object signer = ((Object[]) pkcs7.getMethod("getSignerInfos").invoke(block))[0];
                Method verify = pkcs7.getMethod("verify", signer.getClass(), byte[].class);
                if (verify.invoke(block, signer, Arrays.copyOf(file, n - comment - 2)) == null) {
                    throw new SignatureException("signature digest verification failed");
                }
                if (listener != null) {
                    listener.onProgress(100);
                }
            } catch (ReflectiveOperationException r) {
                throw new GeneralSecurityException(r);
            }
        }
    }

    @ForType(RecoverySystem.class)
    interface Framework {
        @Static
        @Direct
        void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File certs)
                throws IOException, GeneralSecurityException;
    }
}
