/*
 * Passes every broadcast received, with its context and intent, to onPowerIntentReceived;
 * onReceive is final, so subclasses supply only that hook.
 */
package com.qualcomm.qti.innodme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InnoPhoneChargerListener extends BroadcastReceiver {

    @Override
    final public void onReceive(Context aContext, Intent aIntent) {
        onPowerIntentReceived(aContext, aIntent);
    }

    protected abstract void onPowerIntentReceived(Context aContext, Intent aIntent);

}
