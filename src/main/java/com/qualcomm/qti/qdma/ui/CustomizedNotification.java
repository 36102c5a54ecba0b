package com.qualcomm.qti.qdma.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RemoteViews;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;

/**
 * This class shows notification on the status bar.
 * 
 */
public class CustomizedNotification {
    private static final String LOG_TAG = "CustomizedNotification";

    /**
     * The constant to indicate that no indication(sound, vibration etc..)  is required for user alert.
     */
    public static final int NONE = 0;
    /**
     * The constant to indicate that only sound indication is required for user alert.
     */
    public static final int SOUND = 1;
    /**
     * The constant to indicate that only vibration indication is required for user alert.
     */
    public static final int VIBRATE = 2;
    /**
     * The constant to indicate that sound & vibration indication is required for user alert.
     */
    public static final int SOUND_AND_VIBRATE = 3;
    
    /**
     * The constant to indicate that the intent is for activity
     */
    public static final int INTENT_FOR_ACTIVITY = 1;
    /**
     * The constant to indicate that the intent is for service
     */
    public static final int INTENT_FOR_SERVICE = 2;
    /**
     * The constant to indicate that the intent is for broadcast event
     */
    public static final int INTENT_FOR_BROADCAST = 3;

    /**
     * Values for reference counting applicable notifications
     */
    private static int notificationRefCount = 1;

    /**
     * Set by create() and nulled by remove(). update() needs create() first and no remove() in
     * between.
     */
    private RemoteViews mRemoteViews = null;
    private PendingIntent mPendingIntent = null;
    private Notification mNotification = null;
    private int notificationRef = -1;
   
	/**
     * Create a notification based on the incoming parameters.
     *
     * @param drawableIconID Drawable (icon) used in the notification bar, it should be the
     *        resource of drawable with format of "R.drawable.xxx"
     * @param tickerText Ticker message in one line as soon as the notification icon is shown
     * @param notificationTitle    Title for the notification message
     * @param notificationText     Text for the notification message
     * @param echoFlag       Indicate how the notification's notified to user(echo sound & vibrate at the same time
     *        vibrate only or sound only or none)
     * @param intentForActivity Intent which will be delivered when the notification is
     *        clicked by user
     */
    public void create(int flashLightcolor,
    				   int drawableIconID, CharSequence tickerText,
    				   String notificationTitle, String notificationText,
    				   int echoFlag, Intent intentForActivity,
    				   int intentFor) throws ApplicationException{
    	
    	// The title is not checked. Any other invalid argument throws code 201 before anything is
    	// posted.
    	if ((drawableIconID < 0) || (tickerText == null) || (tickerText.length() <= 0)
    			|| (echoFlag < 0) || (echoFlag > SOUND_AND_VIBRATE) || (intentForActivity == null)
    			|| (notificationText == null) || (notificationText.length() <= 0)
    			|| (intentFor < INTENT_FOR_ACTIVITY) || (intentFor > INTENT_FOR_BROADCAST)) {
    		
    		Log.v(LOG_TAG, "Invalid parameters.");
    		throw new ApplicationException("Invalid Parameters", 201);
    	}
		
    	String notificationSrevice = Context.NOTIFICATION_SERVICE;
    	
    	Context applicatonContext = ApplicationManager.getContext();
    	
    	NotificationManager mNotificationManager = (NotificationManager)
    		applicatonContext.getSystemService(notificationSrevice);
    	
		mNotification = new Notification(drawableIconID, tickerText, System.currentTimeMillis());

		// Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take
		// this intent's extras.
		if(intentFor == INTENT_FOR_ACTIVITY)
			mPendingIntent = PendingIntent.getActivity(applicatonContext, 0, intentForActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		else if(intentFor == INTENT_FOR_BROADCAST)
			mPendingIntent =  PendingIntent.getBroadcast( applicatonContext, 0, intentForActivity, PendingIntent.FLAG_UPDATE_CURRENT );
		else if (intentFor == INTENT_FOR_SERVICE)
			mPendingIntent = PendingIntent.getService(applicatonContext, 0, intentForActivity, PendingIntent.FLAG_UPDATE_CURRENT);

		mRemoteViews = new RemoteViews(applicatonContext.getPackageName(), R.layout.notification);
		mRemoteViews.setImageViewResource(R.id.IMG_NOTIFICATION_ICON, drawableIconID);
		mRemoteViews.setTextViewText(R.id.TXT_THE_TITLE_TXT, notificationTitle);

		String notificationText1 = chop(ApplicationManager.getContext(), notificationText);
		mRemoteViews.setTextViewText(R.id.TXT_NOTIFICATION_TXT, notificationText1);
		mNotification.contentView = mRemoteViews;

		if(echoFlag == SOUND) {
			Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mNotification.sound = ringUri;
		} else if(echoFlag == VIBRATE) {
			// The first value is the start delay: wait 1s, then vibrate 1s, pause 1s, vibrate 1s,
			// pause 1s.
			long[] vibratePattern  = new long[] { 1000, 1000, 1000, 1000, 1000 };
			mNotification.vibrate = vibratePattern;
		} else if(echoFlag == SOUND_AND_VIBRATE) {
			Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mNotification.sound = ringUri;
			// Vibration starts at once: vibrate 100ms, pause 200ms, vibrate 300ms.
			long[] vibratePattern  = new long[] { 0, 100, 200, 300 };
			mNotification.vibrate = vibratePattern;
		}

		mNotification.ledARGB = flashLightcolor;
		// controls the behavior of the LED we specify, FLAG_SHOW_LIGHT it means the light will flash
		mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
		mNotification.ledOnMS = 100;
		mNotification.ledOffMS = 100;

		mNotification.contentIntent = mPendingIntent;
		notificationRef = notificationRefCount;
		
		// Cancel on click, but not on clear all
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL |
							   Notification.FLAG_NO_CLEAR;

		// Have the notification appear in the notification bar
		mNotificationManager.notify(notificationRef, mNotification);

    }

    /**
     *
     * Update the Notification text
     *
     * @param tickerText Text string in one line to update
     * @param notificationText     Text for the notification message to be updated
     */
    public void update(CharSequence tickerText, String notificationText) {

    	if ((tickerText != null) && (tickerText.length() > 0)) {
    		mNotification.tickerText = tickerText;
		}

		if ((notificationText != null) && (notificationText.length() > 0)) {
			String notificationText1 = chop(ApplicationManager.getContext(), notificationText);
			mRemoteViews.setTextViewText(R.id.TXT_NOTIFICATION_TXT, notificationText1);
		}

		String notificationSrevice = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager =
    		(NotificationManager) ApplicationManager.getContext().getSystemService(notificationSrevice);

    	if (mNotificationManager != null) {
    		
    		// The same Notification and RemoteViews are re-posted, so the icon and title from
    		// create() are kept.
    		mNotificationManager.cancel(notificationRef);
            mNotificationManager.notify(notificationRef, mNotification);
    	}
    }

    /**
     * remove current notification from the lists
     */
    public void remove() {

    	Log.i(LOG_TAG, "Remove() invoked.");

        String notificationSrevice = Context.NOTIFICATION_SERVICE;
    	NotificationManager  mNotificationManager =
    		(NotificationManager) ApplicationManager.getContext().getSystemService(notificationSrevice);

    	if (mNotificationManager != null) {
    		
			mNotificationManager.cancel(notificationRef);
    	}

    	mRemoteViews = null;
    	mPendingIntent = null;
    	mNotification  = null;
    }

    
    private String chop(Context c, String notificationText) {
    	
		String s = notificationText;

		int allowedNotificationItemLeng =
			ConfigResourceUtil.getInt(
				c, R.string.STR_NOTIFICATION_BAR_ITEM_LENGTH);
		int len = notificationText.length();

		// With a limit of 20, a 25 character text becomes its first 20 characters plus "...", 23
		// in all. Text at or under the limit is unchanged.
		if (len > allowedNotificationItemLeng) {
			
			s = notificationText.substring(0, allowedNotificationItemLeng) + "...";
		}
		return s;
	}
}
