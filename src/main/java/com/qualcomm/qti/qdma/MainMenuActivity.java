/*
 * Works as a launcher trampoline: onCreate starts the MainScreen activity of this package through
 * an explicit launcher intent, then calls finish so this activity does not stay on the back stack.
 */
package com.qualcomm.qti.qdma;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.qualcomm.qti.innodme.util.Log;

public class MainMenuActivity extends Activity {

	private static final String LOG_TAG = "MainMenuActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(LOG_TAG, "...Starting MUC...");
		startMUC();
		Log.v(LOG_TAG, "...Finishing current MainMenuActivity...");
		finish();
	}

	/**
	 * Starts the MUC.
	 */
	void startMUC() {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(
				"com.qualcomm.qti.qdma",
				"com.qualcomm.qti.qdma.ui.MainScreen"
		);
		intent.setComponent(cn);
		// setFlags replaces any flags already on the intent, and NEW_TASK starts the screen in its
		// own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
