/*
 * An activity that shows one device-management alert. It reads the alert's parameters from the
 * launch intent or any later intent, builds a UIAlert of the requested type, then displays it,
 * beeps and initialises it. The IDMActivityController callbacks only store the last button and the
 * last response. Those values are sent to the native engine in onDestroy, so the activity reports
 * once however it ends: through removeActivity, through the REMOVE_DMALERT_ACTIVITY broadcast, or
 * through the system. While alive, it is registered as the application manager's current activity.
 */
package com.qualcomm.qti.qdma.ui.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.NotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public  class DMAlertActivity extends Activity implements IDMActivityController
{
    private ApplicationManager mAppMgr = null;

    private static final String LOG_TAG = "DMAlertActivity";

    /**
     * Fallback display time in seconds, used when the alert gives no maximum display time (maxDT
     * of 0).
     */
    private static final int DEFAULT_ALERT_SECS = 60;
    private RemoveActivityListener listener = null;

    /**
     * Values submitted in onDestroy. If no callback arrives, the button stays 0 and the response
     * stays null.
     */
    private long        lAlertUniqueID;
    private UIAlert     iUIAlert;
    private int         iWhichButtonClicked;
    private String      iResponse;

    /**
     * The launch intent takes the same path as intents delivered later through onNewIntent.
     */
    private void processMyIntent() {
        Intent initIntent = getIntent();
        if (initIntent != null)
            doOnNewIntent( initIntent );
    }

    final protected void onNewIntent(Intent argIntent) {
        doOnNewIntent(argIntent);
    }

    /**
     * Only called for choice alerts. The items array must be non-null there.
     */
    Vector<String> stringArrayToVector(String[] stringArray)
    {
        List<String> list = Arrays.asList(stringArray);
        return new Vector<String>(list);
    }

    final protected void doOnNewIntent(Intent argIntent)
    {
        // A missing element type defaults to an alert. Progress and wait types are not handled by
        // this method.
        int uiElementType = argIntent.getIntExtra(DMConfiguration.DME_UI_ELEMENT_TYPE_EXTRA_KEY, DMConfiguration.UI_ELEMENT_TYPE_ALERT);
        boolean displayFlag = true;
        if(uiElementType == DMConfiguration.UI_ELEMENT_TYPE_ALERT)
        {
            Intent in = argIntent;
            // The intent must carry this bundle, because every alert field below is read from it.
            Bundle b = in.getBundleExtra("com.qualcomm.qti.qdma.ui.alert.UIAlertParams");
            // Each new intent overwrites the ID, so onDestroy submits a response only for the
            // latest alert.
            lAlertUniqueID = b.getLong("id");
            short alertType = b.getShort("type");
            String prompt = b.getString("prompt");
            String[] items = b.getStringArray("items");
            String dResp = b.getString("defResp");
            int minDT = b.getInt("minDT");
            int maxDT = b.getInt("maxDT");
            int maxLen = b.getInt("maxLen");
            short it = b.getShort("it");
            short et = b.getShort("et");
            Log.i(LOG_TAG, "Alert type:" + alertType);
            Log.i(LOG_TAG, "Alert prompt:" + prompt);
            Log.i(LOG_TAG, "Alert choices:" + items);
            Log.i(LOG_TAG, "Default response:" + dResp);
            Log.i(LOG_TAG, "Minimum display time:" + minDT);
            Log.i(LOG_TAG, "Maximum display time:" + maxDT);
            Log.i(LOG_TAG, "Maximum input:" + maxLen);
            Log.i(LOG_TAG, "Input type:" + it);
            Log.i(LOG_TAG, "Input echo:" + et);

            iUIAlert = new UIAlert(this,alertType);

            if (iUIAlert == null)
            {
                Log.w(LOG_TAG,"can NOT create UIAlert object.........................");
                return;
            }

            iUIAlert.setMinTimeOut(minDT);
            // Worked examples: maxDT 0 with minDT 10 gives 60 for both the maximum and the
            // timeout. maxDT 0 with minDT 90 gives 90 for both. maxDT 120 gives 120 regardless of
            // minDT.
            iUIAlert.setMaxtimeOut(maxDT == 0 ? Math.max(minDT, DEFAULT_ALERT_SECS) : maxDT);

            if(maxDT == 0)
            {
                iUIAlert.setTimeOut(minDT >= DEFAULT_ALERT_SECS ? minDT : DEFAULT_ALERT_SECS);
            }
            else
            {
                iUIAlert.setTimeOut(maxDT);
            }

            iUIAlert.setPrompt(prompt);


            // Display and confirm alerts need only the default response. Text input also needs the
            // length, input type and echo type, and choice alerts need the item list. Any other
            // type is not shown.
            switch(alertType)
            {
                case DMConfiguration.UIALERT_DISPLAY :
                case DMConfiguration.UIALERT_CONFIRM :
                {
                    iUIAlert.setDefaultResponse(dResp);
                }
                break;
                case DMConfiguration.UIALERT_TEXTINPUT :
                {
                    iUIAlert.setDefaultResponse(dResp);
                    iUIAlert.setMaxInputLength(maxLen);
                    iUIAlert.setTextInputType(it);
                    iUIAlert.setEchoType(et);
                }
                break;
                case DMConfiguration.UIALERT_SINGLECHOICE :
                case DMConfiguration.UIALERT_MULTICHOICE :
                {
                    iUIAlert.setDefaultResponse(dResp);
                    Vector<String> v = stringArrayToVector(items);
                    iUIAlert.setItems(v);
                }
                break;
                default :
                {
                    Log.i(LOG_TAG, "no UI support for the alert");
                    displayFlag = false;
                }
            }

            if (displayFlag)
            {
                // Order: display the alert, beep, then initialise it.
                iUIAlert.display(this);
                NotificationManager.beep(this);
                iUIAlert.init();
            }

        }

    }
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        listener = new RemoveActivityListener();
        // Registered before anything else, so the removal broadcast can finish this activity.
        // onDestroy unregisters it.
        registerReceiver(listener, new IntentFilter("com.qualcomm.qti.qdma.REMOVE_DMALERT_ACTIVITY"));

        // Must run before any content is set, and content is set later by processMyIntent through
        // display.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Turns the screen on, shows the alert over the lock screen, dismisses the keyguard and
        // blurs what lies behind.
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        ((Activity)this).getWindow().addFlags(flags);

        mAppMgr = (ApplicationManager) getApplicationContext();
        if (mAppMgr == null)
        {
        	Log.v(LOG_TAG, "mAppMgr is NULL...so no use of showing SDM alert");
        	finish();
        	return;
        }

        Log.v(LOG_TAG, "Set DMAlertActivity as current activity in ApplicationManager......");
        mAppMgr.setCurrentActivity(this);


        processMyIntent();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG,"onResume");
        // Forwards resume to the alert, if one was created.
        if(iUIAlert != null)
            iUIAlert.resume();
    }

    protected void onPause()
    {
        Log.i(LOG_TAG,"onPause()");
        super.onPause();
    }

    protected void onStop()
    {
        Log.i(LOG_TAG,"onStop()");
        super.onStop();
    }

    /**
     * Finishing here leads to onDestroy, which submits the response.
     */
    private class RemoveActivityListener extends BroadcastReceiver
    {
        private static final String LOG_TAG ="RemoveActivityListener" ;

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.i(LOG_TAG,"CheckForUpdateEventListener received event");
            DMAlertActivity.this.finish();
        }
    }

    /**
     * Stores the value only. The last click before onDestroy is the one submitted.
     */
    public void onButtonClick(int aWhichButtonClicked) {
        iWhichButtonClicked = aWhichButtonClicked;
    }

    public void responseSelected(String response) {
        iResponse = response;
    }

    public void removeActivity() {
        Log.i(LOG_TAG,"removeActivity()");
        finish();
    }

    /**
     * Unregisters the receiver, deletes the alert and clears the current activity. Only then does
     * it submit the ID, the button (cast to a byte) and the response.
     */
    @Override
    public void onDestroy()
    {
        Log.i(LOG_TAG,"onDestroy()");
        super.onDestroy();
        if (listener != null)
        {
            unregisterReceiver(listener);
            listener = null;
            Log.v(LOG_TAG, "Check for update dialog dismissed, unregistered the listener.");
        }
        if(iUIAlert != null)
            iUIAlert.delete();

        Log.v(LOG_TAG, "Set NULL as currnt activity in ApplicationManager......");
        mAppMgr.setCurrentActivity(null);
        mAppMgr = null;

        DMENativeInterface.submitAlertResponse(lAlertUniqueID, (byte)iWhichButtonClicked, iResponse);
    }
}
