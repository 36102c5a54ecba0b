/*
 * Callback a dialog calls on its owner after it has closed.
 */
package com.qualcomm.qti.qdma.ui;

public interface IParentNotifier {
    public void popParentActivity();
}
