/*
 * Exposes the QDMA permission name as a compile-time string constant.
 */
package com.qualcomm.qti.qdma;

public final class Manifest {
    public static final class permission {
        public static final String QDMA="com.qualcomm.qti.qdma.permission.QDMA";
    }
}
