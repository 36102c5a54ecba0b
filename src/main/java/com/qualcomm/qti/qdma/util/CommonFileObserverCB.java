/*
 * Callback that gets each file event with its path and the observer's client ID.
 */
package com.qualcomm.qti.qdma.util;

public interface CommonFileObserverCB {

	public abstract void eventCBMethod(int event, String path, String clientID);
}
