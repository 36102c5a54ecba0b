package com.qualcomm.qti.innodme;

/**
 * Callbacks invoked by DMEngine through DMEFacade.
 */
public interface IDMECallback {

    /**
     * Report the session status.
     *
     * @param statusCode   Status code.
     * @param param        Context dependent of the DMengine. UTF8 string.
     */
    void reportStatus(int statusCode, byte[] param);

    /**
     * The common factor of all callbacks, it is intended to separate the control function
     * from each type of application callback. These callbacks are synchronous.
     *
     * @param prop a method name
     * @param cmd parameter for the property
     * @param param in UTF8 string form.
     */
    byte[] devCtl(String prop, String cmd, byte[] param);

    /**
     * Display user dialog based on the SyncML definition.
     */
    byte[] displayAlert(short alertType,
            String prompt, String[] items, String defResp, int minDT, int maxDT, int maxLen,
            short it, short et);

    /**
     * Display a FUMO user dialog with the update package details.
     */
    byte[] displayAlert_Fumo(short alertType,
            String prompt, String[] items, String defResp, int minDT, int maxDT, int maxLen,
            short it, short et,
            String alertDesc, String updatePkgName, String vendorName,
            String DDDesc, int updateTime, int pkgSize, int pkgSeverity);

    /**
     * Handle a QDMA file transfer request.
     */
    int QDMAFileTransferer(String execUri, String dmCorr, String selectedIdxs, byte[] pcb);
}
