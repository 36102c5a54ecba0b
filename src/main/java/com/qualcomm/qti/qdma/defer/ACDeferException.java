/*
 * A Throwable subclass that keeps an IWiFiController in a private field and has no getter.
 */
package com.qualcomm.qti.qdma.defer;

public class ACDeferException extends Throwable{
    private IWiFiController mWiFiController;
    public ACDeferException(IWiFiController aWifiController) {
        super();
        mWiFiController = aWifiController;
    }

}
