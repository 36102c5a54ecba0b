/*
 * Runs device-management sessions of the native DME engine as an Android service and reacts to
 * phone, radio and network events while those sessions run. Each start command is handled on a
 * worker thread by ProcessSessionRequest, which initializes and starts the engine, maps the intent
 * action to a session type and initiator, does per-action housekeeping, queues a SessionInfo with
 * the ApplicationManager and, under mThreadlock, may call DMENativeInterface.startSession. The
 * static Handler cbHandle receives numbered events and, depending on the active session's action
 * and state, posts pause, resume, cancel or terminate events to the engine. The handler and the
 * workers share the static context and appMgr, which onCreate sets and DoCleanUP clears.
 * AvailableDataNetworkCheck blocks a worker on a lock condition that the handler signals when code
 * 900 reports a data or Wi-Fi connection. onDestroy runs DoCleanUP on its own thread, which ends
 * the process unless a failed start cleared fKillProcess.
 */
package com.qualcomm.qti.qdma.app;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.defer.Deferrer;
import com.qualcomm.qti.qdma.dme.DMEConstants;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.filedelivery.FileDeliveryService;
import com.qualcomm.qti.qdma.hb.http.QDMACookieManager;
import com.qualcomm.qti.qdma.job.QDMAJobEventHandler;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.mgmtree.MgmTreeService;
import com.qualcomm.qti.qdma.system.EventsManager;
import com.qualcomm.qti.qdma.transfer.QDMATransferCCPScheduler;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.ui.BackgroundActivity;
import com.qualcomm.qti.qdma.ui.CheckWifi;
import com.qualcomm.qti.qdma.ui.ConfirmDownloadScreen;
import com.qualcomm.qti.qdma.update.UpdateManager;
import com.qualcomm.qti.qdma.uploader.UploaderFile;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.uploader.UploaderService;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.OptInOutHandler;
import com.qualcomm.qti.qdma.util.PeriodicCI;
import com.qualcomm.qti.qdma.util.QDMAEmbargoesList;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ActiveCareService extends Service {

	private static final String LOG_TAG = "ActiveCareService";
	/**
	 * Intent actions handled by the service.
	 */
	public static final String DEVICE_BOOTED_ACTION = "com.qualcomm.qti.qdma.DEVICE_BOOTED";
	public static final String BOOTSTRAP_RECEIVED_ACTION = "com.qualcomm.qti.qdma.BOOTSTRAP_RECEIVED";
	public static final String NOTIFICATION_RECEIVED_ACTION = "com.qualcomm.qti.qdma.NOTIFICATION_RECEIVED";
	public static final String WAP_PUSH_RECEIVED_ACTION = "com.qualcomm.qti.qdma.WAP_PUSH_RECEIVED";
	public static final String USER_INITIATED_FOTA_ACTION = "com.qualcomm.qti.qdma.USER_INITATED_FOTA";
	public static final String DEVICE_INITIATED_FOTA_ACTION = "com.qualcomm.qti.qdma.DEVICE_INITIATED_FOTA";
	public static final String PERIODIC_CLIENT_INITIATED_REGISTRATION_ACTION = "com.qualcomm.qti.qdma.PERIODIC_CLIENT_INITIATED_REGISTRATION";
	public static final String DEVICE_INITIATED_FILE_DELIVERY_UPLOAD_ACTION = "com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_UPLOAD_ACTION";
	public static final String DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION = "com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION";
	public static final String DEVICE_INITIATED_FILE_DELIVERY_STATUS = "com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_STATUS";
	public static final String ACTIVECARE_INIT_ACTION = "com.qualcomm.qti.qdma.ACTIVECARE_INIT_ACTION";
	
	/**
	 * Intent extra keys read in run(). WAP_PUSH_DATA is a byte payload handed to setSessionInfo
	 * and startSession. WAP_PUSH_DATA_EXT is a boolean (isFromQue) that lets a session start even
	 * while other sessions are queued.
	 */
	public static final String WAP_PUSH_DATA = "data";
	public static final String WAP_PUSH_DATA_EXT = "data_ext";
    
    /**
     * Set to this instance in onCreate. DoCleanUP clears it only if it still refers to the
     * instance being destroyed. While it is null, cbHandle drops every message and get() returns
     * null.
     */
    private static Context mAactiveCareServiceCtxt = null;
	
	/**
	 * The application object cast to ApplicationManager in onCreate and cleared together with the
	 * context. cbHandle reads the active session only when this is non-null.
	 */
	private static ApplicationManager appMgr = null;
	/**
	 * Serializes the final check-and-start step of concurrent ProcessSessionRequest threads. Each
	 * thread's reading of the active and queued session state and its startSession call therefore
	 * run as one step.
	 */
	private static final Object mThreadlock = new Object();
	
	/**
	 * Broadcast sent once from run() when data_preference is 3. It carries bFirstBoot=true and is
	 * restricted to receivers that hold QDMA_UI_NOTIFICATION_PERMISSION.
	 */
	private static final String QDMA_UI_NOTIFICATION_ACTION= "com.qti.smq.Feedback.notification";
	private static final String QDMA_UI_EXTRA_KEY_NAME = "bFirstBoot";
	private static final String QDMA_UI_NOTIFICATION_PERMISSION = "com.qualcomm.qti.smq.qdmaui.permission.QDMAUI";

	/**
	 * A new lock and condition are created by each AvailableDataNetworkCheck call and set to null
	 * in its finally block. The 900 case of cbHandle checks for null first, so a 900 message with
	 * no waiting thread is ignored.
	 */
	private static ReentrantLock mDataNetworkLock = null;
	private static Condition mDataNetworkLockCondition = null;
	/**
	 * Both are reset at the start of every AvailableDataNetworkCheck. The phone listener and the
	 * Wi-Fi receiver update them. cbHandle releases the waiter when either the flag is true or the
	 * state is WIFI_STATE_ENABLED.
	 */
	private static boolean bDataNetworkConnected = false;
	private static int nWifiState = WifiManager.WIFI_STATE_DISABLED;
	/**
	 * Message code shared by the listener, the Wi-Fi receiver and cbHandle. It sits in the same
	 * switch as 100–500, 1006, 1007 and the DMEConstants events, so it must stay distinct from all
	 * of them.
	 */
	public static final int IPTH_EVENT_AVAILABLE_DATA_NETWORK_BEFORE_FDM = 900;

	
	//Monitor data connection state
	private static PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			switch(state) {
			case TelephonyManager.DATA_DISCONNECTED:
				Log.d(LOG_TAG, "onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, networkType:" + getNetworkTypeString(networkType) + ")");
				break;
			case TelephonyManager.DATA_CONNECTING:
				Log.d(LOG_TAG, "onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTING, networkType:" + getNetworkTypeString(networkType) + ")");
				break;
			case TelephonyManager.DATA_CONNECTED:
				Log.d(LOG_TAG, "onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, networkType:" + getNetworkTypeString(networkType) + ")");
				// The flag is set before the message is sent, so the 900 case sees it as true when
				// it evaluates its condition.
				bDataNetworkConnected = true;
				Message msg = new Message();
				msg.what = IPTH_EVENT_AVAILABLE_DATA_NETWORK_BEFORE_FDM;
				getServiceHandler().sendMessage(msg);
				break;
			case TelephonyManager.DATA_SUSPENDED:
				Log.d(LOG_TAG, "onDataConnectionStateChanged(TelephonyManager.DATA_SUSPENDED, networkType:" + getNetworkTypeString(networkType) + ")");
				break;
			}
		}
	};
	
	/**
	 * Created at class initialization with the no-argument constructor, so it runs on the looper
	 * of the thread that loaded the class. Every case starts from the active session's action and
	 * state. Both are -1 when appMgr or the session is null, so every branch that requires action
	 * 2 or a particular state is then skipped.
	 */
	protected static Handler cbHandle = new Handler() {
    	@Override
         public void handleMessage(Message msg) {
    		if (ActiveCareService.mAactiveCareServiceCtxt == null)
    		{
    			Log.e(LOG_TAG, "ActiveCareService ctx is null");
    			return;
    		}
    		
    		ActiveSessionInfo activeSession = null;
    		if (appMgr != null)
    		{
    			activeSession = ApplicationManager.getActiveSession();// activeSession can  be null here. 
    		}
    		
    		int state = -1; //invalid state
    		int action = -1; //invalid action
    	               
    		if (activeSession != null)
    		{
    			state = activeSession.getState();
    			action = activeSession.getAction();
    		}
    		
    		 switch (msg.what) {        
    		 
             // With action 2 a cancel becomes PROGRESSBAR_CANCEL with aCancelFumoCallback. Any
             // other action forwards a plain CANCEL.
             case DMEConstants.IPTH_EVENT_CANCEL:
          	   Log.i(LOG_TAG, "IPTH_EVENT_CANCEL");
       		   if (action == 2)
       		   {
       			   Log.i(LOG_TAG, "IPTH_EVENT_CANCEL for progressbar");
       			   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_CANCEL, DMENativeInterface.aCancelFumoCallback);  
       		   }
       		   else
       		   {
       			   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_CANCEL, null);
       		   }
          	   break;
     	   
     	   case DMEConstants.IPTH_EVENT_TERMINATE:
     		   Log.i(LOG_TAG, "IPTH_EVENT_TERMINATE");
     		   // With action 2 and a usable data network, PROGRESSBAR_CANCEL is posted first.
     		   // TERMINATE is then posted in every case.
     		   if (action == 2)
     		   {
     			  boolean isNetWork = NetworkStat.isDataNetworkAvail(ApplicationManager.getContext());
     			  if(isNetWork)
     			  {
     				  DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_CANCEL, DMENativeInterface.aCancelFumoCallback);
     			  } 
     		   }
     		   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_TERMINATE, null);
     		   break;
       		   
     	   case DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME:
     		   Log.i(LOG_TAG, "IPTH_EVENT_PROGRESSBAR_RESUME");
     		   // A resume request is forwarded only when action is 2 and state is 4; otherwise it
     		   // is dropped.
     		   if (action == 2 && state == 4)
     		   {
     			   Log.i(LOG_TAG, "IPTH_EVENT_PROGRESSBAR_RESUME");
     			   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback); 
     		   }
     		   break;
     		   
     	   case 100: // call state change
     		   Log.i(LOG_TAG, "IPTH_EVENT_CALL_STATE_CHANGE");
     		   // arg1 102 (logged as ON_HOOK) clears the call flag and may resume. arg1 101
     		   // (OFF_HOOK) sets the flag and pauses at action 2, state 3. Any other arg1 is only
     		   // logged.
     		   if ( msg.arg1 == 102)
     		   {
     			   Log.i(LOG_TAG, "IPTH_EVENT_CALL_ON_HOOK");     
     			   ApplicationManager.setPhoneCallActive(false);
     			   if(appMgr != null){
     			       boolean bPausedByWifiInterrupt = false;
     			       // If the foreground activity was launched with
     			       // BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY equal to 106, ending the call does
     			       // not resume the download.
     			       if( appMgr.getCurrentActivity() != null
     			    		   && appMgr.getCurrentActivity().getIntent().getIntExtra("BACKGROUND_ACTIVITY_WHICH_DIALOG_KEY", -1) == 106 ) {
     			           Log.i(LOG_TAG, "download is paused by Wifi interruption, not to be resumed by ON_HOOK event");
     			           bPausedByWifiInterrupt = true;
     			       }

     			       if (action == 2 && state == 4 && (!bPausedByWifiInterrupt)) {
     			    	   boolean bResumeDownload = false;
     			    	   // Resume when Wi-Fi is available, or when neither the size limit nor
     			    	   // the Wi-Fi-only setting applies. Example: no Wi-Fi and size over the
     			    	   // limit gives false || !(true || x), which is false, so the download
     			    	   // stays paused. No Wi-Fi, under the limit and not Wi-Fi-only gives
     			    	   // true.
     			    	   if ( NetworkStat.isWifiNetworkAvail(mAactiveCareServiceCtxt) || !(CheckWifi.doesPkgSizeExceedLimit(mAactiveCareServiceCtxt) || CheckWifi.isPkgSetForWiFiOnly(mAactiveCareServiceCtxt)) )
     			    	   {
     			    		   bResumeDownload = true;
     			    	   }
     			    	   
     			    	   if ( bResumeDownload ) {
     			    		   Log.i(LOG_TAG, "resume downloading after fone call ended...");
     			    		   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback);
     			    	   }
     			    	   else
     			    	   {
     			    		   Log.i(LOG_TAG, "not to resume download upon fone call ended since pkg size > limit or WiFiOnly is ON but no wifi...");
     			    	   }
     			       } 
     			   }
     		   }
     		   else if(msg.arg1 == 101 )
     		   {
     			   Log.i(LOG_TAG, "IPTH_EVENT_CALL_OFF_HOOK");
     			   ApplicationManager.setPhoneCallActive(true);
     			   if (action == 2 && state == 3 )
     			   {
     				   Log.i(LOG_TAG, "Pause download.");
     				   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, DMENativeInterface.aCancelFumoCallback);
     			   }
     		   }
     		   else
     		   {
     			   Log.i(LOG_TAG, "This should never be printed.");
     		   }
     		   break;

     	   case 200: // airplane mode state
     		   // Airplane on (201): an open ConfirmDownloadScreen is answered with response 2 and
     		   // closed, and no pause is posted in that case. Otherwise a session at action 2,
     		   // state 3 is paused. Airplane off (202) resumes at action 2, state 4.
     		   if (msg.arg1 == 201)
     		   {
     			   Log.i(LOG_TAG, "IPTH_EVENT_AIRPLANE_ON");
     			   Activity activity = ApplicationManager.getInstance().getCurrentActivity();
     			   if(activity!=null && activity instanceof ConfirmDownloadScreen)
     			   {
     				   ConfirmDownloadScreen cds = (ConfirmDownloadScreen)activity;
     				   Log.i(LOG_TAG, "airplane mode is enabled. dismiss the Download confirmation screen");
     				   cds.notifyUserResponseAndFinish(2);
     			   }
     			   else if(action == 2 && state == 3)
     			   {
     				   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, DMENativeInterface.aCancelFumoCallback);
     			   }
     		   }
     		   else if(msg.arg1 == 202)
     		   {
     			   Log.i(LOG_TAG, "IPTH_EVENT_AIRPLANE_OFF");
     			   if ( action == 2 && state == 4 )
     			   {
     				   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback);
     			   }
     		   }
             break;
     		   
     	   case 300: // Wi-Fi state
     		   if( msg.arg1 == 301){ // Wi-Fi on
     			  if ( action == 2 )
     			  {
     				  if ( state == 4 )
     				  {
     					  // && binds tighter than ||, so the last clause reads (no mobile data AND
     					  // not roaming). Example: home network, mobile data up, under the size
     					  // limit and not Wi-Fi-only makes all four clauses false, so no resume
     					  // thread starts.
     					  if ( CheckWifi.doesPkgSizeExceedLimit(mAactiveCareServiceCtxt) || CheckWifi.isPkgSetForWiFiOnly(mAactiveCareServiceCtxt) || NetworkStat.isRoaming()
     							  || !NetworkStat.isMobileDataNetworkAvail(ApplicationManager.getContext()) && !NetworkStat.isRoaming() )
     					  {
     						  Log.i(LOG_TAG, "Wifi enabled -> post event IPTH_EVENT_PROGRESSBAR_RESUME");
     						  // A separate thread is used because WaitForWiFiConnection blocks
     						  // while waiting for the connection. Waiting here would stall
     						  // cbHandle and every event queued behind this one.
     						  Thread mThread = new Thread( new WaitForWiFiConnection() );
     						  mThread.start();
     					  }
     				  }
     				  else
     				  {
     					  Log.v(LOG_TAG, "session is not in pause state, no IPTH_EVENT_PROGRESSBAR_RESUME command required");
     				  }
     			  } 
     			  else if ( action != 3 )
     			  {
     				  Log.i(LOG_TAG, "Wifi event manager post event:IPTH_EVENT_CANCEL");
     				  boolean checkWifiFlag = CheckWifi.isCheckWifiRequired(mAactiveCareServiceCtxt);
     				  Log.v(LOG_TAG,"checkWifiFlag="+checkWifiFlag);
     				  if ( checkWifiFlag == true ) 
     				  {
     					  DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_CANCEL, null);  
     				  }
     			  }
     			  // This runs regardless of the session branch above. With Wi-Fi available and the
     			  // CCP timer on, wait types 1 and 2 start a registration session here. The
     			  // 500/503 case accepts 0 and 2, so type 2 fires on either kind of network.
     			  if(NetworkStat.isWifiNetworkAvail(mAactiveCareServiceCtxt) && QDMATransferCCPScheduler.getCCPTimerSetOn(mAactiveCareServiceCtxt) )
     			  {
     				  int waitType = QDMATransferCCPScheduler.getCCPWaitType(mAactiveCareServiceCtxt);
     				  if ( waitType == 1 || waitType == 2  ) {
     					  QDMATransferCCPScheduler.setCCPInitSharedPref(mAactiveCareServiceCtxt);
     					  QDMATransferCCPScheduler.runQdmaRegSession(mAactiveCareServiceCtxt);
     				  } else {
     					  Log.d(LOG_TAG, " might be waiting another type ");
     				  }
     			  }
     								   
     		   }else if ( msg.arg1 == 302){ // Wi-Fi off
     			   // Wi-Fi off while roaming pauses a session at action 2, state 3
     			   // unconditionally. When not roaming, state 3 is paused only if the size limit
     			   // or the Wi-Fi-only setting applies.
     			   if ( NetworkStat.isRoaming() && action == 2 && state == 3)
				    {
				    	Log.i(LOG_TAG, "WIFI OFF -- Roaming ON -- Download In Progress. Pause now.");
     			 	DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, DMENativeInterface.aCancelFumoCallback);
				    } 
     			   else if ( action == 2 && state != 2 )
     			   {
     				   if ( state == 3 )
     				   {
     					   if(CheckWifi.doesPkgSizeExceedLimit(mAactiveCareServiceCtxt) || CheckWifi.isPkgSetForWiFiOnly(mAactiveCareServiceCtxt) )
     					   {
     						   Log.i(LOG_TAG, "Wifi enabled -> post event IPTH_EVENT_PROGRESSBAR_PAUSE");
     						   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, DMENativeInterface.aCancelFumoCallback);
     					   }
     				   }
     				   else
     				   {
     					   Log.v(LOG_TAG,"session is in not in progressing  state, no IPTH_EVENT_PROGRESSBAR_PAUSE command required");
     				   }
     			   }
     		   }  
     		   break; 
    		   
    	   case 400: // roaming state
          	   Log.i(LOG_TAG, "IPTH_EVENT_ROAMING_STATE");
    		   // Entering roaming (401) pauses any action-2 session whatever its state. Returning
    		   // home (402) resumes only at state 4.
    		   if (msg.arg1 == 401){
    			   Log.i(LOG_TAG, "IPTH_EVENT_IN_ROAMING");
    			   if (action == 2)
    			   {
    				   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_PAUSE, DMENativeInterface.aCancelFumoCallback);
    			   }
    		   } else if (msg.arg1 == 402){
    			   Log.i(LOG_TAG, "IPTH_EVENT_IN_HOME");
    			   if ( action == 2 && state == 4)
    			   {
    				   DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback); 
    			   }
    		   }
    		   break;
    		   
    	   case IPTH_EVENT_AVAILABLE_DATA_NETWORK_BEFORE_FDM:
    		   Log.v(LOG_TAG, ">>>>> IPTH_EVENT_AVAILABLE_DATA_NETWORK_BEFORE_FDM");
    		   Log.i(LOG_TAG, "----- bDataNetworkConnected=" + bDataNetworkConnected+ ", nWifiState=" + nWifiState);
    		   
    		   // Signals the thread blocked in AvailableDataNetworkCheck. The lock must be held to
    		   // call signalAll, and lock() succeeds once the waiter has released it inside
    		   // await().
    		   if (bDataNetworkConnected || nWifiState == WifiManager.WIFI_STATE_ENABLED) {
        		   if ( mDataNetworkLock != null ) {
        			   try {
        				   mDataNetworkLock.lock();
        				   mDataNetworkLockCondition.signalAll();
        				   Log.i(LOG_TAG, ">>>>> Signal for unlock available data network check.");
        		       } catch (Exception e) {
        		    	   android.util.Log.e(LOG_TAG, e.toString(), e);
        		       } finally {
               			   if ( mDataNetworkLock != null) mDataNetworkLock.unlock();
    	               }
        		   }
    		   }

    		  break; 
    		   
    	   case 500: // connection changed
    		   // 503 reports a mobile data connection. Action-2 sessions not in state 2 notify
    		   // CheckWifi. The CCP scheduler runs a registration for wait types 0 and 2.
    		   if ( msg.arg1 == 503 ) {
    			   if ( action == 2 && state != 2 ) {
    				   Log.i(LOG_TAG, "Mobile data network connected....");
    				   CheckWifi.OnMobileDataNetworkConnected(mAactiveCareServiceCtxt);
    			   }
    			   
    			   if(QDMATransferCCPScheduler.getCCPTimerSetOn(mAactiveCareServiceCtxt))
    			   {
    				   int waitType = QDMATransferCCPScheduler.getCCPWaitType(mAactiveCareServiceCtxt);
    				   if (waitType == 0 || waitType == 2) {
    					  QDMATransferCCPScheduler.setCCPInitSharedPref(mAactiveCareServiceCtxt); 
    					  QDMATransferCCPScheduler.runQdmaRegSession(mAactiveCareServiceCtxt);
    				   } else {
    					   Log.d(LOG_TAG, " might be waiting another type ");
    				   }
    			   }
    		   }
    		   break;
    		   
    	   // End of a DM session: CheckWifi gets its end-of-session callback. Code 1006 is only
    	   // logged.
    	   case 1007:
    		   /*
    		    * finished DM Session.
    		    * DMEngine is going to close.
    		    */
    		   CheckWifi.OnEndOfSession(mAactiveCareServiceCtxt);
    		   Log.i(LOG_TAG, "DME finalization completed");
    		   break;
    		   
    	   case 1006:
    		   Log.i(LOG_TAG, "DME finalization started...");
    		   break;   
       }
      }
    };
    
	/**
	 * When true, DoCleanUP ends the process with System.exit(0). The engine-start failure paths in
	 * run() set it to false before stopSelf, so that teardown keeps the process alive. DoCleanUP
	 * then sets it back to true.
	 */
	private boolean fKillProcess = true;
	
	//set to DEVICE_BOOTED_ACTION when a FOTA session was paused or in progress at boot.
	private String mDeviceBootedAction = null;
	
    /**
     * Stores the application object and this instance in the shared statics and registers event
     * codes 100 and 500 with EventsManager; onDestroy unregisters the same two.
     */
    @Override
    public void onCreate() {
        appMgr = (ApplicationManager) getApplicationContext();
        mAactiveCareServiceCtxt = this;
        EventsManager.registerEvent(100);
        EventsManager.registerEvent(500);

     };
     
     /**
      * Returns the running instance, or null after DoCleanUP has cleared the context.
      */
     public static ActiveCareService get() {
         return (ActiveCareService) mAactiveCareServiceCtxt;
     }
	
    /**
     * Runs on its own thread started from the Wi-Fi-on case. It posts PROGRESSBAR_RESUME only if
     * NetworkStat reports the connection ready within the wait; otherwise it posts nothing.
     */
    private static class WaitForWiFiConnection implements Runnable {

		@Override
		public void run() {
	    	 // wait up to 120 for the Wi-Fi network to be connected
    		 if ( true == NetworkStat.isWifiConnectionReady(120) ) { 
    			 Log.i(LOG_TAG, "Wifi enabled and connected -> post event IPTH_EVENT_PROGRESSBAR_RESUME");
    			 DMENativeInterface.postEvent(DMEConstants.IPTH_EVENT_PROGRESSBAR_RESUME, DMENativeInterface.aCancelFumoCallback);  
    		 } else { 
    			 Log.i(LOG_TAG, "Wifi enabled and not connected -> post event IPTH_EVENT_PROGRESSBAR_RESUME");
    		 }
		}
    	
    }
     
     /**
      * Teardown run from onDestroy on a new thread. It exits the engine, clears the initialized
      * flag and the init-done flag, and ends the process only while fKillProcess is true.
      */
     private class DoCleanUP implements Runnable {
    	 public void run() {
    		 
    		 Thread t = Thread.currentThread();
     	     t.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
     	     
     	    DMENativeInterface.exitEngine();
     		appMgr.setDMEInitialzedFlag(false);
     		// Unless a newer instance has taken over, cbHandle then drops every message because
     		// the context is null, and get() returns null.
     		if (mAactiveCareServiceCtxt == ActiveCareService.this) {
     			mAactiveCareServiceCtxt = null;
     			appMgr = null;
     		}
     		MgmTreeService.setFinishedInitAction(false);
     		Log.i(LOG_TAG, "DMEEngine deinitialized - ActiveCareService OnDestroy.");
     		if ( fKillProcess ){
    	    	// Pending finalizers run before System.exit terminates the process.
    	    	System.runFinalization();
    	    	System.exit(0);
    		}
     		// Reached only when the process was not terminated, which re-arms the exit for the
     		// next teardown.
     		fKillProcess = true;
    	 }
    }
    
    /**
     * Unregisters the two events and hands teardown to DoCleanUP. This method returns before the
     * teardown finishes.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "ActiveCareService Destroyed.");
        EventsManager.unregisterEvent(100);
        EventsManager.unregisterEvent(500);
        
        DoCleanUP cleanUP = new DoCleanUP();
    	new Thread(cleanUP).start();    	

    }

    /**
     * Each start command gets its own ProcessSessionRequest thread unless bProcessNullIntent is
     * set. The flag is tested before a null intent sets it, so the first null intent is still
     * processed, as a boot. Example: null intent → worker started, flag set. A following
     * USER_INITIATED_FOTA start arriving before that worker clears the flag starts no worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v(LOG_TAG, "onStartCommand().");
    	if (!bProcessNullIntent) {
    		ProcessSessionRequest mProcessSessionRequest = new ProcessSessionRequest(intent, flags, startId);
    	    Thread processSessionRequestThread = new Thread(mProcessSessionRequest);
    	    processSessionRequestThread.start();
    	}
    	
    	if (intent == null)
    	{
    		Log.d(LOG_TAG, "Received null intent");
    		bProcessNullIntent = true;
    	}
    	// After a crash or ActiveCare killed due to other reasons
        // restart service after finished pending. but new intent hadn't been delivered.
    	
        return START_STICKY;
    }
    
    /**
     * Set in onStartCommand on a null intent. Cleared in run() by both DEVICE_BOOTED branches.
     */
    private boolean bProcessNullIntent = false; //to check whether process the Null Intent or not
    //The use of nested classes in the activeCareService class makes us access the startID for individual session.
    //While this may not be the best way to do, this make our work easier;
    private class ProcessSessionRequest implements Runnable{
    	private int mStartID = -1;
    	Intent mIntent = null;
    	int mFlags = -1;
    	
    	public ProcessSessionRequest(Intent intent, int flags, int startId) {
    		Log.v(LOG_TAG, "ProcessSessionRequest(Intent intent, int flags, int startId).");
    		mIntent = intent;
    		mFlags = flags;
    		mStartID = startId;
    	}
    	
    	public void run() {
        	Log.v(LOG_TAG, "run().");

        	Thread t = Thread.currentThread();
        	t.setUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
        	
        	String strAction = null;
        	if ( mIntent != null ) {
        		strAction = mIntent.getAction();
        	}
			// The DME is initialized at most once while appMgr's flag stays set. On failure, a
			// user-initiated FOTA request also gets an INIT_DME_FAIL_EVENT broadcast. The service
			// then stops without ending the process.
			if (  ! appMgr.isDMEInitialzed() )
			{
		        	Log.i(LOG_TAG, "Initializing DME Engine.");
		        	boolean fRet = DMENativeInterface.initDME(mAactiveCareServiceCtxt);// initialze DMe Engine here.
		        	
		        	appMgr.setDMEInitialzedFlag(fRet);
		        	if(fRet == false)
		        	{
		        		Log.e(LOG_TAG, "DME initialize failed.");
		        		if(strAction!=null && strAction.equals(ActiveCareService.USER_INITIATED_FOTA_ACTION) )
		        		{
		        			Log.i(LOG_TAG, "strAction: USER_INITIATED_FOTA_ACTION.");
		        			Intent dmeInitFailIntent =  new  Intent ("com.qualcomm.qti.qdma.INIT_DME_FAIL_EVENT");
		        			ApplicationManager.getContext().sendBroadcast(dmeInitFailIntent);
		        		}
		        		
		        		fKillProcess = false;
		        		stopSelf();
		        		return;
		        	}
		        	else
		        	{
		        		Log.v(LOG_TAG, "DME initialize Success.");
		        	}
			}
        	// The native start runs on every request, including already-initialized ones. Failure
        	// clears the initialized flag so the next request initializes again, and the failure
        	// is reported the same way as above.
        	if (! DMEFacade.startEngineNative()  )
        	{
        		Log.e(LOG_TAG, "DME native start failed.");
        		appMgr.setDMEInitialzedFlag(false);
        		if(strAction!=null && strAction.equals(ActiveCareService.USER_INITIATED_FOTA_ACTION) )
        		{
        			Log.i(LOG_TAG, "strAction: USER_INITIATED_FOTA_ACTION.");
        			Intent dmeInitFailIntent =  new  Intent ("com.qualcomm.qti.qdma.INIT_DME_FAIL_EVENT");
        			ApplicationManager.getContext().sendBroadcast(dmeInitFailIntent);
        		}
        		
        		fKillProcess = false;
        		
        		stopSelf();
        		return;
        	}
        			      
        	Log.i(LOG_TAG, "onStartCommand :Intent: "+mIntent);
        	
        	// A missing action, including a null intent from a sticky restart, is handled as a
        	// boot.
        	if (strAction == null)
        	{
        		Log.i(LOG_TAG, ".... Warning: the ActiveCare service is started with no action");
        		strAction = ActiveCareService.DEVICE_BOOTED_ACTION;
        	}
        	byte[] byteData = null;
        	boolean isFromQue = false;
        	short sessionType = 0;
            int sessionInitiator = 0;
            Log.v(LOG_TAG,"strAction = "+strAction);
            
        	// Payload and queue flag come only from a non-null intent; otherwise they stay null
        	// and false.
        	if ( mIntent != null ) {
        		byteData = mIntent.getByteArrayExtra(ActiveCareService.WAP_PUSH_DATA);
        		 isFromQue = mIntent.getBooleanExtra(ActiveCareService.WAP_PUSH_DATA_EXT, false);

        	}
        	// Maps the action to a session type and initiator. An action matching no branch keeps
        	// type 0 and initiator 0 and still reaches addSession, because the final else only
        	// logs.
        	if ( strAction.equals(ActiveCareService.WAP_PUSH_RECEIVED_ACTION) ) {
        		sessionType = DMEConstants.IPTH_SESSION_TYPE_WAPPUSH;
        		sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_SERVER;
        		
        	} else if ( strAction.equals(ActiveCareService.USER_INITIATED_FOTA_ACTION) ) {
        		
        		sessionType = DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA;
        		sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_USER;
        		
        	} else if (strAction.equals(ActiveCareService.DEVICE_INITIATED_FOTA_ACTION)) {
        		
        		sessionType = DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA;
        		sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
        		
        	}
        	else if ( strAction.equals(ActiveCareService.NOTIFICATION_RECEIVED_ACTION) ) {
        		sessionType = DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION;
        		sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_SERVER;
        	}
        	else if ( strAction.equals(ActiveCareService.BOOTSTRAP_RECEIVED_ACTION) ) {
        		sessionType = DMEConstants.IPTH_SESSION_TYPE_BOOTSTRAP;
        		sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_SERVER;
        	}
		
			else if ( strAction.equals(ActiveCareService.PERIODIC_CLIENT_INITIATED_REGISTRATION_ACTION) ) {
        				
				    // Every periodic trigger first clears cookies, trims the drop box, removes
				    // expired metadata and refreshes the embargo list and upload policy, before
				    // choosing the mode.
				    QDMACookieManager httpCookie = new QDMACookieManager();
					httpCookie.QDMACleanupCookie();
					
					QDMATransferCleanUp.quotaCleanupDropBox();
					QDMATransferCleanUp.cleanExpiredMeta(mAactiveCareServiceCtxt);
					
					// Updating Embargoes List
					QDMAEmbargoesList embargoesList = new QDMAEmbargoesList(mAactiveCareServiceCtxt);
					embargoesList.updateEmbargoesRequest(mAactiveCareServiceCtxt);
					
					// Updating Upload Policy
					UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
					updatePolicy.updateUploadPolicyRequest(mAactiveCareServiceCtxt);
					
					OperationMode opMode = new OperationMode();
					
					// In the restricted embargo state, periodic CI is rescheduled and no
					// registration runs. Only a first-boot download session continues. It must
					// also get 0 from the job request-type check for "200", and it is then turned
					// into a file-delivery download.
					if (opMode.isRestrictedEmbargoesState(mAactiveCareServiceCtxt, true)) 
					{
					    PeriodicCI.schedule(mAactiveCareServiceCtxt);
						if (!appMgr.getbFirstBootDLSess()) {
							return;
						}
						
						// Fetch the Job Meta and act accordingly.
						QDMAJobManager jobManager = new QDMAJobManager();
						int ret = jobManager.getQDMAJobReqType(mAactiveCareServiceCtxt, "200");
						if(ret != 0)
						{
							return;
						}
						
						ApplicationManager.startQDMATransferService();
						sessionType = DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD;
						sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
					} 
					else
					{
					    sessionType = DMEConstants.IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION;
					    sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
					    
					    //start QDMA Service 
					    ApplicationManager.startQDMATransferService(); 
				        
				    }
			}
	        else if(strAction.equals(ActiveCareService.DEVICE_INITIATED_FILE_DELIVERY_UPLOAD_ACTION)) 
	           	{
	        	
	           		 	QDMACookieManager httpCookie = new QDMACookieManager();
	           			httpCookie.QDMACleanupCookie();
	           			
	           			
	        	// Query each Active ClientID
	           		 	UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
	           			
	           			// An upload needs at least one active client ID. Each ID gets a drop-box
	           			// cleanup bounded by its own quota size.
	           			List<String> clientIDs = updatePolicy.activeClientIDs();
	           			
	           			if (clientIDs == null || clientIDs.isEmpty()){
							Log.e(LOG_TAG,
									"FILE_DELIVERY_UPLOAD_ACTION,  no active clientID");
							return;
						}
	           			
	           			for (String cId : clientIDs) {
	           				long quotaSize = updatePolicy.getQuotaSize(cId) ;
	           				QDMATransferCleanUp.quotaCleanupDropBox(cId,quotaSize);
	           			}
	           			
	           			QDMATransferCleanUp.cleanExpiredMeta(mAactiveCareServiceCtxt);
	           			
	           			OperationMode opMode = new OperationMode();
						
					
						// If device lies in Restricted Operation state, upload session should not be triggered 
					
				if (opMode.isRestrictedState(mAactiveCareServiceCtxt) == true) 
					
					{	
						           return;
	    
						
				}
	           	else
				{			
					OptInOutHandler dbHandler = new OptInOutHandler(mAactiveCareServiceCtxt);
					dbHandler.getTypeOptInOut("non_pii_preference");
					
					dbHandler.getTypeOptInOut("pii_preference");
					
					// No session is created when there are no files to upload.
					List<UploaderFile> uploadFileList = UploaderService.getUploadFileList();
		
					if (uploadFileList == null || uploadFileList.isEmpty()){
					
						Log.i(LOG_TAG, "uploadFileList return null");
						return;
						
					}
		
					
					//start QDMA Service 
		            sessionType = DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_UPLOAD;
		            sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
		            
		            ApplicationManager.startQDMATransferService(); 
				}
	           	}
	        
			else if(strAction.equals(ActiveCareService.DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION)) 
			  {
				QDMACookieManager httpCookie = new QDMACookieManager();
	           	httpCookie.QDMACleanupCookie();
	           	
	           	QDMATransferCleanUp.quotaCleanupDropBox();
	           	QDMATransferCleanUp.cleanExpiredMeta(mAactiveCareServiceCtxt);
			    
				OperationMode opMode = new OperationMode();
				
				// In the restricted embargo state, a RESTRICTED_FAILED job event for "0" with code
				// 468 is sent, periodic CI is rescheduled and no session is created.
				if (opMode.isRestrictedEmbargoesState(mAactiveCareServiceCtxt) == true) 
				{
					// Schedule PeriodicCI in case of Restricted state for rearming purpose
				     new QDMAJobManager().sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_RESTRICTED_FAILED, "0", 468);
					 PeriodicCI.schedule(mAactiveCareServiceCtxt);
					 
					 return;
				}
				
				else
				{
					//start QDMA Service 
		            sessionType = DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD;
		            sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
		            
		            ApplicationManager.startQDMATransferService();
				}
			    
			  }
	       else if (strAction.equals(ActiveCareService.DEVICE_INITIATED_FILE_DELIVERY_STATUS)){
	    	   
	    	   // The dlUrl string becomes the session payload, encoded with the platform default
	    	   // charset by getBytes().
	    	   String getExtraString = mIntent.getStringExtra("dlUrl");
	    	   byteData= getExtraString.getBytes();
	    	
	    	   sessionType = DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS;		            
		       sessionInitiator = DMEConstants.DM_SESSION_INITIATOR_DEVICE;
	           ApplicationManager.setCheckRunningQDMATransfer(false);

	       }
	       else if ( strAction.equals(ActiveCareService.ACTIVECARE_INIT_ACTION) ) {
			   Log.v(LOG_TAG, "ActiveCareService Initialize Done! Do nothing more!");
			   MgmTreeService.setFinishedInitAction(true);
			   return;
			}
        	else if ( (strAction.equals(ActiveCareService.DEVICE_BOOTED_ACTION) || strAction.equals("com.qualcomm.qti.qdma.INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING"))
        			&& !appMgr.isItDMSessionRecovery() ) {

            		Log.v(LOG_TAG, "Boot completed recieved.");
            		Log.v(LOG_TAG, "DMENativeInterface.numberOfSessions() : " + DMENativeInterface.numberOfSessions());
            		Log.v(LOG_TAG, "appMgr.isActiveSession() : " + appMgr.isActiveSession());
            		Log.v(LOG_TAG, "appMgr.getQueuedSessionsCount()  : " + appMgr.getQueuedSessionsCount());
            		
            		ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
            		// Records the boot marker read through getIntentAction only for a real
            		// DEVICE_BOOTED_ACTION whose active session has action 3 and state 3 or 4.
            		if(strAction.equals(ActiveCareService.DEVICE_BOOTED_ACTION)
            				&& activeSession != null && activeSession.getAction() == 3
            				&& (activeSession.getState() == 3 || activeSession.getState() == 4)){
            			mDeviceBootedAction = ActiveCareService.DEVICE_BOOTED_ACTION;
                	}
            		Log.v(LOG_TAG, "Starting with session recovery");
            			sessionType = DMEConstants.IPTH_SESSION_TYPE_RECOVERY;
        		
            			// Boot handling becomes a recovery session, and the job download data is
            			// cleared first.
            			appMgr.clearJobDlData();

            			//Show the result of an update applied before the reboot.
    					int nDialogID = BackgroundActivity.getUserResponseUpdateAlertID();
    					// -1 means no update result is waiting to be shown.
    					if( -1 != nDialogID ){
    						Log.v(LOG_TAG, "Show update result alert after reboot.DlgID :" + nDialogID);
    						appMgr.showBlurActivity(nDialogID);
    					}

            			// Lets later start commands spawn workers again after a null-intent
            			// restart.
            			bProcessNullIntent = false;
                
            				// With no engine sessions, no active session and an empty queue, no
            				// session is added. The method returns after PeriodicCI.start
            				// succeeds, or after a CCP reschedule succeeds, or else after asking
            				// the application to check for termination.
            				if ( DMENativeInterface.numberOfSessions() == 0 && !appMgr.isActiveSession() && appMgr.getQueuedSessionsCount() == 0)
            				{
           			    
            					Log.v(LOG_TAG, "Nothing to do");
            					if(Config.IS_DEBUG_BUILD)
            					{
            						Config.startTestConfigFileObserver(ApplicationManager.getContext());
            					}
            					if(PeriodicCI.start(mAactiveCareServiceCtxt) == true){
                    			
            						return;
            					}
            					else if(QDMATransferCCPScheduler.setCCPReSchedule(mAactiveCareServiceCtxt)){
            						return;
            					}
            					else
            					{
            						ApplicationManager mAppMgr = (ApplicationManager)ApplicationManager.getContext();
            						if( mAppMgr != null){
                    			//check for termination of the app, if no other session is live.
            							Log.v(LOG_TAG, "call checkAndTerminateApplication() from ActiveCareService..");
            							mAppMgr.checkAndTerminateApplication();
            						}
            						return;
            					}
            				}
            				else if (DMENativeInterface.numberOfSessions() == 0 && appMgr.isActiveSession())
            				{
						    activeSession = ApplicationManager.getActiveSession();
						    
						    // An active session that the engine no longer holds is finished unless
						    // its action is 2 or 3.
						    if ( !(activeSession.getAction() == 2 ||  activeSession.getAction() == 3) )
						    {
							Log.v(LOG_TAG, "DM active session need to be removed : ");
							appMgr.actionSessionFinished();
						    }

						}
                
            			// Runs only for a real boot, not for the
            			// INITIALIZE_DME_WHEN_ACTIVECARE_SERVICE_NOT_RUNNING variant.
            			if (strAction.equals(ActiveCareService.DEVICE_BOOTED_ACTION))
            			{
            				Log.v(LOG_TAG, "Calling updateModuleRebootHandler");
        					updateModuleRebootHandler();
            			}
        	}
        	else if ( strAction.equals(ActiveCareService.DEVICE_BOOTED_ACTION) && appMgr.isItDMSessionRecovery() ) {
        		// During DM session recovery a boot finishes the active session, re-arms periodic
        		// CI if its alarm is not active and queues nothing.
        		Log.i(LOG_TAG, "DM session recovery case for DEVICE_BOOTED_ACTION.");
        		appMgr.clearJobDlData();
        		appMgr.actionSessionFinished();
        		bProcessNullIntent = false;
        		if (!PeriodicCI.isAlarmActivated()) {
        			PeriodicCI.schedule(ApplicationManager.getContext());
        		}
        		return;
        	}
        	else {
        		Log.i(LOG_TAG, "..... Warning: not handling action: " + strAction);
        	}
        	//post-processing based on the session type
    		if (sessionType == DMEConstants.IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION) {
    			
    			if (!PeriodicCI.checkNetwork(mAactiveCareServiceCtxt)) {
    				return;
    			}
					
    			if (!PeriodicCI.checkDateTime(mAactiveCareServiceCtxt, 4)) {
    				return;
    			}
					
				ApplicationManager.StopCheckAndTerminateApplication();
				QDMATransferCCPScheduler.setCCPInitSharedPref(mAactiveCareServiceCtxt);           
					
				// Remember the firmware version
					String ver = DMENativeInterface.getFwV();
	            	// The firmware version is stored under sw_ver only when it differs from the
	            	// stored one. apply() writes asynchronously.
	            	if(ver!=null){
    					Context storage =mAactiveCareServiceCtxt.createDeviceProtectedStorageContext(); // We use this storage directly.
	            		SharedPreferences pref = storage.getSharedPreferences("pci", 0); // 0 is the mode where the file isn't readable or writable by other apps
	            		String filename = pref.getString("sw_ver",null);
	            		if(!ver.equals(filename)){
	            			SharedPreferences.Editor editor= pref.edit();
	            			editor.putString("sw_ver", ver);
	            			editor.apply();
	            		}
	            	}
        	 PeriodicCI.setStatus(6);
        	 //Added to enable QDMAUI
         		OptInOutHandler dbHandler = new OptInOutHandler(mAactiveCareServiceCtxt);
	    	 	// data_preference is read with default 0. Only value 3 triggers the broadcast, at
	    	 	// most once while isQDMAUINoticeDisplayed stays false. The flag is set even when
	    	 	// sendBroadcast throws.
	    	 	final int nVal = dbHandler.getTypeOptInOut("data_preference", 0);
	    	 	switch(nVal){
	    	 		case 3:
	    	 			if(!appMgr.isQDMAUINoticeDisplayed()){
	    	 				Intent notifyQDMAUI =  new  Intent (QDMA_UI_NOTIFICATION_ACTION);
	    	 				try{
	    	 					notifyQDMAUI.putExtra(QDMA_UI_EXTRA_KEY_NAME, true);
	    	 					Log.i(LOG_TAG, "sendBroadcast -> enable notification");
	    	 					ActiveCareService.this.sendBroadcast(notifyQDMAUI, QDMA_UI_NOTIFICATION_PERMISSION);
	    	 				}catch(Exception e){
	    	 					e.printStackTrace();
	    	 				}
	    	 				appMgr.setQDMAUINoticeDisplayed(true);
	    	 			}
	    	 			break;
	    	 	}
		    	                    	     
	    }
	     else if (sessionType == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD) {
			Log.i(LOG_TAG, "start IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD alertSession");
			int ret = FileDeliveryService.checkRAPReq(mAactiveCareServiceCtxt, "200");
			Log.i(LOG_TAG, "checkRAPReq ret = " + ret);

			QDMAJobManager jobManager = new QDMAJobManager();

			// A RAP check result of 465 or 466 is reported as a delivery-failed job event carrying
			// that code, and no session is created.
			if (ret == 466 || ret == 465) {
				jobManager.sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_DELIVERY_FAILED, "200", ret);
				Log.d(LOG_TAG, "Do not send IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD session");
				return;
			}
			
			ApplicationManager.StopCheckAndTerminateApplication();
			QDMATransferCCPScheduler.setCCPInitSharedPref(mAactiveCareServiceCtxt);
		} 
     	else if(sessionType == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_UPLOAD){
            	ApplicationManager.StopCheckAndTerminateApplication();
            	QDMATransferCCPScheduler.setCCPInitSharedPref(mAactiveCareServiceCtxt);
         }
    	
    	//start session
    	SessionInfo mSessionInfo = new SessionInfo();
    	
		try{
			// Any failure while building or queuing the session is rethrown unchecked and reaches
			// this thread's AppUncaughtExceptionHandler.
			mSessionInfo.setSessionInfo(byteData, sessionType, mStartID, sessionInitiator);
			Log.i(LOG_TAG, "invoking addSession()");
			appMgr.addSession(mSessionInfo);
		} catch(Exception e) {
			Log.e(LOG_TAG, "Exception from addSession." + e.toString());
			throw new RuntimeException(e);
		}

		synchronized(mThreadlock) {
			Log.i(LOG_TAG, "appMgr.isActiveSession=" + appMgr.isActiveSession() + ", sessioncount=" + appMgr.getQueuedSessionsCount() + ", isFromQue="+ isFromQue);
			// Reads as !active || (queued != 0 && !isFromQue && type != RECOVERY && type !=
			// STATUS). Example: active session, 2 queued, WAP push not from the queue → returns
			// without starting. The same push with isFromQue true → proceeds.
			if ( ! appMgr.isActiveSession()  ||  appMgr.getQueuedSessionsCount() != 0  && !isFromQue && sessionType != DMEConstants.IPTH_SESSION_TYPE_RECOVERY && sessionType != DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_STATUS){
				Log.d(LOG_TAG, "only perform after queued action to start session for sessionType: "+sessionType);
				return;
			}

			ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
			
			// Blocks this worker in AvailableDataNetworkCheck while still holding mThreadlock, so
			// other workers reaching this block wait as well.
			if ( activeSession.getAction() == 3 && activeSession.getState() >= 6 && (! NetworkStat.isDataNetworkAvail(mAactiveCareServiceCtxt))) {
				ActiveCareService.this.AvailableDataNetworkCheck();
			}
			
			boolean bSessionStarted = false;
			boolean bCheckWifiRequired = CheckWifi.isCheckWifiRequired(mAactiveCareServiceCtxt);
			Log.v(LOG_TAG,"checkWifiFlag="+bCheckWifiRequired);
			// Only device-initiated FOTA, notification and WAP-push sessions can be taken over by
			// CheckWifi.OnBeginOfSession. When it returns true, the engine session is not started
			// here.
			if ((sessionType == DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA || sessionType == DMEConstants.IPTH_SESSION_TYPE_NOTIFICATION || sessionType == DMEConstants.IPTH_SESSION_TYPE_WAPPUSH ) 
				 && (bCheckWifiRequired == true) ) 
			{
				bSessionStarted = CheckWifi.OnBeginOfSession(mAactiveCareServiceCtxt, sessionType, byteData );
			}
				
			if ( bSessionStarted == false ) {
					// Before starting, a download session sets job "200" to run state 9, and a
					// periodic registration is flagged as all-in-one.
					if(sessionType == DMEConstants.IPTH_SESSION_TYPE_FILE_DELIVERY_DOWNLOAD){
						QDMAJobManager jobManager = new QDMAJobManager();
						jobManager.setQDMAJobRunState("200", 9);
					}else if(sessionType == DMEConstants.IPTH_SESSION_TYPE_PERIODIC_CLIENT_INITIATED_REGISTRATION ){
						PeriodicCI.setAllInOneSession(true);
					}
				DMENativeInterface.startSession(sessionType, byteData);
			}
				    		
		}	// End synchronized(mThreadlock)
		
    	}// end run()
    	
    	/**
    	 * Picks recovery from the action, a DM session state of 1 to 5 and the initiator.
    	 * Server-initiated with action -1: states 1–2 restart with the stored type, states 3–5 are
    	 * finished. User-initiated with action -1 or 1 restarts as user FOTA. Device-initiated
    	 * with action -1 restarts as device FOTA. Each restart passes 501. Example: server, state
    	 * 4 → actionSessionFinished.
    	 */
    	private void doDMSessionRecovery(){
            Log.i(LOG_TAG, "doDMSessionRecovery because of DM session interrupt.");
            ActiveSessionInfo activeSession = ApplicationManager.getActiveSession();
            if(activeSession != null){
            	int dmSessionState = activeSession.getDMSessionState();
            	int activeSessionInitiator = activeSession.getSessionInitiator();
            	int activeSessionType = activeSession.getSessionType();
            	int activeSessionAction = activeSession.getAction();
            	int activeSessionState = activeSession.getState();
            	
            	Log.i(LOG_TAG, "doDMSessionRecovery ActiveSessionInfo : \n" +
            			"dmSessionState :" + dmSessionState + "\n" +
            			"activeSessionInitiator :" + activeSessionInitiator + "\n" +
            			"activeSessionType :" + activeSessionType + "\n" +
            			"activeSessionAction :" + activeSessionAction + "\n" +
            			"activeSessionState :" + activeSessionState);
            	
            	if((activeSessionAction == -1) && (dmSessionState >= 1 && 
            			dmSessionState <= 5) && activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_SERVER){
            		//If the DM session state is below 3, we recover it and kick off. Otherwise, drop the session.
            		if(dmSessionState < 3){
            			//Recover the session.
                    	Log.i(LOG_TAG, "doDMSessionRecovery for NI SDM or FOTA.Recover the session."); 
            			appMgr.restartFOTA(501, activeSessionType, activeSessionInitiator);
            		}else{
            			Log.i(LOG_TAG, "doDMSessionRecovery for NI SDM or FOTA.Just discard the session.");
            			appMgr.actionSessionFinished();
            		}
            	}else if(((activeSessionAction == -1) || (activeSessionAction == 1)) 
            			&& (dmSessionState >= 1 && dmSessionState <= 5) 
            			&& activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_USER){//Recover UI FOTA session.
            		Log.i(LOG_TAG, "doDMSessionRecovery for UI FOTA.Restart UI FOTA session.");	
            		appMgr.restartFOTA(501, DMEConstants.IPTH_SESSION_TYPE_USER_INITATED_FOTA, DMEConstants.DM_SESSION_INITIATOR_USER);	
            	}else if(activeSessionAction == -1 && (dmSessionState >= 1 && 
            			dmSessionState <= 5) 
            			&& activeSessionInitiator == DMEConstants.DM_SESSION_INITIATOR_DEVICE){
            		//Recover CI FOTA session.
            		Log.i(LOG_TAG, "doDMSessionRecovery for UI FOTA.Restart CI FOTA session.");
            		appMgr.restartFOTA(501, DMEConstants.IPTH_SESSION_TYPE_DEVICE_INITATED_FOTA, DMEConstants.DM_SESSION_INITIATOR_DEVICE);
            	}else{
            		Log.w(LOG_TAG, "doDMSessionRecovery for which session.");
            	}
            }
            
    	}
    	
		/**
		 * Acts only when the deferrer validates. The update manager's reboot response code is then
		 * passed on to the deferrer.
		 */
		private void updateModuleRebootHandler()
		{
				
			
			UpdateManager updateMgr = appMgr.updateManager() ;
			 Deferrer d = appMgr.deferrer() ;
			 if (d.validate()){
					int response_code = updateMgr.handleDeviceReboot();
				    
					d.handleDeviceReboot( response_code);
			    }
			
		}
    }
    
    
    
    /**
     * Blocks the calling worker until cbHandle signals that mobile data connected or Wi-Fi was
     * enabled, then waits further through NetworkStat. The flags are reset first so a state seen
     * by an earlier check cannot release this one.
     */
    private void AvailableDataNetworkCheck() {
		BroadcastReceiver wifiStatusReceiver = null;
		
		Log.v(LOG_TAG, ">>>>> AvailableDataNetworkCheck() invoked");
    	bDataNetworkConnected = false;
    	nWifiState = WifiManager.WIFI_STATE_DISABLED;
    	
		mDataNetworkLock = new ReentrantLock();
		mDataNetworkLockCondition = mDataNetworkLock.newCondition();
		// The lock is taken before the listener and receiver are registered. The 900 case's lock()
		// then blocks until await() releases it, so a signal from an immediate callback cannot
		// arrive before the wait begins.
		mDataNetworkLock.lock();
    	
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    	
		IntentFilter wifiStatusIntentFilter = new IntentFilter();
		wifiStatusIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiStatusReceiver = new BroadcastReceiver() {
        	
            @Override
            public void onReceive(Context context, Intent intent) {
        		String action = intent.getAction();
                Log.i(LOG_TAG, ">>>>> action=" + action);

                if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ) {
                	// Records the reported Wi-Fi state (UNKNOWN if the extra is missing) and lets
                	// cbHandle decide whether to signal. WIFI_STATE_CHANGED_ACTION is sticky, so
                	// registering usually delivers the current state at once.
                	nWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                	Message msg = new Message();
    				msg.what = IPTH_EVENT_AVAILABLE_DATA_NETWORK_BEFORE_FDM;
    				getServiceHandler().sendMessage(msg);
                }
            }        	
        };
        mAactiveCareServiceCtxt.registerReceiver(wifiStatusReceiver, wifiStatusIntentFilter);
    	
        try {
            Log.i(LOG_TAG, ">>>>> Waiting for an available data network...");
            // Waits without a timeout until signalAll is called from cbHandle.
            mDataNetworkLockCondition.await();
            
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
          
			// Once released, phone-state listening stops and NetworkStat is asked again with
			// arguments true and 180 before returning.
			NetworkStat.isDataNetworkAvail(ApplicationManager.getContext(), true, 180);

			Log.i(LOG_TAG, ">>>>> Network status ready.");
        } catch (Exception e) {
        	Log.e(LOG_TAG, e.toString());
			throw new RuntimeException(e);
        } finally {
			// Unlocking and clearing the fields here means later 900 messages find a null lock and
			// do nothing. The receiver is unregistered even when the wait threw.
			if ( mDataNetworkLock != null ) {
				mDataNetworkLock.unlock();
				mDataNetworkLock = null;
				mDataNetworkLockCondition = null;
			}
		
			mAactiveCareServiceCtxt.unregisterReceiver(wifiStatusReceiver);
        }
	}
    
	/**
	 * Produces a short label for log lines. Only the listed 2G/3G-era types are grouped, and every
	 * other type, for example LTE, yields UNKNOWN.
	 */
	private static String getNetworkTypeString(int networkType)
	{
		String strReturn = "UNKNOWN";
		//NOTE:  Refer to AOSP for reference in TelephonyManager.java or ServiceSate.java
		switch(networkType){
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			strReturn = "1xRTT";
			break;
			
		case TelephonyManager.NETWORK_TYPE_CDMA:
			strReturn = "CDMA";
			break;
			
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			strReturn = "3GPPLegacy";
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			strReturn = "HRPD";
			break;
		}
		
		return strReturn;
	}

    /**
     * Returns the boot marker set in run(), or null if not set or after resetIntentAction.
     */
    public String getIntentAction(){
	return mDeviceBootedAction;
	}

	/**
	 * Clears the boot marker and returns the assigned value, which is always null.
	 */
	public String resetIntentAction(){
	return mDeviceBootedAction = null;
	}
	
    
	/**
	 * Binding returns ActiveCareServiceBinder, whose getService gives callers in the same process
	 * this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
	    return binder;
	}

	/**
	 * The single static handler used by the phone listener, the Wi-Fi receiver and any code that
	 * posts events to this service.
	 */
	public static Handler getServiceHandler() {
            return cbHandle;
        }

    private final IBinder binder = new ActiveCareServiceBinder();

    public class ActiveCareServiceBinder extends Binder {
        public ActiveCareService getService() {
            return ActiveCareService.this;
        }
    }

	
}
