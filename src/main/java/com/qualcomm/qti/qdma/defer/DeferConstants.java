package com.qualcomm.qti.qdma.defer;

/**
 * DeferAlgorithm switches on these codes, and any other value produces no next schedule.
 */
public class DeferConstants {
    public static final int UPDATE_TYPE_OPTIONAL  = 10;
    public static final int UPDATE_TYPE_MANDATORY = 20;
    public static final int UPDATE_TYPE_UNKNOWN   = 30;
}
