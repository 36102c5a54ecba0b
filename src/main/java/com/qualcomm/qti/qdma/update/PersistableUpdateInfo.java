/*
 * Holds four boolean flags about a pending update in a Serializable form: show the update screen,
 * show a notification, apply pending, and an apply tag. The constructor and reset both set every
 * flag to false. Every other method reads or writes exactly one flag, and the update-screen
 * accessors also log its value.
 */
package com.qualcomm.qti.qdma.update;

import com.qualcomm.qti.innodme.util.Log;

import java.io.Serializable;

public class PersistableUpdateInfo implements Serializable {

    /**
     * The version id is the hash of the fully qualified class name, so moving or renaming the
     * class changes it, and previously serialized instances no longer deserialize.
     */
    public static final long serialVersionUID =
            PersistableUpdateInfo.class.getName().hashCode();

    /**
     * Being static, this is not part of the serialized form.
     */
    private static String LOG_TAG = "PersistableUpdateInfo";

    // The field names are part of the serialized form; do not rename them.
    private boolean mShowUpdateScreen;
    private boolean mShowNotification;
    private boolean mApplyUpdateIsPending;

    private boolean mApplyUpdateTag;

    public PersistableUpdateInfo(){

        Log.v(LOG_TAG, "PersistableUpdateInfo Constructor called");
        mShowUpdateScreen = false;
        mShowNotification = false;
        mApplyUpdateIsPending = false;
        mApplyUpdateTag = false;
    }

    /**
     * Clears an existing object back to the constructor's defaults, so it must gain any flag the
     * constructor gains.
     */
    public void reset(){
        mShowUpdateScreen = false;
        mShowNotification = false;
        mApplyUpdateIsPending = false;
        mApplyUpdateTag = false;
    }

    public void enableShowUpdateScreen(){
        mShowUpdateScreen = true;
        Log.v(LOG_TAG, "enableShowUpdateScreen(): mShowUpdateScreen is :"+ mShowUpdateScreen);
    }

    public void disableShowUpdateScreen(){

        mShowUpdateScreen = false;
        Log.v(LOG_TAG, "disableShowUpdateScreen(): mShowUpdateScreen is :"+ mShowUpdateScreen);
    }

    public void setShowNotification(boolean tag) {

        mShowNotification = tag;
    }

    public boolean getShowNotification() {

        return mShowNotification;
    }

    /*
    * Either update screen or Notification is displayed based
    * on this boolean
    */
    public boolean getShowUpdateScreen() {

        Log.v(LOG_TAG, "getShowUpdateScreen(): mShowUpdateScreen is :"+ mShowUpdateScreen);
        return mShowUpdateScreen;
    }

    public void setApplyUpdateIsPending(boolean tag) {

        mApplyUpdateIsPending = tag;
    }

    public boolean getApplyUpdateIsPending() {

        return mApplyUpdateIsPending;
    }

    public boolean getApplyUpdateTag() {

        return mApplyUpdateTag;
    }

    public void setApplyUpdateTag(boolean tag) {

        mApplyUpdateTag = tag;
    }
}
