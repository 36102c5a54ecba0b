package com.qualcomm.qti.qdma.constants;

import android.net.Uri;

/** The opt-in/opt-out settings table of the companion UI app: rows of "key" and int "value". */
public class OptInOutProductConstants {
    public static final String AUTHORITY = "com.qualcomm.qti.smq.optinout";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final String KEY = "key";
    public static final String VALUE = "value";
}
