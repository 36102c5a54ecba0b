package com.qualcomm.qti.qdma.collector;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.job.QDMAJobService;

import java.io.File;

/**
 * A client counts as enabled when its per-client Dropbox metadata directory exists. Enabling
 * creates that directory and disabling deletes it recursively.
 */
public class Collector {
    private static final String LOG_TAG = "Collector";

    public static final int QDMASTATSD_GPU_CLIENTID = 1;
    public static final int QDMASTATSD_CPU_CLIENTID = 2;
    public static final int QDMASTATSD_STATIC_CLIENTID	= 3;
    public static final int QDMASTATSD_DIAG_CLIENTID	= 1500;
    public static final int QDMASTATSD_MICRODUMP_CLIENTID = 5;
    public static final int QDMASTATSD_QSH_CLIENTID     = 6;
    public static final int QDMASTATSD_ALOG_CLIENTID	= 1501;
    public static final int QDMASTATSD_LOCCOLLECT_CLIENTID	= 1502;
	
	public static final int QDMASTATSD_CAMPAIGNMGR_CLIENTID	= 101;
    public static final int QDMASTATSD_MCCBANDLIST_CLIENTID = 51;
	
	public static final int QDMA_UPLOAD_POLICY_CLIENTID	= 102;
	public static final int QDMA_XTRA_CLIENTID	= 200;        
    public static final int QDMA_HAVEN_CLIENTID	= 300;
    
	/*
	* enable QDMA stats daemon
	*/
    public static void enableQdmaStatsD(Context Ctx) {
	
		// The full set of directories is created only while the target-time preference is unset.
		// Later runs only ensure the campaign manager directory.
		if(isInitialRun(Ctx))
		{
			// create metadata directory for gpu, cpu, static and diag
			enable_downloader(QDMASTATSD_GPU_CLIENTID);      
			enable_downloader(QDMASTATSD_CPU_CLIENTID);      
            enable_downloader(QDMASTATSD_STATIC_CLIENTID);      
			enable_downloader(QDMASTATSD_DIAG_CLIENTID);      
            
			// create metadata directory for qsh
			enable_downloader(QDMASTATSD_QSH_CLIENTID);      

			// The file observer starts only when this call created the xtra directory. If the
			// directory already existed, enable_downloader returns false and no observer is
			// started.
			if(enable_downloader(QDMA_XTRA_CLIENTID))
			{
					// start xtra file observer
					QDMAJobService.startFileObserver(Integer.toString(QDMA_XTRA_CLIENTID));
			}                                                                                        
			enable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);      
            
			// create metadata directory for campaign manager
			enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);      
			
			// create metadata directory for upload policy
			enable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);      
			
			// create metadata directory for mcc band list
			enable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
			
			// create metadata directory for alog
			enable_downloader(QDMASTATSD_ALOG_CLIENTID);      
			
			// create metadata directory for loccollect
			enable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);      
		}
		else
		{
			// The campaign manager directory is ensured on every run. If it already exists, this
			// only logs a warning.
			enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);      
			
			Log.i(LOG_TAG, "enableQdmaStatsD: Not the initial run..so skip it. ");	
		}
    }
	
	/*
	* enable essential QDMA stats daemon
	*/
    public static void enableEssentialQdmaStatsD(Context Ctx) {
	
		// The essential set is just the xtra and campaign manager clients.
		if(isInitialRun(Ctx))
		{
			if(enable_downloader(QDMA_XTRA_CLIENTID))
			{
					// start xtra file observer
					QDMAJobService.startFileObserver(Integer.toString(QDMA_XTRA_CLIENTID));
			}                                                                
			// create metadata directory for campaign manager
			enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);      
			
		}
		else
		{
			enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);      
			
			Log.i(LOG_TAG, "enableEssentialQdmaStatsD: Not the initial run..so skip it. ");
		}
    }
	
	/*
	* enable QDMA stats daemon (forced, regardless of initial run)
	*/
    public static void forceEnableQdmaStatsD(Context Ctx) {
	
		/* debugging logs */
		Log.i(LOG_TAG, "calling forceEnableQdmaStatsD");
		
		// create metadata directory for gpu, cpu, static, diag and microdump
		enable_downloader(QDMASTATSD_GPU_CLIENTID);      
		enable_downloader(QDMASTATSD_CPU_CLIENTID);      
        enable_downloader(QDMASTATSD_STATIC_CLIENTID);      
		enable_downloader(QDMASTATSD_DIAG_CLIENTID);      
			enable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);      
       
		// The forced path creates no xtra directory and starts no file observer; only the
		// initial-run paths do.
		enable_downloader(QDMASTATSD_QSH_CLIENTID);  
		
		// create metadata directory for campaign manager
		enable_downloader(QDMASTATSD_CAMPAIGNMGR_CLIENTID);      
		
		// create metadata directory for upload policy
		enable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);      
		
		// create metadata directory for mcc band list
		enable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
			
		// create metadata directory for alog
		enable_downloader(QDMASTATSD_ALOG_CLIENTID);      
		
		// create metadata directory for loccollect
		enable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);      
		
    }
	/*
	* disable QDMA stats daemon (forced)
	*/
    public static void forceDisableQdmaStatsD(Context Ctx) {
	
		/* debugging logs */
		Log.i(LOG_TAG, "calling forceDisableQdmaStatsD");
		
		// remove metadata directory for gpu, cpu, static, diag and microdump
		disable_uploader(QDMASTATSD_GPU_CLIENTID);      
		// This method never removes the campaign manager or xtra directories. For the haven
		// client, only the upload directory is removed.
		disable_uploader(QDMASTATSD_CPU_CLIENTID);      
        disable_uploader(QDMASTATSD_STATIC_CLIENTID);      
		disable_uploader(QDMASTATSD_DIAG_CLIENTID);      
		disable_uploader(QDMASTATSD_MICRODUMP_CLIENTID);      
       
		disable_uploader(QDMASTATSD_QSH_CLIENTID);  
		disable_uploader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
         // remove metadata directory for haven
		disable_uploader(QDMA_HAVEN_CLIENTID);      
		
		disable_uploader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
		// remove metadata directory for alog
		disable_uploader(QDMASTATSD_ALOG_CLIENTID);      
		// remove metadata directory for loccollect
		disable_uploader(QDMASTATSD_LOCCOLLECT_CLIENTID);      
		
		
		// Upload directories are removed first, then download directories. Repeating a removal
		// only logs "already disabled".
		disable_downloader(QDMASTATSD_GPU_CLIENTID);      
		disable_downloader(QDMASTATSD_CPU_CLIENTID);      
        disable_downloader(QDMASTATSD_STATIC_CLIENTID);      
		disable_downloader(QDMASTATSD_DIAG_CLIENTID);      
		disable_downloader(QDMASTATSD_MICRODUMP_CLIENTID);      
       
		disable_downloader(QDMASTATSD_QSH_CLIENTID);  
		disable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
		
		// remove metadata directory for upload policy
		disable_downloader(QDMA_UPLOAD_POLICY_CLIENTID);      
		
		// remove metadata directory for mcc band list
		disable_downloader(QDMASTATSD_MCCBANDLIST_CLIENTID);      
		
		// remove metadata directory for alog
		disable_downloader(QDMASTATSD_ALOG_CLIENTID);      
		// remove metadata directory for loccollect
		disable_downloader(QDMASTATSD_LOCCOLLECT_CLIENTID);      
    }

	/*
	*  create metadata directory for requested client (uploader)
	*
	*/
	
    public static void enable_uploader(int id) {
        // Creates the directory only if it is absent and sets owner read, write and execute only
        // after mkdirs succeeds. Exceptions are logged and not rethrown.
        try
        {
			boolean result = false;	
            File meta_dir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(id));
            if (!meta_dir.exists()) {
                result = meta_dir.mkdirs();
								
				if(result) 
				{		
					meta_dir.setReadable(true, true);
					meta_dir.setWritable(true, true);
					meta_dir.setExecutable(true, true);
				}
								
                Log.i(LOG_TAG, "enable: try to create dir " + meta_dir + " result: " + result);
            } else {
                Log.w(LOG_TAG, "enable: already enabled " + meta_dir);
            }

        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "enable: " + ex.toString());            
        }
    }

	/*
	*  create metadata directory for requested client (downloader)
	*
	*/

    public static boolean enable_downloader(int id) {
        // Returns true only when this call created the directory. It returns false if the
        // directory already existed, mkdirs failed or an exception was thrown.
        try
        {
			boolean result = false;	
            File meta_dir = Dropbox.getInstance().getClientDownloadDirectory(String.valueOf(id));
            if (!meta_dir.exists()) {
                result = meta_dir.mkdirs();
				
				
				if(result) 
				{		
					meta_dir.setReadable(true, true);
					meta_dir.setWritable(true, true);
					meta_dir.setExecutable(true, true);
				}
                Log.i(LOG_TAG, "enable: try to create dir " + meta_dir + " result: " + result);
				// Reflects mkdirs only; the results of the permission calls are ignored.
				return result;
            } else {
                Log.w(LOG_TAG, "enable: already enabled " + meta_dir);
            }
            
        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "enable: " + ex.toString());
        }

		return false;
    }

	/*
	*  remove metadata directory for requested client (uploader)
	*
	*/
    public static void disable_uploader(int id) {
		
        try
        {
            File meta_dir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(id));
            // deleteDir also returns false for a missing directory, so the verbose branch covers
            // both nothing-to-remove and failed deletion.
            boolean result = deleteDir(meta_dir);
            if (result) {
                Log.i(LOG_TAG, "disable: try to create meta dir " + meta_dir + " result: " + result);
            } else {
                Log.v(LOG_TAG, "disable: try to create meta dir " + meta_dir + " result: " + result);
            }

        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "disable: " + ex.toString());
        }

    }
	/*
	*  remove metadata directory for requested client (downloader)
	*
	*/

    public static void disable_downloader(int id) {
        try
        {
            File meta_dir = Dropbox.getInstance().getClientDownloadDirectory(String.valueOf(id));
            boolean result = deleteDir(meta_dir);
            if (result) {
                Log.i(LOG_TAG, "disable: try to create meta dir " + meta_dir + " result: " + result);
            } else {
                Log.v(LOG_TAG, "disable: try to create meta dir " + meta_dir + " result: " + result);
            }

        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "disable: " + ex.toString());
        }

    }
	
	public static boolean isInitialRun(Context Ctx)
	{
		// Device-protected storage can be read before the user unlocks the device.
		Context deviceProtectedStorageContext = Ctx.createDeviceProtectedStorageContext();
		SharedPreferences sharedPreferences = deviceProtectedStorageContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
	
		// A missing key defaults to 0, so a fresh install counts as the initial run.
		long nTargetSec = sharedPreferences.getLong("pci_targettime", 0);
		if( nTargetSec == 0 )
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Deletes depth-first. Failures on child entries are ignored, but anything left behind makes
	 * the final dir.delete() return false.
	 */
	private static boolean deleteDir(File dir) {
		
        if(!dir.exists())
        {			
            Log.i(LOG_TAG, "deleteDir: " + dir + " already disabled");			
			return false;
        }
        
		File[] files = dir.listFiles();

        // listFiles returns null when the path is not a readable directory. Nothing is deleted in
        // that case.
        if (files == null) {
            Log.e(LOG_TAG, "deleteDir - need to check security policies or permission");
            return false;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }

        return dir.delete();
    }
}
