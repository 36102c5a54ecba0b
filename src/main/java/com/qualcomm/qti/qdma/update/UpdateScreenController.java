package com.qualcomm.qti.qdma.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.defer.ACDeferException;
import com.qualcomm.qti.qdma.defer.Deferrer;
import com.qualcomm.qti.qdma.util.ForegroundScreen;

/**
 * UpdateScreenController contains the code that initially decides if it
 * is appropriate to show the update screen or not. If the update screen is to
 * be displayed, then this class calls the UpdateScreenLauncher utility to
 * display the actual screen.
 * 
 */

public class UpdateScreenController implements IUpdateScreenShowPolicy {

    private final String LOG_TAG = "UpdateScreenController";
    private Context mContext;
    private ApplicationManager appMgr;
    private UpdateManager updateMgr;
    private IUpdateScreenShowPolicy mUpdateScreenShowPolicy;

    /**
     * Uses this controller as its own show policy and looks up the
     * UpdateManager through the ApplicationManager.
     */
    public UpdateScreenController(Context aContext) {
        Log.d(LOG_TAG, "UpdateScreenController::UpdateScreenController++");

        // The checks below call the handlers through this field, so by default this object's own
        // overrides run. Only this field decides which policy answers.
        mUpdateScreenShowPolicy = this;

        mContext = aContext;

        // The application object must be an ApplicationManager for this cast. If appMgr is null,
        // updateMgr stays null: calls then count as inactive, and the no-home and active-call
        // handlers do nothing.
        appMgr = (ApplicationManager) mContext.getApplicationContext();
        if (null != appMgr) {
            updateMgr = appMgr.updateManager();
        }

        Log.d(LOG_TAG, "UpdateScreenController::UpdateScreenController--");
    }

    /**
     * Implement the code that actually runs the IUpdateScreenShowPolicy
     * according to the context of the home screen and phone call state.
     */
    public int doShowUpdateScreen() {

        // aResult is never reassigned, so every path returns 0, including the early emergency-mode
        // return.
        int aResult = 0;

        Log.d(LOG_TAG, "UpdateScreenController::doShowUpdateScreen++");

        // Emergency call mode is checked before anything else. In that mode the update is only
        // deferred, and neither screen nor call state is examined.
        if (EmergencyCallModeListener.state) {
            // emergency call mode is ON
            mUpdateScreenShowPolicy.handleEmergencyCallMode();
            return aResult;
        }
        else {
            // emergency call mode is OFF

            if (ForegroundScreen.isHomeScreen(mContext)) {
                // If a call is in progress then dont launch the update screen
                // just yet. Instead, wait for the call.
                if (isPhoneCallActive(mContext)) {
                    mUpdateScreenShowPolicy.handleIsActivePhoneCallUnderway();
                }
                else {
                    mUpdateScreenShowPolicy.handleIsHomeScreen();
                }
            }
            else {
                if (isPhoneCallActive(mContext)) {
                    mUpdateScreenShowPolicy.handleIsActivePhoneCallUnderway();
                }
                else {
                    mUpdateScreenShowPolicy.handleNoHomeNoPhone();
                }
            }
        }

        Log.d(LOG_TAG, "UpdateScreenController::doShowUpdateScreen--");
        return aResult;
    }

    /**
     * Helper function to determine if any phone call is active
     */
    private boolean isPhoneCallActive(Context aContext) {

        boolean aResult = false;
        // Without an UpdateManager no call is reported, so the update screen may launch or be
        // posted even during a call.
        if (null != updateMgr) {
            aResult = updateMgr.isPhoneCallActive();
        }
        else {
            Log.d(LOG_TAG, "UpdateScreenController::isPhoneCallActive :"
                    + " updateMgr was null, so returning false");
        }

        return aResult;
    }

    /**
     * Public entry point. It behaves exactly like doShowUpdateScreen.
     */
    public int showUpdateScreen() {
        return doShowUpdateScreen();
    }

    /**
     * Implement the code that handles the case when the home screen is not
     * in front and there is no active phone call.
     */
    @Override
    public int handleNoHomeNoPhone() {

        Log.d(LOG_TAG, "UpdateScreenController::handleNoHomeNoPhone++");
        if (null != updateMgr) {
            // post the delay message to the service handler
            UpdateLocalService service = (UpdateLocalService) mContext;
            Handler h = service.getServiceHandler();
            if (null != h) {
                Message newMsg = new Message();
                newMsg.what = 201;
                newMsg.arg1 = 202;
                h.sendMessage(newMsg);
            }

        }

        Log.d(LOG_TAG, "UpdateScreenController::handleNoHomeNoPhone--");

        return 0;
    }

    /**
     * Implement the code that handles the case when a phone call has
     * finished.
     */
    @Override
    public void handlePhoneCallFinished() {

        Log.d(LOG_TAG, "UpdateScreenController::handlePhoneCallFinished++");

        // launch the update LUI
        UpdateScreenLauncher.showUpdateScreen(mContext);

        Log.d(LOG_TAG, "UpdateScreenController::handlePhoneCallFinished--");
    }

    /**
     * Implement the code that handles the case when the present front-activity
     * is the home-screen and there is no active phone call.
     */
    @Override
    public void handleIsHomeScreen() {

        Log.d(LOG_TAG, "UpdateScreenController::handleIsHomeScreen++");

        // launch the update LUI
        UpdateScreenLauncher.showUpdateScreen(mContext);

        Log.d(LOG_TAG, "UpdateScreenController::handleIsHomeScreen--");
    }

    /**
     * Implement the code that handles the case when there is an active phone
     * call in progress
     */
    @Override
    public void handleIsActivePhoneCallUnderway() {

        Log.d(LOG_TAG, "UpdateScreenController::handleIsActivePhoneCallUnderway++");

        if (null != updateMgr) {
            // delay the update screen
            updateMgr.delayUpdateDisplay(10);
        }

        Log.d(LOG_TAG, "UpdateScreenController::handleIsActivePhoneCallUnderway--");
    }

    /**
     * Implement the code that handles the case when the emergency call is
     * active in progress
     */
    @Override
    public void handleEmergencyCallMode() {

        Log.d(LOG_TAG, "UpdateScreenController::handleEmergencyCallMode++");

        // A failed defer is only printed. The method returns normally and no update screen is
        // launched.
        Deferrer deferMgr = appMgr.deferrer();
        if (null != deferMgr) {
            try {
                deferMgr.defer();
            }
            catch (ACDeferException e) {
                e.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "UpdateScreenController::handleEmergencyCallMode--");

    }
}
