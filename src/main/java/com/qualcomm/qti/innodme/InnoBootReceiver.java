/*
 * Forwards every broadcast received, with its context and intent, to onBootReceived; onReceive is
 * final, so subclasses implement only that hook.
 */
package com.qualcomm.qti.innodme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InnoBootReceiver extends BroadcastReceiver {

    @Override
    final public void onReceive(Context context, Intent intent) {
        onBootReceived(context, intent);
    }

    protected abstract void onBootReceived(Context context, Intent intent);

}
