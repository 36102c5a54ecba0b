/*
 * An empty class with no fields, methods or supertype besides Object.
 */
package com.qualcomm.qti.qdma.defer;

public class ACException {
}
