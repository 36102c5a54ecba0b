/*
 * A broadcast receiver whose onReceive takes no action on the delivered intent.
 */
package com.qualcomm.qti.qdma.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RepeatingAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent i) {
    }
    
	private void handleOneShotAlarm(Context ctx, Intent i) {
		
	}
}
