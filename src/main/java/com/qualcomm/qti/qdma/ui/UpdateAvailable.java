/*
 * Activity that only inflates the more_information layout when created, with no further logic or
 * state.
 */
package com.qualcomm.qti.qdma.ui;

import android.app.Activity;
import android.os.Bundle;

import com.qualcomm.qti.qdma.R;

public class UpdateAvailable extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_information);
    }
}
