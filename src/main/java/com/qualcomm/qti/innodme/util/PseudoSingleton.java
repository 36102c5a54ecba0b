package com.qualcomm.qti.innodme.util;

import android.content.Context;

/**
 *  Singleton-like interface, which enforce the singleton-like classes to be internally
 *  implemented with an instance holder. The instance holder may be controlled using 3 apis:
 *  1. getInstance - return instance of type this class. This API will be invoked without active context of application
 *  2. getInstanceWithContext - return instance with Android application context parameter
 *  3. resetInstance - reset the static instance to null.
 *  API_NAME and API_NAME_CONTEXT are the method names used to look these APIs up by reflection.
 */

public interface PseudoSingleton {

    /**
     * These strings must match the method names exactly, because they are used for reflective
     * lookup; renaming a method without updating them breaks that lookup.
     */
    public static final String API_NAME = "getInstance";
    public static final String API_NAME_CONTEXT = "getInstanceWithContext";
    public PseudoSingleton getInstance();
    public PseudoSingleton getInstanceWithContext(Context context);
    public void resetInstance();
}
