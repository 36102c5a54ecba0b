/*
 * Declares an empty public class that has no declared members.
 */
package com.qualcomm.qti.qdma.update;

public class UpdateInterruptHandler {
}
