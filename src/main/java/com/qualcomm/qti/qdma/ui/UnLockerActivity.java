/*
 * Declares an activity that adds nothing of its own to BackgroundActivity.
 */
package com.qualcomm.qti.qdma.ui;

public class UnLockerActivity extends BackgroundActivity {

}
