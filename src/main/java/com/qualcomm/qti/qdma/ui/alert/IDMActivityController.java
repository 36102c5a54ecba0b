/*
 * Callbacks through which the alert activity receives clicks, responses and removal requests.
 */
package com.qualcomm.qti.qdma.ui.alert;

public interface IDMActivityController {
    public void onButtonClick(int whichButton);
    public void responseSelected(String response);
    public void removeActivity();
}
