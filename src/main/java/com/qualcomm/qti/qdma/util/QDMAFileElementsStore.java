/*
 * Keeps the last timestamp for each client id in two entries of PersistentStore, one for downloads
 * and one for uploads, chosen by the type argument. Both public methods first read the whole map
 * of the chosen entry through persistGetLastTSData. storeTSData then changes that map in memory
 * and writes all of it back. It calls add when the client id was not yet in the map and replace
 * otherwise. Each client id maps to an inner map that keys the timestamp by the same client id.
 * Persistence errors are logged and swallowed, so a failed read looks like an empty store.
 */
package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QDMAFileElementsStore {
	private static final String LOG_TAG = "QDMAFileElementsStore";
	
	/**
	 * Single shared instance, created eagerly when the class loads and returned by getmInstance.
	 */
	private static QDMAFileElementsStore mInstance = new QDMAFileElementsStore();
	
	public static QDMAFileElementsStore getmInstance() {
		return mInstance;
	}
	
	/**
	 * Type codes for the public methods: 0 selects the download entry, while 1 and any other value
	 * select the upload entry.
	 */
	public static final int downloadType = 0;
	public static final int uploadType = 1;
	public void storeTSData(String clientid, String timestamp, int type) throws IOException {
		Log.i(LOG_TAG, "storeTSData clientid : "+clientid+" / timestamp : "+timestamp + " / type : "+type);
		
		boolean storeNewTS = false;
		Map<String, Map<String, String>> storeData = null;
		// The cast assumes the stored object is the nested map this class writes; null means there
		// is no entry or the read failed.
		storeData = (Map<String, Map<String, String>>)persistGetLastTSData(type);
		
		if(storeData == null){
			storeData = new HashMap<String, Map<String, String>>();
		}
		
		Map<String, String> tsExistStore = null;
		
		// Example: storing client "a" with "100" into an empty store gives {a={a=100}} and goes
		// through add; storing "a" again with "200" updates the same inner map to {a={a=200}} and
		// goes through replace.
		if(storeData.containsKey(clientid)){
			tsExistStore = storeData.get(clientid);
		}else{
			tsExistStore = new HashMap<String, String>();
			storeData.put(clientid, tsExistStore);
			storeNewTS = true;
		}
		tsExistStore.put(clientid, timestamp);
		
		// The boolean results of the write helpers are not checked, so a failed write only shows
		// in the log.
		if(storeNewTS)
			persistAddLastTSData(storeData, type);
		else
			persistReplaceLastTSData(storeData, type);
	}
	
	public String getTSData(String clientid, int type) throws IOException {
		Log.i(LOG_TAG, "getTSData clientid : "+clientid + " / type : "+type);
		Map<String, Map<String, String>> storeData = null;
		storeData = (Map<String, Map<String, String>>)persistGetLastTSData(type);
		
		if(storeData == null){
			return null;
		}
		
		// Returns null both when nothing is stored for the type and when the client id is absent.
		if(storeData.containsKey(clientid)){
			Map<String, String> tsdata = storeData.get(clientid);
			String ret = tsdata.get(clientid).toString();
			Log.i(LOG_TAG, "getTSData ret : "+ret);
			return ret;
		}else{
			return null;
		}
	}
	
	/**
	 * Writes the map under the resource id chosen by type; returns true on success, or false after
	 * logging an ApplicationException.
	 */
	private boolean persistAddLastTSData(Object addObj, int type) {
    	boolean ret = false;
    	Throwable appException = null;
		try {
			if(type == downloadType)
				PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID, addObj);
			else
				PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID, addObj);
	    	ret = true;
		} catch (ApplicationException appException1) {
			appException = appException1;
		}
    	
    	if (appException != null) {
    		Log.e(LOG_TAG, appException.toString());
		}
    	return ret;
    }
	
	/**
	 * Same as persistAddLastTSData, but overwrites the existing entry through
	 * PersistentStore.replace.
	 */
	private boolean persistReplaceLastTSData(Object addObj, int type) {
    	boolean ret = false;
    	Throwable appException = null;
		try {
			if(type == downloadType)
			PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID, addObj);
			else
				PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID, addObj);
	    	ret = true;
		} catch (ApplicationException appException1) {
			appException = appException1;
		}
    	
    	if (appException != null) {
    		Log.e(LOG_TAG, appException.toString());
		}
    	return ret;
    }
	
	/**
	 * Deletes the entry for the given type, with the same type mapping and error handling as the
	 * other helpers.
	 */
	private boolean persistRemoveLastTSData(int type) {
    	boolean ret = false;
    	Throwable appException = null;
		try {
			if(type == downloadType)
			PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID);
			else
				PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID);
	    	ret = true;
		} catch (ApplicationException appException1) {
			appException = appException1;
		}
    	
    	if (appException != null) {
    		Log.e(LOG_TAG, appException.toString());
		}
    	return ret;
    }
	
	/**
	 * Reads the entry for the given type; returns null if PersistentStore.get throws
	 * ApplicationException, after logging it.
	 */
	private Object persistGetLastTSData(int type) {
		Object getResponseObj = null;
    	Throwable appException = null;
		try {
			if(type == downloadType)
			getResponseObj = PersistentStore.get(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreResID);
			else
				getResponseObj = PersistentStore.get(QDMAFileTransferContants.serialVersionUIDForQDMAFileElementsStoreUpResID);
		} catch (ApplicationException appException1) {
			appException = appException1;
		}
    	
    	if (appException != null) {
    		Log.e(LOG_TAG, appException.toString());
		}
    	return getResponseObj;
    }
}
