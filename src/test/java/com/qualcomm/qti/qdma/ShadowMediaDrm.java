package com.qualcomm.qti.qdma;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

/**
 * The device's DRM module, which Robolectric lacks, for the members of MediaDrm that the app calls
 * (registered in robolectric.properties): the device has a Widevine module, whose securityLevel
 * property is the value the host sets (AppHost.setDrmSecurityLevel; none set: no value). Any other
 * scheme is unsupported, as on a device without that module.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    static volatile String securityLevel;

    @RealObject
    private MediaDrm real;

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        if (!WIDEVINE.equals(uuid)) {
            throw new UnsupportedSchemeException("no DRM module for " + uuid);
        }
        Shadow.invokeConstructor(MediaDrm.class, real, ClassParameter.from(UUID.class, uuid));
    }

    @Implementation
    protected String getPropertyString(String name) {
        return "securityLevel".equals(name) ? securityLevel : null;
    }

    @Resetter
    public static void reset() {
        securityLevel = null;
    }
}
