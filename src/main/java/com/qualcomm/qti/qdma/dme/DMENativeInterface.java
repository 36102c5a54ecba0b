/*
 * Bridges the native management engine, whose library the static initializer loads, and the
 * Android application. Java calls go out through DMEFacade, and the engine calls back into devCtl,
 * reportStatus, displayAlert, displayAlert_Fumo and QDMAFileTransferer through the IDMECallback
 * registered at class load. initDME must run first: it stores the application context that almost
 * every other method uses, creates the alert queue map, loads configuration and prepares the
 * working directory before starting the engine. The callbacks track session progress by writing
 * action, state and error code into the shared active session through setActiveSessState, and they
 * drive the progress bar service with Intents. displayAlert blocks the engine's thread until
 * submitAlertResponse hands over the user's answer.
 */
package com.qualcomm.qti.qdma.dme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.IDMECallback;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ActiveSessionInfo;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.hb.http.HttpImplementation;
import com.qualcomm.qti.qdma.hb.http.IHttpInterface;
import com.qualcomm.qti.qdma.job.QDMAJobEventHandler;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.system.EventsManager;
import com.qualcomm.qti.qdma.ui.CheckWifi;
import com.qualcomm.qti.qdma.ui.NotifyingDownloadProgressBarService;
import com.qualcomm.qti.qdma.ui.alert.SDMUnLockerActivity;
import com.qualcomm.qti.qdma.uploader.UploaderFile;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.uploader.UploaderService;
import com.qualcomm.qti.qdma.util.BatteryLevel;
import com.qualcomm.qti.qdma.util.CensusData;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.NotificationManager;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.ScreenOn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is Java wrapper for the DME engine. All calls from Java to native DME are aggregated in this class.
 */
public class DMENativeInterface {
    private final static String LOG_TAG = "DMENativeInterface";

    public static final int IPTH_NETWORK_TYPE_UNKNOWN = 0;
    public static final int IPTH_NETWORK_TYPE_GPRS = 1;
    public static final int IPTH_NETWORK_TYPE_EDGE = 2;
    public static final int IPTH_NETWORK_TYPE_UMTS = 3;
    public static final int IPTH_NETWORK_TYPE_CDMA = 4;
    public static final int IPTH_NETWORK_TYPE_EVDO_0 = 5;
    public static final int IPTH_NETWORK_TYPE_EVDO_A = 6;
    public static final int IPTH_NETWORK_TYPE_1xRTT = 7;
    public static final int IPTH_NETWORK_TYPE_HSDPA = 8;
    public static final int IPTH_NETWORK_TYPE_HSUPA = 9;
    public static final int IPTH_NETWORK_TYPE_HSPA = 10;
    /**
     * Keys under which startProgBarActivity and notifyProgBarActivity put their values in the
     * progress bar Bundle; those methods write the same strings as literals.
     */
    public static final String IPTH_PROGBAR_TOTAL = "total";
    public static final String IPTH_PROGBAR_TYPE = "progress_type";

    /**
     * The first four keys and the Wi-Fi flag key are looked up in Config by initDME, and
     * DEVICE_CERTS_ZIP_FILE by displayAlert_Fumo. The two version tags are instead keys in the
     * device-protected SharedPreferences that checkAssetsVersion compares against the installed
     * package.
     */
    private static final String DME_MODE               = "CooperativeMode";
    private static final String WORKING_DIR            = "WorkingDirectory";
    private static final String TREE_STORAGE           = "TreeStorageId";
    private static final String RECOVERY_STORAGE       = "RecoveryStorageId";
    private static final String DME_CODE_VERSION_TAG   = "DME_CODE_VERSION_TAG";
    private static final String DME_NAME_VERSION_TAG   = "DME_NAME_VERSION_TAG";
    private static final String DEVICE_CERTS_ZIP_FILE  = "DeviceCertsZipFile";
    private static final String CHECK_WIFI_REQUIRED_FLAG  = "CheckWifiRequired";
    /**
     * Set by initDME from the CheckWifiRequired setting; Boolean.parseBoolean gives false for a
     * missing value or any text other than "true" in any case.
     */
    private static boolean      isCheckWifiRequired = false;
    /**
     * Maps the id of each thread blocked in displayAlert to the queue its answer arrives on.
     * Hashtable is synchronized, so the engine thread and the UI thread that calls
     * submitAlertResponse can use it at the same time. initDME creates a fresh, empty map on every
     * call.
     */
    private static Hashtable<Long, SynchronousQueue<byte[]>> queUIAlerts;
    /**
     * Holder created by accuireCPU when a workflow starts and dropped by releaseCPU when the
     * workflow completes or the engine exits.
     */
    private static ScreenOn mScreenOn = null;
    /**
     * Set by initDME; the callbacks and public helpers cast its application context to
     * ApplicationManager, so they depend on initDME having run.
     */
    protected static Context mApplicationContext = null;
    /**
     * Callback handle read from the engine when the FUMO progress bar first appears; it is passed
     * back with the pause event when the download has to wait for Wi-Fi.
     */
    public static byte aCancelFumoCallback[] = null;
    private static byte aNotifyUserResponseCallback[] = null;
    /**
     * Two-byte status decoded at DMSESSION_COMPLETED and kept until WORKFLOW_COMPLETED reads it
     * and resets it to 0.
     */
    private static int dmSessionCompletedStatus = 0;
    /**
     * -1 means no code is pending. Any value of 0 or more is copied into the session's error code
     * by every setActiveSessState call until it is reset.
     */
    private static int fumoCompletionCode = -1;
    /**
     * Package versionName, read again by the static initializer, isExtendedVersion and
     * checkAssetsVersion, so it holds whatever the last of them read.
     */
    private static String mAppNameVersion = null;
    /**
     * Set by checkAssetsVersion when a version change wiped the working directory while fumo.txt
     * was still present.
     */
    private static boolean mAppVersionchanged = false;
    private static String mSharedPreferences = "SharedPreferences";
    
    /**
     * findIgnoreCase compares names against this list without regard to case, so
     * deleteFilesFromDir keeps, say, "Session.TXT" as well as "session.txt".
     */
    private static String mPreserveFiles[] = // files in this list are preserved across application upgrades
            {
                    "fumo.txt",
                    "updateStatus.txt",
                    "dme_log.txt",
                    "dme_main.bak",
                    "downloadTime.txt",
                    "download_descriptor.txt",
                    "ipthdl_context",
                    "ipthdl_context.bak",
                    "session.txt"
            };
    
    /**
     * Used only by initDME, so two initialisations cannot overlap; the callbacks do not take it.
     */
    private static ReentrantLock lock = new ReentrantLock();


    /** Client ID of the embargo list. */
    private static final String embargoesListClientID = "100";

    /**
     * Receives every "HTTP" command that the engine sends through devCtl.
     */
    private final static HttpImplementation httpDME = HttpImplementation.getInstance();

    static {

        // The library is "qdma" unless the versionName starts with "QDMA-EXT", in which case it is
        // "qdma-ext". The context comes from ApplicationManager because a static initializer runs
        // before any static method, so mApplicationContext is still null here.
        String lib_name = "qdma";
        PackageManager manager = ApplicationManager.getContext().getPackageManager();
        try {
            mAppNameVersion = manager.getPackageInfo(ApplicationManager.getContext().getPackageName(), 0).versionName;
            
            if (mAppNameVersion == null) {
                Log.e(LOG_TAG, "app name version is null");
            } else {
                if(mAppNameVersion.startsWith("QDMA-EXT")) {
                    lib_name = "qdma-ext";
                }
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
        }

        try {
            Log.d(LOG_TAG, "Trying to load " + lib_name + ".so");
            System.loadLibrary(lib_name);
        } catch (Throwable ule) {
            ule.printStackTrace();
            Log.e(LOG_TAG, "ERROR: Failed loading DME native libraries");
        }

        // Callbacks from the native library
        IDMECallback dmecb = new IDMECallback() {
            @Override
            public byte[] devCtl(String tag, String arg, byte[] param) {
                return DMENativeInterface.devCtl(tag, arg, param);
            }

            @Override
            public void reportStatus(int status, byte[] param) {
                DMENativeInterface.reportStatus(status, param);
            }

            @Override
            public byte[] displayAlert(short type, String prompt, String[] items, String defResp, int minDT,
                    int maxDT, int maxLen, short it, short et) {
                return DMENativeInterface.displayAlert(type, prompt, items, defResp, minDT, maxDT, maxLen, it, et);
            }

            @Override
            public byte[] displayAlert_Fumo(short type, String prompt, String[] items, String defResp, int minDT,
                    int maxDT, int maxLen, short it, short et, String AlertDesc, String updtPkgName,
                    String vendorName, String DDDesc, int pkgLength, int pkgSize, int pkgSeverity) {
                return DMENativeInterface.displayAlert_Fumo(type, prompt, items, defResp, minDT, maxDT, maxLen, it, et,
                        AlertDesc, updtPkgName, vendorName, DDDesc, pkgLength, pkgSize, pkgSeverity);
            }
            
            @Override
            public int QDMAFileTransferer(String execURI, String correlator, String selectedList, byte aQDMAFileTransferCB[]) {
                return DMENativeInterface.QDMAFileTransferer(execURI, correlator, selectedList, aQDMAFileTransferCB);
            }                  
        };
        // Registers the callbacks once per class load, before any engine call made through this
        // class.
        DMEFacade.registerDmeCallback(dmecb);

    }


    /** Last progress percentage sent to the progress bar service, so the same value is not sent twice */
    protected static int lastPercentage = 0;


    /** Get device UUID */
    private static UUID mDeviceUUID = null;
    /** Callback for QDMA File delivery scenario*/
    private static byte aQDMAFileTransferResponseCallback[] = null;
    
    /**
     * Creates the dropbox download and upload directories when they are missing. Owner-only read,
     * write and execute bits are set only when mkdirs succeeded. Any exception is logged and
     * ignored, so initDME goes on without the directories.
     */
    private static void verifyFileDeliveryDropbox(){
		try {
			File down_dir = Dropbox.getInstance().getDownloadDirectory();
			if(!down_dir.exists()) {
				boolean result = down_dir.mkdirs();
				if(result) {
					down_dir.setReadable(true, true);
					down_dir.setWritable(true, true);
					down_dir.setExecutable(true, true);
				}
				Log.i(LOG_TAG, "verifyFileDeliveryDropbox: try to create dir " + down_dir.getAbsolutePath() + " result: " + result);
			}
			
			File up_dir = Dropbox.getInstance().getUploadDirectory();
			if(!up_dir.exists()) {
				boolean result = up_dir.mkdirs();
				if(result) {
					up_dir.setReadable(true, true);
					up_dir.setWritable(true, true);
					up_dir.setExecutable(true, true);
				}
				Log.i(LOG_TAG, "verifyFileDeliveryDropbox: try to create dir " + up_dir.getAbsolutePath() + " result: " + result);
			}
		} catch(Exception e) {
			Log.w(LOG_TAG, "verifyFileDeliveryDropbox: " + e.toString());
		}
	}

    /**
     * Same scheme for the dropbox configuration directory: create it if missing, set owner-only
     * bits on success, and only log failures.
     */
    private static void verifyConfInDropbox(){
        try {
            File etc_dir = Dropbox.getInstance().getConfDirectory();
            if(!etc_dir.exists()) {
                boolean result = etc_dir.mkdirs();
                if(result) {
                    etc_dir.setReadable(true, true);
                    etc_dir.setWritable(true, true);
                    etc_dir.setExecutable(true, true);
                }
                Log.i(LOG_TAG, "verifyConfInDropbox: try to create dir " + etc_dir.getAbsolutePath() + " result: " + result);
            }
        } catch(Exception e) {
            Log.w(LOG_TAG, "verifyConfInDropbox: " + e.toString());
        }
    }

    /**
     * Returns false when assets cannot be copied, and otherwise returns the engine's own result.
     * The steps run in order: settings and the working directory are resolved first, then the
     * directory is wiped on a version change, checked against the assets, given its dropbox
     * folders, and refilled with any missing asset files before the engine starts.
     */
    public static boolean initDME(Context appContext) {
        try {
            // Taken inside the try, and the finally block releases it on every return path,
            // including the early false return.
            lock.lock();
            mApplicationContext = appContext;
            queUIAlerts = new Hashtable<Long,SynchronousQueue<byte[]>>();
            // Loads the initial XML settings before any Config lookup, because WORKING_DIR, the
            // Wi-Fi flag and the storage ids are all read from them.
            Config.getInstance().updateSettings(mApplicationContext,R.xml.initial_config);
            // The same name serves as the asset folder that holds the tree files and as the name
            // of the private working directory.
            String rd = Config.getInstance().get(WORKING_DIR);
            // Context.getDir creates the private directory if it does not exist yet.
            File wd = mApplicationContext.getDir(rd, Context.MODE_PRIVATE);
            isCheckWifiRequired = Boolean.parseBoolean(Config.getInstance().get(CHECK_WIFI_REQUIRED_FLAG));
            // Read the configuration
            Config.initConfig(mApplicationContext);
            // Prepare the device
            checkAssetsVersion(wd);
            verifyTreeIntegrity(rd, wd);
            verifyFileDeliveryDropbox();
            verifyConfInDropbox();
            // checkAssets runs last, so it copies fresh asset files into whatever the earlier
            // steps deleted; if copying fails, the engine is not started.
            if(checkAssets(wd,rd) == false)
                return false;
            Log.i(LOG_TAG, "=== initEngineNative ===");
            Log.i(LOG_TAG, "DME Working directory: " + wd.getAbsolutePath());
            // Cooperative mode is on only when the setting parses as "true".
            boolean coopMode = Boolean.parseBoolean(Config.getInstance().get(DME_MODE));
            return DMEFacade.initEngineNative(coopMode, wd.getAbsolutePath(), Config.getInstance().get(TREE_STORAGE),
                    Config.getInstance().get(RECOVERY_STORAGE));
        } finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Compares each tree file in the asset folder with the copy in the working directory. The
     * first file that is missing or too short makes the method wipe the directory, keeping only
     * the preserved names, so checkAssets can copy clean versions. An empty working directory is
     * left alone, because checkAssets will fill it. Only when every file passes are leftover
     * ".tre.tmp" files deleted.
     */
    private static void verifyTreeIntegrity(String assetsTreePath, File appTreeFilesDirectory)
    {
    	try
    	{
	    	Log.i(LOG_TAG, "*****    Verify DME tree integrity    *****");
	    	
	    	// Invalid arguments only log a warning and skip the check; initDME continues either
	    	// way.
	    	if ((assetsTreePath == null) || 
	    			(assetsTreePath.length() <= 0) || 
	    			(appTreeFilesDirectory == null) || 
	    			(!appTreeFilesDirectory.exists()))
	    	{
	    		Log.w(LOG_TAG, "verifyTreeIntegrity : INVALID ARGUMENTS.");
	    		return;
	    	}
	    	
			AssetManager assets = mApplicationContext.getAssets();
			String [] fileNameList = assets.list(assetsTreePath);
			List<String> listOfTreeFilesFromAssets = Arrays.asList(fileNameList);
			List<String> listOfTreeFilesFromApplicationTree = Arrays.asList(appTreeFilesDirectory.list());
			Log.i(LOG_TAG, "File list from Assets : " + listOfTreeFilesFromAssets.toString());
			Log.i(LOG_TAG, "File list from Application Tree directory : " + listOfTreeFilesFromApplicationTree.toString());
			
			// A fresh directory has nothing to compare; checkAssets will copy every asset into it.
			if (listOfTreeFilesFromApplicationTree.size() <= 0)
			{
				Log.i(LOG_TAG, "No files in application tree.");
				return;
			}
			
			Log.i(LOG_TAG, "Assets Path : " + assetsTreePath + ". Application Tree path : " + appTreeFilesDirectory.getAbsolutePath());
			
			// For example, an asset "a.tre" of 1000 bytes with a 900-byte copy fails the check,
			// and the whole directory is cleared.
			for(String fileName : listOfTreeFilesFromAssets)
	    	{
	    		if (!isApplicationTreeFileIsGood(appTreeFilesDirectory, assetsTreePath, fileName))
	    		{
	    			Log.w(LOG_TAG, "verifyTreeIntegrity : Tree corrupted or does not exist delete application tree and reload from assets.");
	    			// ".tre.tmp" files are not on the preserve list, so this wipe removes them
	    			// too.
	    			deleteFilesFromDir(appTreeFilesDirectory);
	    			return;
	    		}
	    	}
			
			// clean up existing tree tmp file
			if (appTreeFilesDirectory.exists())
			{
				// Reached only when every asset file passed; leftover temporary tree files are
				// deleted here.
				for (File eachfile : appTreeFilesDirectory.listFiles())
				{
					if (eachfile.getName().endsWith(".tre.tmp"))
					{
						Log.i(LOG_TAG, "verifyTreeIntegrity-Tree's temp file existing:" + eachfile.getName());
						eachfile.delete();
					}
				}
			}
    	}
    	catch (IOException e)
    	{
    		Log.w(LOG_TAG, "verifyTreeIntegrity : " + e.toString());
    	}
    }

    /**
     * A tree file counts as good when its working copy exists and is at least as long as the
     * asset, whose size is taken from available() on the opened asset stream. A longer copy also
     * passes. Any exception, including a failure to open the asset, yields false, and so does a
     * failure to close the stream, since the outer catch also covers the inner finally.
     */
    private static boolean isApplicationTreeFileIsGood(File appTreeFilesDirectory, String assetsTreePath, String treeFileName)
    {
    	InputStream fileFromAssets = null;
    	try
    	{
    		try
    		{
	    		Log.v(LOG_TAG, "Check if application tree file is good for use. File Name : " + treeFileName);
		    	if ((treeFileName == null) || 
		    			(treeFileName.length() <= 0) || 
		    			(appTreeFilesDirectory == null) || 
		    			(!appTreeFilesDirectory.exists()) || 
		    			(assetsTreePath == null) || 
		    			(assetsTreePath.length() <= 0))
		    	{
		    		return false;
		    	}
		    	
		    	AssetManager assets = mApplicationContext.getAssets();
		    	File appTreeFile = new File(appTreeFilesDirectory, treeFileName);
		    	// File is used only to join the folder and the name into the relative path
		    	// "folder/name" that AssetManager.open expects.
		    	File assetsTreeFile = new File(assetsTreePath, treeFileName);
		    	fileFromAssets = assets.open(assetsTreeFile.getPath());
		    	
		    	if (fileFromAssets == null)
				{
					Log.w(LOG_TAG, "appTreeFile == null || assetsTreeFile == null");
					return false;
				}
		    	
		    	if (!appTreeFile.exists())
		    	{
		    		Log.w(LOG_TAG, "appTreeFile does not exists.");
		    		return false;
		    	}
		    	
		    	Log.v(LOG_TAG, "Get file lengths.");
		    	long appTreeFileLength = appTreeFile.length();
				long assetsTreeFileLength = fileFromAssets.available();
				String logMessage = String.format("Tree file : %s. Assets File Size : %d. Application Tree file size  : %d. \n",
						treeFileName, assetsTreeFileLength, appTreeFileLength);
				Log.v(LOG_TAG, logMessage);
				
				// For example, a 2048-byte asset with a 2048- or 4096-byte copy passes, while a
				// 1024-byte copy fails.
				if (appTreeFileLength < assetsTreeFileLength)
				{
					Log.w(LOG_TAG, "appTreeFile size is not correct.");
					return false;
				}
		    	
				Log.v(LOG_TAG, "File is good to use.");
				return true;
    		}
    		finally
    		{
    			if (fileFromAssets != null)
    			{
    				fileFromAssets.close();
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		Log.w(LOG_TAG, "appTreeFile size is not correct. Exception : " + e.toString());
    		return false;
    	}
    }
    
	/**
	 * Reads versionName again on each call and overwrites mAppNameVersion. The result is true only
	 * for names starting with "QDMA-EXT", the same rule the static initializer uses to choose the
	 * library. A null name or any exception gives false.
	 */
	public static boolean isExtendedVersion(){		
        PackageManager manager = ApplicationManager.getContext().getPackageManager();
        
        try {
            mAppNameVersion = manager.getPackageInfo(ApplicationManager.getContext().getPackageName(), 0).versionName;
            
            if (mAppNameVersion == null) {
                Log.e(LOG_TAG, "app name version is null");
				return false;			
            } else {
                return(mAppNameVersion.startsWith("QDMA-EXT"));
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
        }
		return false;
	}

    /**
     * This method will completely shutdown the DME.
     */
    public static void exitEngine() {
        Log.i(LOG_TAG,"=== exitEngineNative ===");
        // After the native shutdown, the CPU hold taken at workflow start is released, in case no
        // WORKFLOW_COMPLETED status arrived.
        DMEFacade.exitEngineNative();
        releaseCPU();
    }

    /**
     * This method starts a new session.
     */
    public static void startSession(int sessType, byte[] aCallBack)
    {
        Log.i(LOG_TAG,"=== startSessionNative === sessionType=" + sessType);
        // The engine receives aCallBack unchanged; it is opaque to the Java side.
        DMEFacade.startSessionNative(sessType, aCallBack);
        Log.i(LOG_TAG,"=== startSessionNative done ===");
    }

    /**
     * This method returns number of sessions currently in progress.
     */
    public static int numberOfSessions() {
        // Returns 0 instead of calling into the engine while ApplicationManager reports that the
        // engine is not initialized.
        ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        
        if(appMgr.isDMEInitialzed() == true)
            return DMEFacade.numberOfSessionsNative();
        else
            return 0;            
    }

    /**
     * This method sends an event to the target session.
     */
    public static void postEvent(int iEventType, byte[] aCallBack) {

        ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();

        // The event is passed to the engine only after initialization. The progress bar events
        // first update the session state and the progress service; any other event type goes
        // straight to the engine.
        if(appMgr.isDMEInitialzed() == true) {
            
            if (iEventType == DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE) {
                // pause
                setActiveSessState(-1, 4);
                Intent pInt = new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class);
                pInt.putExtra("com.qualcomm.qti.qdma.PROGRESS_BAR_PAUSE_CMD",true);
                mApplicationContext.startService(pInt);
            } else if (iEventType == DMEConstants.IPTH_EVENT_PROGRESSBAR_CANCEL) {
                // cancel
                setActiveSessState(-1, 6);
                mApplicationContext.stopService(new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class));
            } else if (iEventType == DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME) {
                // resume
                Intent pInt = new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class);
                pInt.putExtra("com.qualcomm.qti.qdma.PROGRESS_BAR_PAUSE_CMD",false);
                mApplicationContext.startService(pInt);
                setActiveSessState(-1, 3);
            }
            Log.i(LOG_TAG, "Post event: " + iEventType);
            DMEFacade.postEventNative(iEventType,aCallBack);
        }
        Log.i(LOG_TAG, "Post event:completed");
    }
    
    public static void notifyUserResponse(String DisplayType, int ButtonType) {
        // Only ButtonType and the stored callback reach the engine; DisplayType is not forwarded.
        DMEFacade.notifyUserResponseNative(ButtonType, aNotifyUserResponseCallback);
    }

    /** Get the DME build number */
    public static String getBuildInfo() {
        return DMEFacade.getBuildInfoNative();

    }

    /** Get the firmware version */
    public static String getFwV() {
        return DMEFacade.getFwVNative();

    }

    /**
     * Tree node paths read through mtreeGetNative. VALUE_PACKAGE_NAME is appended to the update
     * package folder when devCtl handles a recovery reboot.
     */
    private static final String URI_PKG_LONG_DESCRIPTION = "./ManagedObjects/FUMO/Ext/LongDescription";
    private static final String URI_PKG_WIFI_ONLY = "./ManagedObjects/FUMO/Ext/WiFiOnly";
    private static final String VALUE_PACKAGE_NAME  = "/ipth_package.bin";
    public static String getPkgLongDescription(){
        return DMEFacade.mtreeGetNative(URI_PKG_LONG_DESCRIPTION);
    }

    public static String getPkgWiFiOnlyFlag() {
        return DMEFacade.mtreeGetNative(URI_PKG_WIFI_ONLY);
    }

    public static byte[] getCancelCallback(){
        // Reads the engine's current cancel callback each time, unlike aCancelFumoCallback, which
        // keeps the value from the moment the FUMO progress bar appeared.
        return DMEFacade.getCancelCallbackNative();
    }

    /************* Native synchronous call-backs block ***************************/
    private static byte[] displayAlert(short type, String displayMsg, String[] items,
            String defaultResponse, int minDispTime, int maxDispTime, int maxInputLen,
            short inputType, short echoType) {
        // One response byte, 2, serves as the default: it is returned at once for type 5, and on
        // any exception. Otherwise the array comes from submitAlertResponse, with the response
        // code in byte 0.
        byte[] ret = new byte[] { 2 };
        if (type == 5) return ret;
        Class<?> cls;
        Bundle b;
        Exception ex = null;
        Long id = null;
        try {
            // The activity class comes from the UIActivityName setting; a missing or unknown class
            // throws before any queue is registered, so only the default is returned.
            cls = Class.forName(Config.getInstance().get("UIActivityName"));
            b = new Bundle();
            // The calling thread's id becomes the key, so a thread can have only one alert open at
            // a time, and the UI must return this "id" to submitAlertResponse.
            id = Thread.currentThread().getId();
            b.putLong("id", id);
            b.putShort("type", type);
            if (displayMsg != null)
                b.putString("prompt", displayMsg);
            if (items != null)
                b.putStringArray("items", items);
            if (defaultResponse != null)
                b.putString("defResp", defaultResponse);
            // Zero or negative display times are left out of the Bundle rather than sent as
            // values.
            if (minDispTime > 0)
                b.putInt("minDT", minDispTime);
            if (maxDispTime > 0)
                b.putInt("maxDT", maxDispTime);
            // The length, input type and echo type extras are added only for text input alerts.
            if (type == DMEConstants.IPTH_UIALERT_TEXTINPUT) {
                b.putInt("maxLen", maxInputLen);
                b.putShort("it",inputType);
                b.putShort("et",echoType);
            }
            SynchronousQueue<byte[]> que = new SynchronousQueue<byte[]>();
            // The queue is registered before the activity starts, so even an immediate answer from
            // the UI finds it.
            queUIAlerts.put(id, que);
            // Generate Intent...
            Intent in;
            // On a locked screen the unlocker activity is launched with the same extra instead of
            // the configured class.
            if(ScreenOn.isItLocked(mApplicationContext) == true)
                in = new Intent(mApplicationContext,SDMUnLockerActivity.class);
            else
                in = new Intent(mApplicationContext,cls);
                
            in.putExtra("com.qualcomm.qti.qdma.ui.alert.UIAlertParams", b);
            // A new task flag is required when starting an activity from a non-Activity context
            // such as the application context.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mApplicationContext.startActivity(in);
            // Wait for user's response
            ret = que.take();
            queUIAlerts.remove(id);
        } catch (Exception nfe) {
            ex = nfe;
            // id stays null when the failure happened before registration, so there is nothing to
            // remove.
            if (id != null)
                queUIAlerts.remove(id);
        }
        if (ex != null) {
            ex.printStackTrace();
            ret = new byte[] { 2 };
        }
        return ret;
    }

    private static void accuireCPU() {
        // A new ScreenOn is created on each workflow start and replaces the previous reference.
        mScreenOn = new ScreenOn();
        mScreenOn.accuireOnlyCPU();
    }

    private static void releaseCPU() {
        // The null check makes repeated calls harmless; the second release finds no holder.
        if(mScreenOn !=null)
            mScreenOn.release();
        mScreenOn = null;
    }
    
    /**
     * Synchronized on the class, so at most one FUMO alert runs at a time. The result is one byte,
     * 1 by default, which is also returned when there is no active session. Package details,
     * verification results and update outcomes are written into the active session, and the byte
     * returned is either an error code chosen here or the result of updateActiveSession.
     */
    private static synchronized byte[] displayAlert_Fumo(short type, String displayMsg, String[] items,
            String defaultResponse, int minDispTime, int maxDispTime, int maxInputLen,
            short inputType, short echoType, String AlertDesc, String updtPkgName, String vendorName,
            String DDDesc, int pkgLength, int pkgSize, int pkgSeverity) {
        byte[] ret = new byte[] { 1 };
        ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
        if(activeSession == null)
        {
            Log.v(LOG_TAG, "activeSession is null in displayAlert_Fumo");
            return ret;
        }

        switch (type) {
            case DMEConstants.IPTH_UIALERT_DOWNLOAD_PKG_INFO:{
                Log.v(LOG_TAG, "displayAlert_Fumo alertType IPTH_UIALERT_DOWNLOAD_PKG_INFO :"+type);
                try {
                    // Stores the download descriptor details, marks the package optional and moves
                    // to state 2; the stored session's update result, narrowed to a byte, becomes
                    // the answer.
                    activeSession.setActiveSessionPkgInfo(DDDesc,displayMsg,updtPkgName,vendorName,pkgLength,pkgSize);
                    Log.v(LOG_TAG, "Package Severity set for ActiveSession : PKG_SEVERITY_OPTIONAL");
                    activeSession.setPkgSeverity(ActiveSessionInfo.PKG_SEVERITY_OPTIONAL);
                    activeSession.setState(2);    
                    ret[0] = (byte) appMgr.updateActiveSession(activeSession);
                } catch (ApplicationException appExc) {
                    Log.w(LOG_TAG, "Handled exception for ACTION DWNLD ,reason: " + appExc.toString());
                    // 3 is returned when storing the session fails.
                    ret[0] = 3;
                }
                break;
            }

            case DMEConstants.IPTH_UIALERT_PROGRESSING:
                Log.v(LOG_TAG, "displayAlert_Fumo alertType IPTH_UIALERT_PROGRESSING :"+type);
                break;
            case DMEConstants.IPTH_UIALERT_GET_LOW_PKG:
                Log.v(LOG_TAG, "displayAlert_Fumo alertType IPTH_UIALERT_GET_LOW_PKG :"+type);
                break;
            case DMEConstants.IPTH_UIALERT_UPDATE_PKG_INFO: {
                Log.v(LOG_TAG,
                        "displayAlert_Fumo alertType IPTH_UIALERT_UPDATE_PKG_INFO ACTION_UPDATE_STATE_PKG_VERIFY:"
                                + type);
            
                String pkgPath = null;
                // The package is verified only when the session is at action 2 in state 7. In
                // every other case, and after a successful verification, the session moves to
                // action 3, state 3 below.
                if ((activeSession.getAction() == 2) &&
                	    (activeSession.getState() == 7)) {
                
	                boolean recoverySystemExists = true;
	                if (recoverySystemExists) {
	                    // Verify the package with the Android RecoverySystem API.
	                        pkgPath = DMEFacade.getPkgPathNative();
	                        if (pkgPath == null) {
	                            Log.e(LOG_TAG, "getPkgPathNative returns null");
	                            // The completion code is set before setActiveSessState, so the
	                            // session records it as its error code; each failure here records
	                            // 404 and answers 7.
	                            fumoCompletionCode = 404;
	                            setActiveSessState(3, 1);
	                            ret[0] = 0x07;
	                            // Breaks nested inside the if chain leave the whole switch, which
	                            // skips the final move to state 3 below.
	                            break;
	                        } else {
	                            File pkgFile = new File(pkgPath);
	                            if (!pkgFile.exists()) {
	                                Log.e(LOG_TAG, "pkgPath does not exists");
	                                fumoCompletionCode = 404;
	                                setActiveSessState(3, 1);
	                                ret[0] = 0x07;
	                                break;
	    
	                            } else {
	                                try {
	                                    // A one-element array, so the listener can write into it;
	                                    // every progress value is sent through
	                                    // notifyProgBarActivity with type 1, which drops repeated
	                                    // values.
	                                    final byte p[] = { 0 };
	                                    startProgBarActivity(p, 1);
	                                    RecoverySystem.ProgressListener lsn = new RecoverySystem.ProgressListener() {
	                                        @Override
	                                        public void onProgress(int progress) {
	                                            // Progress values from 0 to 100 fit in a byte
	                                            // without change.
	                                            p[0] = (byte) progress;
	                                            notifyProgBarActivity(p, 1);
	                                        }
	                                    };
	
	                                    String strDeviceCertsZipFile = Config.getInstance().get(DEVICE_CERTS_ZIP_FILE);
	                                    // An empty setting gives null, which makes
	                                    // RecoverySystem.verifyPackage check against the
	                                    // platform's default certificate set; a configured path
	                                    // that does not exist is treated as an error.
	                                    File deviceCertsZipFile = TextUtils.isEmpty(strDeviceCertsZipFile)
	                                            ? null : new File(strDeviceCertsZipFile);
	                                    Log.v(LOG_TAG,
	                                            "deviceCertsZipFile " + strDeviceCertsZipFile);
	                                    if (deviceCertsZipFile != null && !deviceCertsZipFile.exists()) {
	                                        Log.e(LOG_TAG, "deviceCertsZipFile does not exists");
	                                        fumoCompletionCode = 404;
	                                        setActiveSessState(3, 1);
	                                        ret[0] = 0x07;
	                                        break;
	
	                                    } else {
	                                        Log.i(LOG_TAG, "call RecoverySystem.verifyPackage");
	                                        // Blocks until verification ends and throws
	                                        // GeneralSecurityException when the signature does not
	                                        // verify, which the catch below turns into code 402
	                                        // and the answer 6.
	                                        RecoverySystem.verifyPackage(pkgFile, lsn,
	                                                deviceCertsZipFile);
	                                    }
	
	                                } catch (IOException ioe) {
	                                    Log.e(LOG_TAG, "verifyPackage " + ioe.getMessage());
	                                    ioe.printStackTrace();
	                                    fumoCompletionCode = 402;
	                                    setActiveSessState(3, 1);
	                                    ret[0] = 0x06;
	                                    break;
	
	                                } catch (GeneralSecurityException gsec) {
	                                    Log.e(LOG_TAG, "verifyPackage " + gsec.getMessage());
	                                    fumoCompletionCode = 402;
	                                    setActiveSessState(3, 1);
	                                    ret[0] = 0x06;
	                                    break;
	
	                                }
	                                Log.v(LOG_TAG, "verifyPackage completed");
	                            }
	                        }
	                  }
                }
                Log.v(LOG_TAG,
                        "displayAlert_Fumo alertType IPTH_UIALERT_UPDATE_PKG_INFO ACTION_UPDATE_STATE_WAITING_FOR_CNFRM:"
                                + type);
                // Both the unverified path and a successful verification end here with action 3,
                // state 3, answering with the update result.
                ret[0] = (byte) setActiveSessState(3, 3);
                break;
            }

            case DMEConstants.IPTH_UIALERT_UPDATE_STATUS_FAILED: {
                Log.v(LOG_TAG, "displayAlert_Fumo alertType IPTH_UIALERT_UPDATE_STATUS_FAILED :"+type);
                // Failed and successful update outcomes set states 7 and 8 under action 3; any
                // pending completion code goes into the session at the same time.
                ret[0] = (byte)setActiveSessState(3, 7);
                break;
            }

            case DMEConstants.IPTH_UIALERT_UPDATE_STATUS_SUCCESS: {
                Log.v(LOG_TAG, "displayAlert_Fumo alertType IPTH_UIALERT_UPDATE_STATUS_SUCCESS :"+type);
                ret[0] = (byte)setActiveSessState(3, 8);
                break;
            }   

            default:
                Log.v(LOG_TAG, "displayAlert_Fumo AlertType  :"+type);
                break;
        }
        return ret;
    }

    // *************************************************************************
    public static void submitAlertResponse(long id, byte respCode, String resp) {
        try {
            byte[] ret;
            SynchronousQueue<byte[]> que = queUIAlerts.get(id);
            // If there is a response...
            if (resp != null) {
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] aResp = resp.getBytes();
                ret = new byte[aResp.length + 1];
                // Bytes from index 1 onward hold the response text; index 0 is filled with the
                // code below.
                System.arraycopy(aResp, 0, ret, 1, aResp.length);
            } else {
                ret = new byte[1];
            }
            // bld the code...
            ret[0] = respCode;

            // Drop them in a que
            if (que != null){
                que.put(ret);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // *************************************************************************
    private static void reportStatus(int iStatus, byte[] cbResponse) {

        /*
         * 1. Display Progress Bar specific status codes 2. DM session Specific
         * status codes 3. FUMO specific status codes (other than Progress Bar)
         */
        if (mApplicationContext == null) {
            Log.v(LOG_TAG, "mApplicationContext = null in reportStatus");
            return;
        }
        ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        if (mAppMgr == null) {
            Log.v(LOG_TAG, "mAppMgr = null in reportStatus");
            return;
        }
        ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
        if (activeSession == null) {
            Log.v(LOG_TAG, "activeSession = null in reportStatus");
            return;
        }

        switch (iStatus) {
            case DMEConstants.IPTH_STATUS_PROGRESSBAR_DISPLAY_FUMO: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_PROGRESSBAR_DISPLAY_FUMO :"+iStatus);
                // Type 0 marks the download bar; the cancel handle is saved at this point so a
                // later pause can be posted with it.
                startProgBarActivity(cbResponse, 0);
                aCancelFumoCallback = DMEFacade.getCancelCallbackNative();
                setActiveSessState(-1, 3);
                ActiveSessionInfo activeSess = ApplicationManager.getActiveSession();
                int sType = 0;
                int action = -1;
                if (activeSess != null)
                {
                	sType = activeSess.getSessionType();
                	action = activeSess.getAction();
                }
                
                // Only for a recovered session (type 5) that is downloading (action 2): the Wi-Fi
                // check is repeated on the first progress status, and the download pauses when the
                // package is too large or marked Wi-Fi only while no Wi-Fi is available.
                if ((sType == 5) && (action == 2)) {
                	Log.i(LOG_TAG, "Recovery for DL session..., check wifi.");
                	// For recovery, the wifi check is done on the first progress status.
                	if ((CheckWifi.doesPkgSizeExceedLimit(mApplicationContext) || CheckWifi.isPkgSetForWiFiOnly(mApplicationContext))
                			&& !NetworkStat.isWifiNetworkAvail(mApplicationContext))
                	{
                		Log.i(LOG_TAG, "pkg size exceeds limit or WiFiOnly is ON but no wifi,  pause download..");
                        postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, aCancelFumoCallback);
                	}
                }
                break;
            }

            case DMEConstants.IPTH_STATUS_FUMO_COMPLETED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FUMO_COMPLETED: "+iStatus);
                if(cbResponse != null) {
                    // Two little-endian bytes: for example {0xC8, 0x00} gives 200 + 0 * 256 = 200.
                    // The code is stored before the state update so that setActiveSessState copies
                    // it into the session.
                    fumoCompletionCode = (cbResponse[0] & 0xFF) + ((cbResponse[1] & 0xFF) * 256);
                    Log.i(LOG_TAG, "IPTH_STATUS_FUMO_COMPLETED completion code: " + fumoCompletionCode);
                    if (activeSession.getAction() == 2) {
                        Log.i(LOG_TAG, "IPTH_STATUS_FUMO_COMPLETED, download done (7) on 200, else error (5).");
                        // For a download, a code equal to IPTH_FUMO_SUCCESS moves to the done
                        // state and any other code to the error state; only an error stops the
                        // bar.
                        setActiveSessState(-1, fumoCompletionCode == DMEConstants.IPTH_FUMO_SUCCESS ? ActiveSessionInfo.ACTION_DWNLD_STATE_DONE : ActiveSessionInfo.ACTION_DWNLD_STATE_ERROR);
                        if (fumoCompletionCode != DMEConstants.IPTH_FUMO_SUCCESS) {
                            stopProgBarActivity(1, fumoCompletionCode);
                        }
                    } else if (activeSession.getAction() == 3) {
                        // For an update, state 9 is set, and the bar is stopped only when the
                        // session reads state 1.
                        setActiveSessState(-1, 9);
                        if (activeSession.getState() == 1) {
                            stopProgBarActivity(1, fumoCompletionCode);
                        }
                    }
                }
                // Cleared on every completion, with or without data, so the code is not copied
                // into later session updates.
                fumoCompletionCode = -1;
                break;
            }

            case DMEConstants.IPTH_STATUS_PROGRESSBAR_UPDATE_FUMO: {
                // Byte 0 of the engine's data is the percentage.
                notifyProgBarActivity(cbResponse, 0);
                break;
            }
            
            case DMEConstants.IPTH_STATUS_WORKFLOW_STARTED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_WORKFLOW_STARTED :"+iStatus);
                // Held from workflow start until WORKFLOW_COMPLETED or exitEngine.
                accuireCPU();
                break;
            }
            case DMEConstants.IPTH_STATUS_WORKFLOW_COMPLETED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_WORKFLOW_COMPLETED :"+iStatus);
                // Only a type 6 session at action 1, state 1 is judged here. Status 0 moves it to
                // state 4; any other status is an error that sets state 2, and status 111 first
                // sets completion code 412 so the session records it.
                if(6 == activeSession.getSessionType()) {
                    if(activeSession.getAction() == 1) {
                        if(activeSession.getState() == 1) {
                            if(dmSessionCompletedStatus == 0){
                                setActiveSessState(-1, 4);
                            }else if(true == mAppMgr.getFlagRestartFOTA() && dmSessionCompletedStatus == 0) {
                                Log.i(LOG_TAG,
                                        "mAppMgr.getFlagRestartFOTA()==true "
                                                + "DM session cancelled by application.No need to report to application,just finish the session.");
                            } else {
                                Log.e(LOG_TAG,
                                        "Error occured during DM session."
                                                + "Didnt proceed to download, dmSessionCompletedStatus="
                                                + dmSessionCompletedStatus);
                                if (dmSessionCompletedStatus == 111) {
                                    fumoCompletionCode = 412;
                                }
                                setActiveSessState(-1, 2);
                            }
                        }
                    }
                }
                // Every workflow end sets action 4, then clears both stored codes so the next
                // workflow starts clean. The 412 code set just above is still copied by this call
                // before the reset.
                setActiveSessState(4, -1);
                dmSessionCompletedStatus = 0;
                fumoCompletionCode = -1;
                releaseCPU();
                break;
            }
            case DMEConstants.IPTH_STATUS_FINALIZATION_STARTED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FINALIZATION_STARTED :"+iStatus);
                break;
            }
            case DMEConstants.IPTH_STATUS_FINALIZATION_COMPLETED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FINALIZATION_COMPLETED :"+iStatus);
                Intent serviceIntent = new Intent(mApplicationContext, ActiveCareService.class);
                // Finalization ending stops the ActiveCareService.
                mApplicationContext.stopService(serviceIntent);
                break;
            }
            case DMEConstants.IPTH_STATUS_DMSESSION_STARTED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_STARTED.");
                // The DM session info moves to 2 and the saved recovery data is removed, since a
                // new session has started; a type 6 session still in state 0 moves to action 1,
                // state 1.
                mAppMgr.updateDMSessionInfo(2);
                mAppMgr.removeSessionInfoForDMSessionRecovery();
                if(6 == activeSession.getSessionType() && activeSession.getState()==0){
                    setActiveSessState(1, 1);
                }
                break;
            }
            case DMEConstants.IPTH_STATUS_DMSESSION_COMPLETED: {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_COMPLETED :"+iStatus);
                mAppMgr.updateDMSessionInfo(6);
                if(cbResponse != null) {
                    // Decoded the same way as the FUMO code, for example {0x6F, 0x00} gives 111;
                    // WORKFLOW_COMPLETED reads it later.
                    dmSessionCompletedStatus = (cbResponse[0] & 0xFF) + ((cbResponse[1] & 0xFF) * 256);
                }
                Log.v(LOG_TAG, "dmSessionCompletedStatus ="+dmSessionCompletedStatus);
                break;
            }
            case DMEConstants.IPTH_STATUS_DMSESSION_IO_SENT:{
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_IO_SENT.");
                ActiveSessionInfo activeSessionInfo = ApplicationManager.getActiveSession();
                // Sending right after start (DM state 2) records 3; any later send, for example
                // after IO_RECEIVED set 5, records 4.
                if(activeSessionInfo.getDMSessionState() == 2){
                    mAppMgr.updateDMSessionInfo(3);
                }else{
                    mAppMgr.updateDMSessionInfo(4);
                }
                break;
            }
            case DMEConstants.IPTH_STATUS_DMSESSION_IO_RECEIVED:{
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DMSESSION_IO_RECEIVED.");
                mAppMgr.updateDMSessionInfo(5);
                break;
            }
            case DMEConstants.IPTH_STATUS_NEW_SERVER_ADDR_FAILED : {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_NEW_SERVER_ADDR_FAILED :"+iStatus);
                // A failed server address change ends the transfer service and moves the session
                // to action 4 without changing its state.
                ApplicationManager.terminateQDMATransfService();
                setActiveSessState(4, -1);
                break;
            }
            case DMEConstants.IPTH_STATUS_DOWNLOAD_STARTED : {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DOWNLOAD_STARTED :"+iStatus);
                // A download start sets action 2, state 1 and registers event 400.
                setActiveSessState(2, 1);
                EventsManager.registerEvent(400);
                break;
            }            
            case DMEConstants.IPTH_STATUS_DOWNLOAD_COMPLETED : {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DOWNLOAD_COMPLETED :"+iStatus);
                setActiveSessState(-1, 7);
                break;
            }   
            case DMEConstants.IPTH_STATUS_DOWNLOAD_ERRROR : {
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_DOWNLOAD_ERRROR :"+iStatus);
                break;
            }   
            
            case DMEConstants.IPTH_STATUS_FUMO_STARTED :{
                Log.v(LOG_TAG, "reportStatus statusCode IPTH_STATUS_FUMO_STARTED :"+iStatus);
                // The fee notice flag is cleared at FUMO start, and a type 6 session at action 1
                // moves to state 5.
                mAppMgr.setFeeNoticeFlag(false);
                if(6 == activeSession.getSessionType() && activeSession.getAction()==1) {
                    setActiveSessState(-1, 5);
                }
                break;
            }
            default:
                Log.v(LOG_TAG, "reportStatus statusCode  :"+iStatus);
                break;
        }
    }
    
    /**
     * Opens a new bar at total 0 with type p: reportStatus passes 0 and package verification
     * passes 1. Resetting lastPercentage to -1 guarantees the next update is sent. The arguments
     * are only logged.
     */
    private static void startProgBarActivity(byte[] b,int p) {
        Log.i(LOG_TAG, "Display Fumo Progress Bar: " + b + " " + p);
        lastPercentage = -1;
        Bundle bundle = new Bundle();
        bundle.putInt("total", 0);
        bundle.putInt("progress_type", p);
        // Generate Intent
        Intent in = new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class);
        in.putExtra("com.qualcomm.qti.qdma.PROGRESS_BAR", bundle);
        mApplicationContext.startService(in);
    }
    
    /**
     * Sends byte 0 as the percentage only when it differs from the last value sent; for example,
     * 37, 37, 38 produces two Intents. A null array does nothing.
     */
    protected static void notifyProgBarActivity(byte[] b,int t) {
        if(b!=null) {
            Bundle bundle = new Bundle();
            bundle.putInt("total", b[0]);
            bundle.putInt("progress_type", t);
            Log.i(LOG_TAG, "notifyProgbarActivity_Fumo:"+b[0]);
            
            if(b[0] != lastPercentage) {
                Intent in = new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class);
                in.putExtra("com.qualcomm.qti.qdma.PROGRESS_BAR", bundle);
                lastPercentage = b[0];
                mApplicationContext.startService(in);
            }

            // The beep check sits outside the duplicate check, so every report of 100 beeps.
            if (b[0] == 100) {
                Log.i(LOG_TAG, "notifyProgBarActivity_Fumo:Progress = 100%");
                Log.i(LOG_TAG, "notifyProgBarActivity_Fumo:sound alert");
                NotificationManager.beep(mApplicationContext);
            }
        }
    }

    /**
     * Linear scan with equalsIgnoreCase; s must not be null, and an empty array gives false.
     */
    private static boolean findIgnoreCase(String s, String[] a) {
        int i;
        for(i=0; i < a.length; i++) {
            if(s.equalsIgnoreCase(a[i]))
                return true;
        }
        return false;
    }

    /**
     * Deletes only the regular files directly inside path whose names are not preserved;
     * subdirectories and their contents stay. listFiles returns null on an I/O error, in which
     * case nothing is deleted. A failed delete is logged and the loop continues.
     */
    private static void deleteFilesFromDir(File path) {
        if(path.exists()) {
            File[] files = path.listFiles();
            if(files == null) {
                Log.e(LOG_TAG, "deleteFilesFromDir - need to check security policies or permission");
                return;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory() == false) {
                    if(findIgnoreCase(files[i].getName(), mPreserveFiles) == false) {
                        boolean b = files[i].delete();
                        if(!b)
                            Log.e(LOG_TAG, "Failed to delete file '" +files[i].getAbsolutePath() +"' / '" +files[i].getName() + "'");
                    }
                }
            }
        }
    }
    
    /**
     * fumo.txt is on the preserve list, so it survives the wipe in checkAssetsVersion, and its
     * presence there marks that an update record outlived the version change.
     */
    private static boolean checkFumoExists(File wd) {
    	File fil = new File(wd, "fumo.txt");
		
    	if (fil.exists()) {
    		Log.v(LOG_TAG, "checkFumoExists: fumo.txt exists");
    		return true;
    	} else
    		Log.v(LOG_TAG, "checkFumoExists: fumo.txt does not exists");
		
    	return false;
    }

    /**
     * Compares the installed versionName and long version code with the values stored at the last
     * start. A first run (null name, code -1) or any difference wipes the working directory except
     * the preserved files, removes the persistent store, saves the new pair, and flags the change
     * when fumo.txt remains. Any exception is only logged, and initialization continues.
     */
    private static void checkAssetsVersion(File wd) {
    	PackageManager manager = mApplicationContext.getPackageManager();
        long mAppCodeVersion;

        try {
            mAppNameVersion = manager.getPackageInfo(mApplicationContext.getPackageName(), 0).versionName;
            
            if (mAppNameVersion == null) {
                Log.e(LOG_TAG, "appp name version is null");
            } else {
                mAppCodeVersion = manager.getPackageInfo(mApplicationContext.getPackageName(), 0).getLongVersionCode();

                // Device-protected storage can be read before the user unlocks the device, so the
                // check also works during direct boot.
                Context directBootContext = mApplicationContext.createDeviceProtectedStorageContext();

                SharedPreferences settings = directBootContext.getSharedPreferences(mSharedPreferences, 0);

                String dmeNameVersion = settings.getString(DME_NAME_VERSION_TAG, null);
                long dmeCodeVersion = settings.getLong(DME_CODE_VERSION_TAG, -1L);

                Log.i(LOG_TAG, "New dme code version " + mAppCodeVersion + " name version " + mAppNameVersion);
                Log.i(LOG_TAG, "Old dme code version " + dmeCodeVersion + " name version " + dmeNameVersion);

                // Both the name and the code must match to skip the wipe; for example, the same
                // name with a new code still wipes.
                if (!(dmeNameVersion != null && dmeNameVersion.equals(mAppNameVersion)
                    && (dmeCodeVersion == mAppCodeVersion))) {
                    deleteFilesFromDir(wd);
                    PersistentStore.removeDataBase();

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(DME_NAME_VERSION_TAG, mAppNameVersion);
                    editor.putLong(DME_CODE_VERSION_TAG, mAppCodeVersion);

                    Log.i(LOG_TAG, "Saved new dme code version " + mAppCodeVersion + " name version " + mAppNameVersion);
                    // commit writes synchronously, so the new versions are stored before initDME
                    // continues.
                    editor.commit();
                    
                    if (checkFumoExists(wd) == true)
                    	setAppVersionchanged(true);
                }
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getMessage());
        }        
    }

    /**
     * Copies each asset file from folder rd into wd when wd has no file of that name; existing
     * files are left untouched, so this relies on the earlier checks to delete bad copies. Any
     * exception returns false, and initDME then does not start the engine.
     */
    private static boolean checkAssets(File wd, String rd) {
        try {
            AssetManager am = mApplicationContext.getAssets();
            String[] al = am.list(rd);
            for (int i = 0; i < al.length; i++) {
                File fil = new File(wd, al[i]);
                if (!fil.exists()) {
                    File af = new File(rd, al[i]);
                    InputStream is = am.open(af.getPath());
                    byte[] buf;
                    try {
                        // The asset is read in one read call, into a buffer sized by available().
                        int size = is.available();
                        buf = new byte[size];
                        is.read(buf);
                    } finally {
                        is.close();
                    }
                    FileOutputStream fos = new FileOutputStream(fil);
                    try {
                        fos.write(buf);
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "checkAssets():" + ex.toString());
            return false;
        }
        return true;
    }
    
    /**
     * Stops the progress bar service; src and err are only logged.
     */
    private static void stopProgBarActivity(int src, int err) {
        Log.i(LOG_TAG, "stopProgBarActivity: " + src + " " + err);
        mApplicationContext.stopService(new Intent(mApplicationContext,NotifyingDownloadProgressBarService.class));
    }

    /**
     * Maps slash-prefixed tags such as "/Brand" to the matching CensusData getter. Only tag is
     * used. Any other tag gives null, which lets devCtl try its other sources. A new CensusData is
     * built on each call.
     */
    private static String getDeviceInfo(String tag, String arg, byte[] param) {
        String val = null;
        CensusData census = new CensusData(mApplicationContext);
        switch(tag)
        {
	        case "/Chip":
	            val = census.getChipset();
	            break;
	
	        case "/Brand":
	            val = census.getBrand();
	             break;
	        case "/Device":
	            val = census.getDevice();
	            break;
	        case "/Hardware":
	            val = census.getHardware();
	            break;
	        case "/Product":
	            val = census.getProduct();
	            break;
	        case "/BuildId":
	            val = census.getBuildId();
	            break;
	        case "/OsVersion":
	            val = census.getOsVersion();
	            break;
	        case "/TAC":
	            val = census.getTAC();
	            break;
	        case "/ImageBuildVersion":
	            val = census.getImageBuildVersion();
	            break;
	        case "/ChipsetSerial":
	            val = census.getChipsetSerial();
	            break;
	        case "/ServingOperatorName":
	            val = census.getServingOperatorName();
	            break;
	        case "/ServingOperator":
	            val = census.getServingOperator();
	            break;
	        case "/SimOperatorName":
	            val = census.getSimOperatorName();
	            break;
	        case "/SimOperator":
	            val = census.getSimOperator();
	            break;
	        case "/Display":
	            val = census.getDisplay();
	            break;
	        case "/Host":
	            val = census.getHost();
	            break;
	        case "/Serial":
	            val = census.getSerial();
	            break;
	        case "/Fingerprint":
	            val = census.getFingerprint();
	            break;
	        case "/IMEI":
	            val = census.getIMEI();
	            break;
	        case "/LocalTime":
	            val = census.getLocalTime();
	            break;
	        case "/ActiveNetworkInfo":
	            val = census.getActiveNetworkInfo();
	            break;
	        case "/SystemElapsedRealtime":
	            val = census.getSystemElapsedRealtime();
	            break;
	        case "/IsRoaming":
	            val = census.isRoaming();
	            break;
	        default:
	        	break;
        }
        
    	return val;
    }

    // *************************************************************************
    /**
     * Provides properties and device controls to the engine. HTTP commands are
     * forwarded to the HTTP implementation; other properties come from the
     * configuration, the device census data or the device itself.
     *
     * @param tag   property name
     * @param cmd   command or argument for the property
     * @param param extra data for the property
     * @return the property value as bytes, or null on error
     */
    private static byte[] devCtl(String tag, String cmd, byte[] param) {

        // Sources are tried in this order: HTTP commands, a "test" override in Config, census
        // data, the named tags below, and then Config under the tag itself. Any exception ends the
        // call with null.
        byte[] ret = null;
        try {
            String val;
            Config cfg;
            // An HTTP command not listed here falls through to the property lookups below, using
            // the tag "HTTP".
            if ( tag.compareTo("HTTP") == 0 ) {
                if ( cmd.equals( "INITIALIZE" ) ) {
                    String strUrl;

                    if ( param == null ) {
                        // A null param initializes with an empty URL.
                        strUrl = new String( "" );
                    } else {
                        strUrl = new String( param );
                    }

                    val = Integer.toString( httpDME.ipth_HALHttpInitialize( strUrl ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SETTIMEOUT" ) ) {

                    // The param holds three numbers separated by spaces, for example "30 60 90"
                    // gives connect 30, send 60 and receive 90. With fewer numbers, indexing
                    // throws, and the caught exception gives null.
                    String strTimeouts = new String( param );
                    String delims = "[ ]+";
                    final String[] tokens = strTimeouts.split( delims );

                    int iConnectTimeout = Integer.parseInt( tokens[0] );
                    int iSendTimeout = Integer.parseInt( tokens[1] );
                    int iReceiveTimeout = Integer.parseInt( tokens[2] );

                    val = Integer.toString( httpDME.ipth_HALHttpSetTimeout(
                            iConnectTimeout, iSendTimeout, iReceiveTimeout ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SETVERSION" ) ) {
                    // The param text must equal an enum constant's name exactly; otherwise valueOf
                    // throws and the result is null.
                    IHttpInterface.ipth_HALHttpVersion version =
                        IHttpInterface.ipth_HALHttpVersion.valueOf( new String( param ) );
                    val = Integer.toString( httpDME.ipth_HALHttpSetVersion( version ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SETMETHOD" ) ) {
                    IHttpInterface.ipth_HALHttpMethod method =
                        IHttpInterface.ipth_HALHttpMethod.valueOf( new String( param ) );
                    val = Integer.toString( httpDME.ipth_HALHttpSetMethod( method ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SETREQUESTHEADER" ) ) {
                    // The key is the text before the first run of spaces, and the value is
                    // everything after the key plus one character. For example, "Accept
                    // text/plain" gives key "Accept" and value "text/plain". Without a space,
                    // substring throws and the result is null.
                    String strParamIn = new String( param );
                    String delims = "[ ]+";
                    final String[] tokens = strParamIn.split( delims );

                    String strHeaderKey = new String( tokens[0] );
                    String strHeaderValue = new String(
                            strParamIn.substring(strHeaderKey.length() + 1  ) );

                    val = Integer.toString( httpDME.ipth_HALHttpSetRequestHeader(
                            strHeaderKey, strHeaderValue ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SETREQUESTBODY" ) ) {
                    val = Integer.toString( httpDME.ipth_HALHttpSetRequestBody( param ) );
                    return val.getBytes();
                } else if ( cmd.equals( "SENDREQUEST" ) ) {
                    val = Integer.toString( httpDME.ipth_HALHttpSendRequest(
                            new String( param ) ) );
                    return val.getBytes();
                } else if ( cmd.equals( "GETRESPONSEBODY" ) ) {
                    // The param is a decimal byte count, and the body bytes are returned as they
                    // are instead of as a number string.
                    int iNumBytes = Integer.parseInt( new String( param ) );
                    return httpDME.ipth_HALHttpGetResponseBody( iNumBytes );
                } else if ( cmd.equals( "GETRESPONSESTATUSCODE" ) ) {
                    val = Integer.toString( httpDME.ipth_HALHttpGetResponseStatusCode() );
                    return val.getBytes();
                } else if ( cmd.equals( "GETRESPONSEHEADERVALUE" ) ) {
                    val = httpDME.ipth_HALHttpGetResponseHeaderValue( new String( param ) );
                    return val.getBytes();
                } else if ( cmd.equals( "TERMINATE" ) ) {
                    val = Integer.toString( httpDME.ipth_HALHttpTerminate() );
                    return val.getBytes();
                }
            }
            cfg = Config.getInstance();
            // For example, tag "IMEI" first checks the setting "testIMEI", so configuration can
            // override any non-HTTP value, including census data and device queries.
            val = cfg.get("test" + tag);
            if (val != null)
            {
            	return val.getBytes();
            }
            
            // Census tags begin with "/", so they do not collide with the named tags below.
            val = getDeviceInfo(tag, cmd, param);
            if (val != null)
            {
            	return val.getBytes();
            }
            
            if(tag.compareTo("REBOOTSTRAP") == 0){
                Intent intent = new Intent(mApplicationContext, ActiveCareService.class);
                // Starts the periodic client-initiated registration in ActiveCareService and
                // answers "Done".
                intent.setAction("com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION");
                mApplicationContext.startService(intent);
                Log.i(LOG_TAG,"REBOOTSTRAP done");
                val = "Done";
                return val.getBytes();
            }

            else if(tag.compareTo("IMEI") == 0)
            {
                // Without phone-state permission the value is empty and becomes "unknown" at the
                // end; with permission, a missing IMEI is reported as fifteen zero digits.
                int permission = ApplicationManager.getContext().checkSelfPermission("android.permission.READ_PHONE_STATE");
                if(permission == PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager tm = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                    val = tm.getImei();
                    if(val == null)
                    {
                        Log.i(LOG_TAG,"IMEI not provisioned in device, use 000000000000000.");
                        val = "000000000000000";
                    }
                }
                else
                {
                    val = "";
                }
            } 
            else if(tag.compareTo("UNIQUEID") == 0)
            {   
            	// Build.getSerial throws SecurityException without the required permission; the
            	// caught exception makes devCtl return null.
            	val = Build.getSerial();
            }
            else if (tag.compareTo("MAC") == 0) 
            {
                WifiManager manager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                val = info.getMacAddress();
            } 
            else if (tag.compareTo("REBOOT") == 0) {
                int rebootPermission = ApplicationManager.getContext()
                        .checkCallingOrSelfPermission("android.permission.REBOOT");

                // With permission, the param "recovery" installs the update package and reboots;
                // any other param is only logged, and val stays null, which becomes "unknown".
                // Without permission the answer is "false".
                if (rebootPermission == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "reboot permission granted...");
                    String cmdstr = new String(param);
                    if (cmdstr.compareTo("recovery") == 0) {
                        try {
                            // The folder the engine was given for the package (UPDATE_PKG_FILE_FOLDER).
                            byte[] folder = devCtl("UPDATE_PKG_FILE_FOLDER", "", null);
                            // This recursive devCtl call returns the configured folder string, so
                            // the package path is that folder plus "/ipth_package.bin"; when the
                            // call yields null, the cmd argument is used as the path instead.
                            String package_folder = folder == null ? null : new String(folder);
                            if (package_folder != null) {
                                package_folder += VALUE_PACKAGE_NAME;
                                Log.i(LOG_TAG, "reboot is called for recovery, package_folder=" + package_folder);
                                // RecoverySystem.installPackage reboots the device into recovery
                                // to apply the package.
                                RecoverySystem.installPackage(mApplicationContext, new File(package_folder));
                            }
                            else {
                                Log.i(LOG_TAG, "reboot is called for recovery, cmd=" + cmd);
                                RecoverySystem.installPackage(mApplicationContext, new File(cmd));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception reason:" + e.getCause());
                        }
                    } else {
                        Log.i(LOG_TAG, "reboot is called NOT for recovery");
                    }
                } else {
                    Log.i(LOG_TAG, "reboot permission denied...");
                    val = "false";
                }

            } 
            else if (tag.compareTo("MSISDN") == 0) 
            {
                TelephonyManager tm = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                val = tm.getLine1Number();
            } 
            else if (tag.compareTo("IMSI") == 0) 
            { 
                TelephonyManager tm = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                val = tm.getSubscriberId();
            }
            else if(tag.compareTo("UUID") == 0)
            {
                if(mDeviceUUID == null)
                {
                    mDeviceUUID = UUID.randomUUID();
                }
                val = "UUID:"+mDeviceUUID.toString();
            }   
            else if(tag.compareTo("OPERATORNAME") == 0)
            {
                TelephonyManager tm = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                val = tm.getNetworkOperatorName();
            }
            else if(tag.compareTo("SWVERSION") == 0)
            {
                // SWVERSION reports the SDK level as a number, while FWVERSION below reports the
                // release string.
                val = String.valueOf(Build.VERSION.SDK_INT);
            }
            else if(tag.compareTo("MANUFACTURER") == 0)
            {
                val = Build.MANUFACTURER;
            }
            else if(tag.compareTo("MODEL") == 0)
            {
                val = Build.MODEL;
            }                      
            else if(tag.compareTo("FWVERSION") == 0)
            {
                val = Build.VERSION.RELEASE;
            }            
            else if(tag.compareTo("IS_MOBILE_DATA_SERVICE_AVAILABLE_BLOCKED_1HR") == 0)
            {
                // The same check with true and a window of 3600 for the 1HR tag, and 60 for the
                // 1MIN tags.
                val = String.valueOf(NetworkStat.isMobileDataNetworkAvail(mApplicationContext, true, 1*60*60L));
            }
            else if(tag.compareTo("IS_MOBILE_DATA_SERVICE_AVAILABLE_BLOCKED_1MIN") == 0)
            {
                val = String.valueOf(NetworkStat.isMobileDataNetworkAvail(mApplicationContext, true, 1*60L));
            }
            else if(tag.compareTo("IS_WIFI_AVAILABLE") == 0)
            {
                val = String.valueOf(NetworkStat.isWifiNetworkAvail(mApplicationContext));
            }
            else if(tag.compareTo("FOTA_PROP_FILE_FOLDER") == 0) {
                // The three folder tags answer with string resources, so the values come from the
                // resources rather than from Config.
                val = mApplicationContext.getResources().getString(R.string.STR_FOTA_PROP_FILE_FOLDER);
            }
            else if(tag.compareTo("UPDATE_STATUS_FILE_FOLDER") == 0) {
                val = mApplicationContext.getResources().getString(R.string.STR_UPDATE_STATUS_FILE_FOLDER);
            }
            else if(tag.compareTo("UPDATE_PKG_FILE_FOLDER") == 0) {
                val = mApplicationContext.getResources().getString(R.string.STR_UPDATE_PKG_FILE_FOLDER);
            }
            else if(tag.compareTo("IS_DATA_SERVICE_AVAILABLE_BLOCKED_1MIN") == 0)
            {
                val = String.valueOf(NetworkStat.isDataNetworkAvail(mApplicationContext, true, 1*60L));
            }
            else if(tag.compareTo("BATTERYLEVEL") == 0)
            {
                val = String.valueOf(BatteryLevel.getOneTimeBatteryValue(mApplicationContext));
                Log.i(LOG_TAG,"=== BATTERYLEVEL ==="+val);
            }
            else if(tag.compareTo("DATANETWORKAVAILABLE") == 0)
            {
                val = NetworkStat.checkCurrentBearer();
                Log.i(LOG_TAG,"=== DATANETWORKAVAILABLE ==="+val);
            }
            else if(tag.compareTo("CHECKINFREQ") == 0)
            {
                Log.d(LOG_TAG, ">> Received CHECKINFREQ replace cmd");
                // Records that the server replaced the check-in frequency node and answers "true".
                PeriodicCI.setReplacedCheckInFreqNode(true);
                val = "true";
            }
            // QDMA File properties
            else if(tag.compareTo("QDMAFILE_STORE_CLID") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_STORE_CLID prop / cmd = " +cmd);
                QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
                // The stored timestamp for the id in cmd, or "0" when none is stored.
                String getTimeStampfromStore = fileelementsStore.getTSData(cmd, 0);
                if (getTimeStampfromStore == null) {
                    getTimeStampfromStore = "0";
                    Log.d(LOG_TAG, "getTimeStampfromStore is null ..");
                }
                val = getTimeStampfromStore;
            }
            else if(tag.compareTo("QDMAFILE_U_STATUS_CLID") == 0) {
                String statusValue = new String(param);
                Log.d(LOG_TAG, "== QDMAFILE_U_STATUS_CLID prop / cmd = " +cmd + " /prarm(status) = " + statusValue);
                // The status text from param is recorded against the upload node for cmd, and the
                // engine gets 200.
                RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, "./Qdma/File/U", cmd, statusValue);

                val = Integer.toString(200);
            }
            else if(tag.compareTo("QDMAFILE_D_STATUS_CLID") == 0) {
                String statusValue = new String(param);
                Log.d(LOG_TAG, "== QDMAFILE_D_STATUS_CLID prop / cmd = " +cmd + " /prarm(status) = " + statusValue);
                // The client id is read from the node ./Qdma/File/D/<cmd>/C. Id 100 updates the
                // embargo list's periodic time and id 102 the uploader policy's. A job in run
                // state 9 then receives the status and moves to state 11 before the download
                // session is updated.
                String strClientId = DMEFacade.mtreeGetNative("./Qdma/File/D/"+cmd+"/C");
                // The client ID stored in the tree node decides the processing.
                int statusNum = Integer.parseInt(statusValue);
                Log.d(LOG_TAG, "strClientId = "+strClientId+", statusNum = "+statusNum);
                if(strClientId.equals(embargoesListClientID)) {
                    QDMAEmbargoesList.setLastPeriodicTime();
                } else if (strClientId.equals("102")) {
                    UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
                    updatePolicy.setLastPeriodicTime();
                }
                QDMAJobManager jobManager = new QDMAJobManager();

                if (jobManager.getQDMAJobRunState(strClientId) == 9) {
                    jobManager.setQDMAJobStatus(strClientId, statusNum);
                    jobManager.setQDMAJobRunState(strClientId, 11);
                }
                RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, "./Qdma/File/D", cmd, statusValue);
                val = Integer.toString(200);     
            }
            else if(tag.compareTo("QDMAFILE_META_EXPIRED_CLID") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_META_EXPIRED_CLID prop / path = " +cmd);
                RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, cmd);
                val = Integer.toString(200);     
            }
            else if(tag.compareTo("QDMAFILE_D_RT_CLID") == 0) {
                String newRTStr = new String(param);
                Log.d(LOG_TAG, "== QDMAFILE_D_RT_CLID prop / meta idx = " +cmd + " / param(newRTStr) = " + newRTStr);
                String strClientId = DMEFacade.mtreeGetNative("./Qdma/File/D/"+cmd+"/C");
                Log.d(LOG_TAG, "== QDMAFILE_D_RT_CLID strClientId = " +strClientId);
                QDMAJobManager jobManager = new QDMAJobManager();
                // The new interval in param, given in decimal, becomes the periodic interval of
                // the job for the client read from the node.
                jobManager.setQDMAJobPeriodicInterval(strClientId,Integer.parseInt(newRTStr));
                val = Integer.toString(200);     
            }
            else if(tag.compareTo("QDMAFILE_D_EXEC_CLID") == 0) {
                String arg = new String(param);
                Log.d(LOG_TAG, "== QDMAFILE_D_EXEC_CLID prop / correlator = " +cmd + " / arg = " + arg);
                QDMAJobManager jobManager = new QDMAJobManager();
                // Sets the run state to 10 through the overload without a client id; arg is only
                // logged.
                jobManager.setQDMAJobRunState(10);
                val = Integer.toString(200);     
            }
            else if(tag.compareTo("QDMAFILE_GET_SESS_TYPE") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_GET_SESS_TYPE prop");
                int currentType;
                ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
                if ( mAppMgr == null ) {
                    Log.e(LOG_TAG, "ApplicationManager = null in devCtl");
                    val = Integer.toString(0);
                } else {
                    ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
                    if (activeSession == null) {
                        Log.e(LOG_TAG, "ActiveSessionInfo = null in devCtl");
                        val = Integer.toString(0);
                    } else {
                        // The initial run reports 13. Otherwise session types 11 and 10 are
                        // reported as they are, and every other type as 9. A missing manager or
                        // session gives 0.
                        if (Collector.isInitialRun(mApplicationContext)){
                            currentType = 13;
                            Log.d(LOG_TAG, "== QDMAFILE_GET_SESS_TYPE firstBoot: " +currentType);
                        } else {
                            if (activeSession.getSessionType() == 11) {
                                currentType = 11;
                            } else if (activeSession.getSessionType() == 10) {
                                currentType = 10;
                            } else {
                                currentType = 9;
                            }
                            Log.d(LOG_TAG, "== QDMAFILE_GET_SESS_TYPE currentDLType: " +currentType);
                        }
                        val = Integer.toString(currentType);
                    }                
                }
            }
            else if(tag.compareTo("QDMAFILE_DOWNLOADER_CLID") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_DOWNLOADER_CLID prop / command = " +cmd);
                // downloader [Enable]/[Disable] 
                if(cmd.equals("Enable")) {
                    QDMAJobService.startFileObserver("200");
                } else if (cmd.equals("Disable")) {
                    QDMAJobManager jobManager = new QDMAJobManager();
                    jobManager.cancelQDMAJobPeriodic(mApplicationContext, "200");
                    QDMAJobService.stopFileObserver();
                }
                val = Integer.toString(200);     
           }
            // get clids from the upload policy
            else if(tag.compareTo("QDMAFILE_GET_CLIDS") == 0) {
                String clilistStr = null;
                Log.d(LOG_TAG, "== QDMAFILE_GET_CLIDS prop / command = " +cmd);
                UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
                List<String> clientIDs = updatePolicy.activeClientIDs();
                if (clientIDs != null) {
                    // concatinate the clids
                    if (!clientIDs.isEmpty()) {
                        // Joins the active ids with ";", for example ["100", "102"] gives
                        // "100;102"; a null or empty list leaves null, which becomes "unknown".
                        clilistStr = TextUtils.join(";", clientIDs);
                        Log.d(LOG_TAG, "== QDMAFILE_GET_CLIDS clilistStr = "+clilistStr);
                    }
                }
                val = clilistStr;     
            }
            else if(tag.compareTo("QDMAFILE_SCAN_NATIVE_DOWNLOAD") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_SCAN_NATIVE_DOWNLOAD prop / cid = " +cmd);
                if ( mApplicationContext == null ) {
                    Log.e(LOG_TAG, "Error No application cntx");
                    val = "401";
                } else {
                ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
                if ( mAppMgr != null ) {
                    ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
                    if (activeSession == null) {
                        Log.e(LOG_TAG, "Error No activeSession");
                        val = "402";
                    } else {
                        // use job session type to get clientID of the prepare delivery.
                        if( activeSession.getSessionType() == 11 ) {
                            int retf[];
                            // for native download feature, the clientID is embedded inside.
                            retf = FileDeliveryService.prepareFileDelivery(mApplicationContext, "200");
                            Log.i(LOG_TAG, "prepareFileDelivery ret clientID= "+ retf[0] + ", returnVal= "+ retf[1]);
                            QDMAJobManager jobManager = new QDMAJobManager();
                            String natClientId = "200";
                            if (retf[0] == Integer.parseInt(natClientId)) {
                                if (jobManager.getQDMAJobRetryCnt(natClientId) == 0) {
                                    if(retf[1] == 464 || retf[1] == 466 || retf[1] == 465) {
                                        jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_DELIVERY_FAILED, Integer.toString(retf[0]), retf[1]);
                                        Log.i(LOG_TAG, "Download denied by Request Accept Policy");
                                    }
                                }
                            }
                        } else if( activeSession.getSessionType() == 9 ) {
                            FileDeliveryService.prepareFileDownloadDelivery(mApplicationContext);
                        }
                        val = "200";
                    }
                }
                }
            }
            else if(tag.compareTo("QDMAFILE_SCAN_NATIVE_UPLOAD") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_SCAN_NATIVE_UPLOAD prop / cid = " +cmd);
                if ( mApplicationContext == null ) {
                    Log.e(LOG_TAG, "Error No application cntx");
                    val = "401";
                } else {
                    ApplicationManager mAppMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
                    if ( mAppMgr == null ) {
                        Log.e(LOG_TAG, "Error No ApplicationManager");
                        val = "402";
                    } else {
                        ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
                        if (activeSession == null) {
                            Log.e(LOG_TAG, "Error No activeSession");
                            // Unlike the download scan, a missing session still answers 200 here,
                            // while a missing context gives 401 and a missing manager 402.
                            val = "200";
                        } else {
                            // use job session type to get clientID of the prepare delivery.
                            if( activeSession.getSessionType() == 10 ) {
                                // poll the file list from the upload job.
                                List<UploaderFile> uploadFileList;
                                // Session type 10 delivers the upload job's file list; types 9 and
                                // 12 prepare an upload delivery; other types do nothing.
                                uploadFileList = UploaderService.getUploadFileList();
                                FileDeliveryService.prepareFileDelivery(mApplicationContext, uploadFileList);
                            } else if ( activeSession.getSessionType() == 9 || 
                                            activeSession.getSessionType() == 12 ) {
                                FileDeliveryService.prepareFileUploadDelivery(mApplicationContext);
                            }
                            val = "200";
                        }
                    }
                }
            }
            else if(tag.compareTo("QDMAFILE_CHECK_OPTED_OUT") == 0) {
                Log.d(LOG_TAG, "== QDMAFILE_CHECK_OPTED_OUT prop");
                OperationMode opMode = new OperationMode();
                // A restricted operation mode is reported as "OPTEDOUT", anything else as
                // "OPTEDIN".
                boolean isoptedOut = opMode.isRestrictedState(mApplicationContext);
                if(isoptedOut) {
                    val = "OPTEDOUT";
                }
                else {
                    val = "OPTEDIN";
                }                       
                Log.d(LOG_TAG, "QDMAFILE_CHECK_OPTED_OUT val : "+val);
            }
            else 
            {
	            // The last source: the setting named by the tag itself, or "undefined" when there
	            // is none.
	            val = cfg.get(tag);
	            if (val == null) {
	                Log.e(LOG_TAG, "Property: " + tag + " not supported");
	                val = new String("undefined");
	            }
            }
            
            // Named tags that produced null or an empty value, such as an IMEI without permission,
            // are answered with "unknown" instead of empty data.
            if ((val == null) || (val.length() == 0)) {
                Log.e(LOG_TAG, "Property: " + tag + " value unknown");
                val = new String("unknown");
            }
            // Encoded with the default charset, UTF-8 on Android.
            ret = val.getBytes();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getProperty():" + ex.toString());
        }
        return ret;
    }
    
    /**
     * Reports a finished file transfer to ActiveCareService and then to the engine. returnVal 1
     * counts as success: upload URIs, which contain "./Qdma/File/U", have their session updated,
     * and the status reads "uri\ncorrelator\n200\nserverResp\n". Any other value gives
     * "uri\ncorrelator\nserverResp\n", using the server response as the result. The engine
     * receives serverResp together with the callback saved by QDMAFileTransferer.
     */
    public  static void QDMAFileTransferResponse(int returnVal, String serverResp, String execURI, String correlator)
    {
        Log.i(LOG_TAG, "QDMAFileTransferResponse() evtCode " + returnVal + " / result: " + serverResp);
        String rCombine_str = null;
        if(returnVal == 1)
        {
            if(execURI.contains("./Qdma/File/U"))
            {
                RequestAcceptPolicy.updateQDMAFileSession(mApplicationContext, execURI, serverResp);
            }
            
            String dm_result = "200";
            rCombine_str = execURI + "\n" + correlator + "\n" + dm_result + "\n" + serverResp + "\n";
        }
        else
        {
            String dm_result = serverResp;
            rCombine_str = execURI + "\n" + correlator + "\n" + dm_result + "\n";
        }
        Log.i(LOG_TAG, "rCombine_str = " +rCombine_str);
        Intent intent = new Intent(mApplicationContext, ActiveCareService.class);
        intent.putExtra("dlUrl", rCombine_str);
        intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_STATUS");
        mApplicationContext.startService(intent);
        DMEFacade.QDMAFileTransferResponseNative(serverResp,aQDMAFileTransferResponseCallback);

    }

    /**
     * Saves the engine's callback for QDMAFileTransferResponse and starts the transfer using the
     * device id with everything up to its first ":" removed. For example, "UUID:1234" gives
     * "1234", and an id without a colon is kept whole, because indexOf returns -1 and substring
     * starts at 0. It returns 1 at once; the outcome arrives later.
     */
    private static int QDMAFileTransferer(String szURI, String correlator, String szList, byte aQDMAFileTransferCB[])
    {
        Log.i(LOG_TAG, "QDMAFileTransferer execUri : " +szURI);
        Log.i(LOG_TAG, "QDMAFileTransferer dmCorr : " +correlator);
        Log.i(LOG_TAG, "QDMAFileTransferer selectedIdxs : " +szList);
        aQDMAFileTransferResponseCallback = aQDMAFileTransferCB;
        String getUuid = DMEFacade.mtreeGetNative("./DevInfo/DevId");
        String paramUuid = getUuid.substring(getUuid.indexOf(":")+1,getUuid.length());
        ApplicationManager.startQDMATransferContants(szURI,szList,correlator,paramUuid);
        return 1;
    }

    /**
     * A negative action or state leaves that field unchanged; for example, (-1, 4) changes only
     * the state. Any fumoCompletionCode of 0 or more is copied into the session's error code on
     * every call until reportStatus 802 or the end of the session (2) resets it to -1. Returns
     * updateActiveSession's result, or 1 when there is no session or an ApplicationException
     * occurs.
     */
    private static int setActiveSessState(int action, int state) {
        ApplicationManager appMgr = (ApplicationManager) mApplicationContext.getApplicationContext();
        ActiveSessionInfo activeSession = null;
        // The assignment inside the condition fetches the session only when the manager exists;
        // the short-circuit keeps it from running otherwise.
        if ((appMgr == null) || ((activeSession = ApplicationManager.getActiveSession()) == null)) {
            Log.v(LOG_TAG, "activeSession is null in setActiveSessState.");
            return 1;
        }
        try {
            if (action >= 0) {
                Log.i(LOG_TAG, "setActiveSessState action:" + action);
                activeSession.setAction(action);
            }
            if (state >= 0) {
                Log.i(LOG_TAG, "setActiveSessState state:" + state);
                activeSession.setState(state);
            }

            // Runs after the action and state changes, so the error code is saved in the same
            // update.
            if (fumoCompletionCode >= 0) {
                Log.i(LOG_TAG, "setActiveSessState fumoCompletionCode:" + fumoCompletionCode);
                activeSession.setErrorCode(fumoCompletionCode);
            }

            // Nothing is stored until this call, so every change above depends on it.
            return appMgr.updateActiveSession(activeSession);

        } catch (ApplicationException appExc) {
            Log.w(LOG_TAG, "Handled exception for  " + state + " reason: " + appExc.toString());
        }
        return 1;
    }
    
    /**
     * Set by checkAssetsVersion when an upgrade found fumo.txt still in place; this class does not
     * clear it.
     */
    public static void setAppVersionchanged(boolean newVal) {
      mAppVersionchanged = newVal;
    }
    
    /**
     * Reports whether checkAssetsVersion found fumo.txt after a version change during
     * initialization.
     */
    public static boolean getAppVersionchanged() {
      return mAppVersionchanged;
    }
}
