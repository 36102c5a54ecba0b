package com.qualcomm.qti.qdma.app;

import com.qualcomm.qti.innodme.util.Log;

import java.io.Serializable;

/**
 * This Class holds all the data related to Active Session
 * */

public class ActiveSessionInfo implements Cloneable, Serializable {

    /**
     * Every field here is filled in through setActiveSessionInfo() and setActiveSessionPkgInfo().
     * clone() relies on those same two setters, so a new field must also be copied there.
     */
    private static final String LOG_TAG = "ActiveSessionInfo";

         /**
	 * serialVersionUID
	 */
	 public static final long serialVersionUID =
         "*$0com.qualcomm.qti.qdma.app.ActiveSessionInfo0$*".hashCode();

    /**
     * Constant for Registration
     */
    public static final int RUNNABLE = 1;

    /**
     * Constant for Registration
     */
    public static final int STARTED = 2;

    /**
     * Constant for Registration
     */
    public static final int IO_SENT1 = 3;

    /**
     * Constant for Registration
     */
    public static final int IO_SENTn = 4;

    /**
     * Constant for Registration
     */
    public static final int IO_RECEIVED = 5;

    /**
     * Constant for Registration
     */
    public static final int COMPLETED = 6;

    /**
     * Constant for Valid State
     */
    public static final int STATE_UNKNOWN = -1;

    /**
     * Constant for Valid State
     */
    public static final int STATE_RUNNABLE = 0;

    /**
     * Constant for Valid Operation
     */
    public static final int OPERATION_UNKNOWN = -1;

    /**
     * Constant for Valid Operation
     */
    public static final int ACTION_CHECK_FOR_UPDATE = 1;

    /**
     * Constant for Valid Operation
     */
    public static final int ACTION_DWNLD = 2;

    /**
     * Constant for Valid Operation
     */
    public static final int ACTION_UPDATE = 3;

    /**
     * Constant for Valid Operation
     */
    public static final int ACTION_UPDATE_FINISHED = 4;

    /**
     * Constant for sub state
     */
    public static final int ACTION_CHECK_FOR_UPDATE_STATE_CHECKING = 1;

    /**
     * Constant for sub state
     */
    public static final int ACTION_CHECK_FOR_UPDATE_STATE_ERROR = 2;

    /**
     * Constant for sub state
     */
    public static final int ACTION_CHECK_FOR_UPDATE_STATE_USER_CANCELLED = 3;

    /**
     * Constant for sub state
     */
    public static final int ACTION_CHECK_FOR_UPDATE_STATE_DEVICE_UP_TO_DATE = 4;

    /**
     * Constant for sub state
     */
    public static final int ACTION_CHECK_FOR_UPDATE_STATE_AVAILABLE = 5;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_DWNLD_DESCRIPTOR_RECEIVED = 2;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_STARTED = 1;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_PRGRS = 3;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_PAUSED = 4;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_ERROR = 5;

    /**
     * Constant for sub state
     */
    public static final int ACTION_DWNLD_STATE_DONE = 7;
    /**
     * CANCELLED is 6 and DONE is 7, the reverse of the order they are declared in. Compare
     * download sub-states by value, never by position.
     */
    public static final int ACTION_DWNLD_STATE_CANCELLED = 6;

    /**
     * Update sub-states run 1 to 9. They overlap numerically with the check and download
     * sub-states, so read them together with the action.
     */
    public static final int ACTION_UPDATE_STATE_PKG_VERIFY_FAILED = 1;

    public static final int ACTION_UPDATE_STATE_PKG_VERIFY_SUCCESS = 2;

    public static final int ACTION_UPDATE_STATE_WAITING_FOR_CNFRM = 3;

    public static final int ACTION_UPDATE_STATE_DEFFERED = 4;

    public static final int ACTION_UPDATE_STATE_CANCELLED = 5;

    public static final int ACTION_UPDATE_STATE_STARTED = 6;

    public static final int ACTION_UPDATE_STATE_FAILED = 7;

    public static final int ACTION_UPDATE_STATE_SUCCESS = 8;

    public static final int ACTION_UPDATE_STATE_FINISHED = 9;
    /**
     * Session type unknown.
     */
    public static final int PKG_SEVERITY_UNKNOWN = -1;

    /**
     * Session type optional.
     */
    public static final int PKG_SEVERITY_OPTIONAL = 101;

    /**
     * Session type mandatory.
     */
    public static final int PKG_SEVERITY_MANDATORY = 201;
    // descirbes how the download is being done
    /** Download happens over unknown network, that is, one that matches none of
     * the categories described*/
    public static final int DOWNLOAD_NETWORK_UNKNOWN = -1;
    /** Download happens over WIFI network */
    public static final int DOWNLOAD_NETWORK_WIFI = 1;
    /** Download happens over a cellular data network e.g. 3G, GPRS, etc. */
    public static final int DOWNLOAD_NETWORK_MOBILE = 2;

    /**
     * data associated
     */
    private int sessionType = 0;
 // Session Type
    private int sessionInitiator = 0; // Device or User Initiated
    /**
     * Stored by reference, never copied. A clone shares this same array with its source.
     */
    private byte[] data = null; // Package data,
    /**
     * -1 equals STATE_UNKNOWN until setActiveSessionInfo() or setState() runs.
     */
    private int state = -1; // This current state of a particular session
    private int action = -1;
    private int dmSessionState = 1; // state of the DM Session
    private int serviceStartID = -1;
    private String prompt = null;
    private String description = null;
    private String updatePkgName = null;
    private String vendorName = null;
    private int updateTime = -1;
    private int pkgSize = -1;
    private int errorCode = -1;
    /**
     * -1 equals PKG_SEVERITY_UNKNOWN. It changes only through setPkgSeverity() or a session type
     * of 6 or 7.
     */
    private int packageSeverity = -1;

    /**
     * -1 equals DOWNLOAD_NETWORK_UNKNOWN until setDownloadNetwork() is called.
     */
    private int downloadNetwork = -1;

    /**
     * Default Constructor
     *
     */
    public ActiveSessionInfo() {

    }

    /**
     * Populates the session info; session types 6 and 7 set the optional
     * and mandatory package severity.
     *
     * @param pkgData
     *            - Package Data
     * @param type
     *            - Session Type
     * @param state
     *            - Session State
     * @param serviceStartID
     * @param sessionInit
     *            - Session Initiator
     * @throws ApplicationException
     */
    public void setActiveSessionInfo(final byte[] pkgData, final int type,
	    final int state, final int serviceStartID, final int sessionInit)
	    throws ApplicationException {
    // Keeps the caller's array. Later writes to it through the original reference show up here.
    this.data = pkgData;
    // Any type other than 6 or 7 leaves packageSeverity as it was; it is not reset to unknown.
    if (type == 6)
        packageSeverity = ActiveSessionInfo.PKG_SEVERITY_OPTIONAL;
    else if (type == 7)
        packageSeverity = ActiveSessionInfo.PKG_SEVERITY_MANDATORY;
    this.sessionType = type;
    this.state = state;
    this.serviceStartID = serviceStartID;
    this.sessionInitiator = sessionInit;
    }

    /**
     * This method allows to populate Package Info
     *
     * @param desc
     *            - Object (Session req) Description
     * @param prompt
     * @param updatePkgName
     * @param vendorName
     * @param updateTime
     * @param pkgSize
     */
    public void setActiveSessionPkgInfo(final String desc,
	    final String prompt, final String updatePkgName,
	    final String vendorName, final int updateTime, final int pkgSize) {
	// A null argument stays null. A non-null string is stored as a new String instance.
	this.prompt = (prompt != null) ? new String(prompt) : null;
	this.updatePkgName = (updatePkgName != null) ? new String(updatePkgName)
		: null;
	this.vendorName = (vendorName != null) ? new String(vendorName) : null;
	this.updateTime = updateTime;
	this.pkgSize = pkgSize;
    this.description = (desc != null) ? new String(desc) : null;
    }

    public void setSessionInitiator(final int val) {
    sessionInitiator = val;
    }

    public int getSessionInitiator() {
    return sessionInitiator;
    }

    public void setPkgSeverity(final int severity) {
    packageSeverity = severity;
    }

    public int getPkgSeverity() {
    return packageSeverity;
    }

    public void setDMSessionState(final int state) {
    dmSessionState = state;
    }

    public int getDMSessionState() {
    return dmSessionState;
    }

    public void setAction(final int val) {
    action = val;
    }

    public int getAction() {
    return action;
    }

    public void setErrorCode(final int errcode) {
    errorCode = errcode;
    }

    public int getErrorCode() {
    return errorCode;
    }

    public String getDescription() {
	return description;
    }

    public String getPrompt() {
	return prompt;
    }

    public String getUpdatePkgName() {
	return updatePkgName;
    }

    public String getVendorName() {
	return vendorName;
    }

    public int getUpdateTime() {
	return updateTime;
    }

    public int getPkgSize() {
	return pkgSize;
    }

    public byte[] getData() {
	return data;
    }

    public int getSessionType() {
	return sessionType;
    }

    public void setSessionType(final int type) {
	sessionType = type;
    }

    /**
     * Synchronized on this, like clone(), so a state change cannot land while clone() is reading
     * state.
     */
    public synchronized void setState(final int st) {
	state = st;
    }

    public int getState() {
	return state;
    }

    public int getserviceStartID() {
	return serviceStartID;
    }

    public int getDownloadNetwork() {
    return downloadNetwork;
    }

    public void setDownloadNetwork(final int ni) {
    this.downloadNetwork = ni;
    }

    /**
     * This function show all the ActiveSessionInfo details on console.
     * This functinality is useful for Debugging
     */
    public void activeSessionDescription() {

    Log.v(LOG_TAG, "ActiveSession Info Description :\n");
    Log.v(LOG_TAG, "sessionType : " + sessionType);
    // This prints the array's identity, not its bytes.
    Log.v(LOG_TAG, "data : " + data);
    Log.v(LOG_TAG, "state : " + state);
    Log.v(LOG_TAG, "action : " + action);
    Log.v(LOG_TAG, "serviceStartID : " + serviceStartID);
    Log.v(LOG_TAG, "sessionInitiator : " + sessionInitiator);
    Log.v(LOG_TAG, "prompt : " + prompt);
    Log.v(LOG_TAG, "description : " + description);
    Log.v(LOG_TAG, "updatePkgName : " + updatePkgName);
    Log.v(LOG_TAG, "vendorName : " + vendorName);
    Log.v(LOG_TAG, "updateTime : " + updateTime);
    Log.v(LOG_TAG, "pkgSize : " + pkgSize);
    Log.v(LOG_TAG, "packageSeverity :" + packageSeverity);
    Log.v(LOG_TAG, "dmSessionState :" + dmSessionState);
    Log.v(LOG_TAG, "downloadNetwork:" + downloadNetwork);
    }

    /**
     * Clone ActiveSessionInfo
     *
     * @return the clone of ActiveSessionInfo
     */

    @Override
    public synchronized Object clone() {
	// The copy is rebuilt through the setters instead of super.clone(). Any field left out below
	// keeps its default value in the clone.
	try {
	    final ActiveSessionInfo activeSessionInfo = new ActiveSessionInfo();

	    // This passes the same data array, so source and clone share the bytes.
	    activeSessionInfo.setActiveSessionInfo(this.data, this.sessionType,
		    this.state, this.serviceStartID, this.sessionInitiator);

        activeSessionInfo.setActiveSessionPkgInfo(this.description,
                this.prompt, this.updatePkgName, this.vendorName, this.updateTime, this.pkgSize);
        activeSessionInfo.action = this.action;
        activeSessionInfo.errorCode = this.errorCode;
        // Must run after setActiveSessionInfo(). That call may have just overwritten severity for
        // type 6 or 7, and this restores the source's actual value.
        activeSessionInfo.packageSeverity = this.packageSeverity;
        activeSessionInfo.dmSessionState = this.dmSessionState;
        activeSessionInfo.downloadNetwork = this.downloadNetwork;
       return activeSessionInfo;
	} catch (Exception e) {
	    e.printStackTrace();
	    Log.v(LOG_TAG, e.toString());
	}

	// Reached only if the copy throws, in which case callers get null instead of an exception.
	return null;
    }
}
