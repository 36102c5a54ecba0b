/*
 * Plays the user's default notification sound once; any failure is only logged.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.qualcomm.qti.innodme.util.Log;

public class NotificationManager {
    private static final String LOG_TAG = "NotificationManager";

    public static void beep(Context context) {
        try {
            // The URI or the Ringtone can be null when no default sound is set; the resulting
            // exception lands in the catch, so beep never throws.
            Uri beepUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            Ringtone mRingtone = RingtoneManager.getRingtone(context, beepUri);
            mRingtone.play();
        } catch (Exception e) {
            Log.w(LOG_TAG, "failed to play the notification ringtone for the update screen");
        }
    }
}
