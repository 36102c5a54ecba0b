/*
 * Adds nothing, so it behaves exactly as DMAlertActivity.
 */
package com.qualcomm.qti.qdma.ui.alert;

public class SDMUnLockerActivity extends DMAlertActivity {
}
