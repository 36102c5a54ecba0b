package com.qualcomm.qti.qdma.update;

/**
 * These are callbacks that a policy implements, one for each condition that decides whether the
 * update screen may be shown now.
 */
public interface IUpdateScreenShowPolicy {

    //This interface is defining the APIs to handle various scenarios
    //for e.g.
    //1. Emergency call mode
    //2. Phone call is underway
    //3. Current Screen is Home

    public int handleNoHomeNoPhone();

    public void handlePhoneCallFinished();

    public void handleEmergencyCallMode();

    public void handleIsHomeScreen();

    public void handleIsActivePhoneCallUnderway();
}
