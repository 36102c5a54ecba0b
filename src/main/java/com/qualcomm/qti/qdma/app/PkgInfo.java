package com.qualcomm.qti.qdma.app;

import java.io.Serializable;
import java.util.Date;

/**
 * This class is data of Package Information object
 *
 */
public class PkgInfo implements Serializable {
    private static final String LOG_TAG = "PkgInfo";
    /**
     * String.hashCode is defined by the language, so this value is the same on every JVM. Changing
     * the string changes the UID, and PkgInfo objects serialized earlier no longer load.
     */
    public static final long serialVersionUID = "*$0com.qualcomm.qti.qdma.app.PkgInfo0$*".hashCode();
    public static final int SW_UPDATE_STATUS_SUCCESS = 1;
    public static final int SW_UPDATE_STATUS_FAIL = 2;
    public static final int SW_UPDATE_STATUS_PENDING = 3;
    public static final int SW_UPDATE_STATUS_NOHISTORY = 4;

    /**
     * -1 marks a failure code or package size that has not been set.
     */
    public static final int UNKNOWN = -1;

    /**
     * A new object reports no history until a status is set.
     */
    int updateStatus = SW_UPDATE_STATUS_NOHISTORY;
    int updateFailureCode = UNKNOWN;
    int updatePkgSize = UNKNOWN;
    String clientVersion = null;
    String pkgDescription = null;
    Date lastUpdateDate = null;

    public PkgInfo() {
    }

    /**
     * Set Package Information object
     * @param newClientVersion
     * @param newStatus
     * @param newUpdateDate
     * @param newFailureCode
     * @param newDesc
     * @param newUpdatePkgSize
     */
    public void setPackageInfo(String newClientVersion, int newStatus, Date newUpdateDate,
                               int newFailureCode, String newDesc, int newUpdatePkgSize) {
        // Overwrites all six fields at once. No value is checked, so the status need not be one of
        // the SW_UPDATE_STATUS constants.
        clientVersion = newClientVersion;
        updateStatus = newStatus;
        lastUpdateDate = newUpdateDate;
        updateFailureCode = newFailureCode;
        pkgDescription = newDesc;
        updatePkgSize = newUpdatePkgSize;
    }

    @Override
    public String toString() {
        // updatePkgSize is not part of this text.
        return "clientVersion :" + clientVersion + "\n"
                + "updateStatus :" + updateStatus + "\n"
                + "lastUpdateDate :" + lastUpdateDate + "\n"
                + "updateFailureCode :" + updateFailureCode + "\n"
                + "pkgDescription :" + pkgDescription + "\n";
    }

    public String getPkgDescription() {
        return pkgDescription;
    }

    /**
     * get Update Status
     * @return the update status
     */
    public int getUpdateStatus() {
        return updateStatus;
    }

    /**
     * get Update Failure Code
     * @return the update failure code
     */
    public int getUpdateFailureCode() {
        return updateFailureCode;
    }

    /**
     * set Update Status
     * @param aUpdateStatus
     */
    public void setUpdateStatus(int aUpdateStatus) {
        updateStatus = aUpdateStatus;
    }

    /**
     * Set Update Failure Code
     * @param aUpdateFailureCode
     */
    public void setUpdateFailureCode(int aUpdateFailureCode) {
        updateFailureCode = aUpdateFailureCode;
    }

    /**
     * Get Update Package Size
     * @return the update package size
     */
    public int getUpdatePkgSize() {
        return updatePkgSize;
    }

    /**
     * Set Update Package Size
     * @param aUpdatePkgSize
     */
    public void setUpdatePkgSize(int aUpdatePkgSize) {
        updatePkgSize = aUpdatePkgSize;
    }

    /**
     * Get client version
     * @return the client version
     */
    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Set client Version
     * @param version
     */
    public void setClientVersion(String version) {
        clientVersion = version;
    }

    /**
     * Get update date
     * @return the last update date
     */
    public Date getUpdateDate() {
        return lastUpdateDate;
    }
}
