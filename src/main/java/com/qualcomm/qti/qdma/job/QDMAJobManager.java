/*
 * Keeps a persisted map of per-client download jobs, keyed by client ID, and moves each job
 * through wait, interval, retry and session states. A request file is parsed into a QDMAJobSetData
 * and stored through PersistentStore. Most methods then reload the map with persistGetQdmaJobSet,
 * change one entry, and write the whole map back with persistReplaceQdmaJobSet. Timing decisions
 * post events to the handler returned by QDMAJobService, arm timers through QDMAJobScheduler, or
 * start a connection watcher through QDMAJobConnWait, and timer expiry comes back in through
 * checkQDMAJobSchedulerDone. Status and progress are reported by creating empty marker files whose
 * names carry client, version, key and a code.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.constants.QDMAFileTransferContants;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.PersistentStore;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The job methods keep no job data in the instance. Each one reads the persisted map afresh, so
 * separate instances of this class see and change the same jobs.
 */
public class  QDMAJobManager {
	private static final String LOG_TAG = "QDMAJobManager";
	
	/**
	 * Assigned only by setQdmaJobFromReq. The other methods work on a local map loaded from
	 * PersistentStore, so this reference can lag behind the stored copy.
	 */
	static private Map<String, Object> qdmaJobStore = null;	
	
	/**
	 * The exact number of '/' characters a context string must hold before its last segment is
	 * taken as the request source. It is used by both setQdmaJobFromReq and restoreQDMAJobReqSrc.
	 */
	private int						SLASH_CNT_FROM_CONTEXT = 17;
	
	static final int 	FIVE_SECS = (5*1000);
	/**
	 * 7200 seconds. This is the retry wait on builds whose Build.TYPE is neither userdebug nor
	 * eng.
	 */
	static final int 	TWO_HOURS = (2*3600);	// it is interval for retryCnt
	/**
	 * A job whose connection type is at or above this value accepts any active network. A lower
	 * value must equal NetworkStat.getActiveNetwork before a session starts.
	 */
	static final int	JOB_ANY_CONNTYPE = 2;
	static final int 	compansateTimeMS = 2*60*1000;
	
	/**
	 * Run states stored in each job's runState. runQDMAJobCycleStart uses the state being left to
	 * choose the next timer, and checkQDMAJobSchedulerDone uses the stored state to choose the
	 * event posted when that timer fires.
	 */
	public static final int	JOB_STATUS_NONE = 0;
	public static final int	JOB_STATUS_CONNTYPE_WAIT = 1;
	public static final int	JOB_STATUS_MAX_WAIT = 2;
	public static final int	JOB_STATUS_PERIODIC_INTERVAL_START = 3;
	public static final int	JOB_STATUS_PERIODIC_INTERVAL = 4;
	public static final int	JOB_STATUS_PERIODIC_RETRY_INTERVAL_START = 5;
	public static final int	JOB_STATUS_PERIODIC_RETRY_INTERVAL = 6;
	public static final int	JOB_STATUS_SESSION_WAIT_ONDMAND = 7;
	public static final int	JOB_STATUS_SESSION_START_INTENT = 8;
	public static final int	JOB_STATUS_SESSION_START = 9;
	public static final int	JOB_STATUS_SESSION_DOWNLOAD_START = 10;
	public static final int	JOB_STATUS_SESSION_DOWNLOAD_REPLACED_RESULT = 11;
	
	/*
	 * 	setQdmaJobFromReq(int startType)
	 *  startType:
	 *  	1: keeps the remaining interval of the stored job
	 *  	2: derives the remaining interval from the last succeeded time
	 *  	otherwise: new job without remaining interval
	 * 	
	 */
	public void setQdmaJobFromReq(Context context, String clientID, String path, int startType){
		String version = null;
		String key = null;
		String contextStr = null;
		// These defaults matter only when parsing fails after the key line was read. In that case
		// the method carries on with the fields parsed before the failure and these values for the
		// rest.
		int requestType = 1;
		int jobMaxWaitTimeSec = 0;
		int connectType = 2;
		int connectWaitTimerSec = 0;
		int periodicIntervalSec = 0;
		
		Log.i(LOG_TAG, "setQdmaJobFromReq clientID:"+clientID+ " , path:"+path+", startType:"+startType);
		BufferedReader br = null;
		try {
	
			// The request file is read as fixed-order name=value lines: one header line that is
			// skipped, then version, key, request type, max wait, connection type, connection
			// wait, context string and periodic interval. Each value is the text after the first
			// '=', so a line "x=3600" yields 3600. A line without '=' yields the whole line,
			// because indexOf returns -1.
			br = new BufferedReader(new FileReader(path));
			
			//[Data] line
			br.readLine();
			
			String str_version = br.readLine();
			version = str_version.substring(str_version.indexOf("=")+1,str_version.length());
			
			String str_key = br.readLine();
			key = str_key.substring(str_key.indexOf("=")+1,str_key.length());
			
			String str_request_type = br.readLine();
			requestType = Integer.valueOf(str_request_type.substring(str_request_type.indexOf("=")+1,str_request_type.length())).intValue();
			String str_request_timer = br.readLine();
			jobMaxWaitTimeSec = Integer.valueOf(str_request_timer.substring(str_request_timer.indexOf("=")+1,str_request_timer.length())).intValue();			

			String str_conn_type = br.readLine();
			connectType = Integer.valueOf(str_conn_type.substring(str_conn_type.indexOf("=")+1,str_conn_type.length())).intValue();
			String str_conn_timer = br.readLine();
			connectWaitTimerSec = Integer.valueOf(str_conn_timer.substring(str_conn_timer.indexOf("=")+1,str_conn_timer.length())).intValue();

			String str_contextStr = br.readLine();
			contextStr = str_contextStr.substring(str_contextStr.indexOf("=")+1,str_contextStr.length());
			
			String str_periodicity = br.readLine();
			periodicIntervalSec = Integer.valueOf(str_periodicity.substring(str_periodicity.indexOf("=")+1,str_periodicity.length())).intValue();
			
			// The finally block closes the reader a second time. A second close on a
			// BufferedReader has no effect.
			br.close();

			Log.i(LOG_TAG, 
				"version:"+version+", key:"+key+", requestType:"+requestType+", jobMaxWaitTimeSec:"+jobMaxWaitTimeSec
				+", connectType:"+connectType+", connectWaitTimerSec:"+connectWaitTimerSec+", contest:"+contextStr
				+", periodicIntervalSec:"+periodicIntervalSec);

		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
			// A short file makes readLine return null, and the substring call then throws. If that
			// happens before the key line is read, the request is dropped. A later failure, such
			// as a non-numeric interval, keeps the job with partial values.
			if (key == null) {
				return;
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					android.util.Log.e(LOG_TAG, e.toString(), e);
				}
			}
		}	
		
		int jobDataInitState = JOB_STATUS_NONE;
		// The whole job map lives under a single PersistentStore id. When nothing is stored,
		// startType is forced to 0, because there is no earlier job whose timing could be carried
		// over.
		qdmaJobStore = (Map<String, Object>) persistGetQdmaJobSet();
		if (qdmaJobStore == null) {
			qdmaJobStore = new HashMap<String,Object>();
			startType = 0;
		}
		
		QDMAJobSetData jobData = null;
		
		/*
		** replace periodic reqeust
		*/
		if(startType == 1){
			// In mode 1 the old entry supplies the start of the last period and the remaining
			// interval. These values are read before the entry is removed and rebuilt from the new
			// request.
			jobData = (QDMAJobSetData) qdmaJobStore.get(clientID);
			if (jobData != null) {
				TimeZone t = TimeZone.getDefault();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(t);
				
				long	nCurrMs = calendar.getTimeInMillis();
				long	periodic = ((long)periodicIntervalSec*1000);
				long	lastPeroidStartMs = jobData.getPeriodIntervalStartMs();
				long	previousRemindedInterval = ((long)jobData.getRemainedIntervalSec()*1000);
				Log.i(LOG_TAG,"nCurrMs:"+(nCurrMs)+" / lastPeroidStartMs:"+(lastPeroidStartMs)+" / periodic:"+(periodic));
							
				//clear request-type job and set initial req related info.
				qdmaJobStore.remove(clientID);
				persistReplaceQdmaJobSet(qdmaJobStore);	
				
				jobData = new QDMAJobSetData(clientID, version, key, requestType, jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr, periodicIntervalSec);
				jobData.setRunState(jobDataInitState);
				
				/*
				**	maybe the current time info is wrong.
				**	then we will use original periodic interval.
				*/
				if(nCurrMs > lastPeroidStartMs){
					long	nDiffMs = 0;
					long	remainedInterval = 0;
					/*
					** if the remaining interval has already passed, continue with the periodic phase.
					*/
					if(nCurrMs > (lastPeroidStartMs+previousRemindedInterval)){
						nDiffMs = nCurrMs-(lastPeroidStartMs+previousRemindedInterval);
						remainedInterval = periodic - (nDiffMs%periodic);
						Log.i(LOG_TAG, "nDiffMs:"+nDiffMs+" , remainedInterval:"+(remainedInterval));						
					}else{
						remainedInterval = (lastPeroidStartMs+previousRemindedInterval)-nCurrMs;
						Log.i(LOG_TAG, "remainedInterval:"+(remainedInterval));	
					}					
					// Milliseconds are truncated to whole seconds, so 2600500 ms is stored as
					// 2600.
					jobData.setRemainedIntervalSec((int)(remainedInterval/1000));
					
				}else{
					// A remaining interval of 0 tells runQDMAJobCycleStart to schedule the full
					// periodic interval instead.
					Log.i(LOG_TAG, "maybe currentTime is wrong, go original periodic");		
					jobData.setRemainedIntervalSec((int)0);
				}
			}else{
				// No earlier job exists for this client, so the new job starts from the full
				// periodic interval.
				jobData = new QDMAJobSetData(clientID, version, key, requestType, jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr, periodicIntervalSec);
				jobData.setRunState(jobDataInitState);
				jobData.setRemainedIntervalSec((int)0);
			}
		}
		/*
		** add request intent
		*/
		else if(startType == 2){
			//clear request-type job and set initial req related info.
			if (qdmaJobStore.containsKey(clientID)) {
				qdmaJobStore.remove(clientID);
				persistReplaceQdmaJobSet(qdmaJobStore);				
			}
			
			jobData = new QDMAJobSetData(clientID, version, key, requestType, jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr, periodicIntervalSec);
			jobData.setRunState(jobDataInitState);
			TimeZone t = TimeZone.getDefault();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(t);
			
			long	nCurrMs = calendar.getTimeInMillis();
			long	periodic = ((long)periodicIntervalSec*1000);			
			
			String succeedTS = null;
			try {
				succeedTS = QDMAFileElementsStore.getmInstance().getTSData(clientID, 0);
			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, e.toString(), e);
			}
			if (succeedTS != null) {
				long	lastSucceedMs = Long.parseLong(succeedTS);
				Log.i(LOG_TAG,"nCurrMs:"+(nCurrMs)+" / lastSucceedMs:"+(lastSucceedMs)+" / periodic:"+(periodic));				
				
				if(nCurrMs > lastSucceedMs){
					long	nDiffMs = 0;
					long	remainedInterval = 0;
					/*
					** if the periodic interval has already passed, continue with the periodic phase.
					*/
					if(nCurrMs > (lastSucceedMs+periodic)){
						nDiffMs = nCurrMs-(lastSucceedMs+periodic);
						remainedInterval = periodic - (nDiffMs%periodic);
						Log.i(LOG_TAG, "nDiffMs:"+nDiffMs+" , remainedInterval:"+(remainedInterval));						
					}else{
						remainedInterval = (lastSucceedMs+periodic)-nCurrMs;
						Log.i(LOG_TAG, "remainedInterval:"+(remainedInterval));	
					}					
					jobData.setRemainedIntervalSec((int)(remainedInterval/1000));
					
				}else{
					Log.i(LOG_TAG, "maybe currentTime is wrong, go original periodic");		
					jobData.setRemainedIntervalSec((int)0);
				}
			}else{
				Log.i(LOG_TAG, "there is no succeed time, go original periodic");		
				jobData.setRemainedIntervalSec((int)0);				
			}
		}
		/*
		** add or new request
		*/
		else{
			//clear request-type job and set initial req related info.
			if (qdmaJobStore.containsKey(clientID)) {
				qdmaJobStore.remove(clientID);
				persistReplaceQdmaJobSet(qdmaJobStore);				
			}
			
			jobData = new QDMAJobSetData(clientID, version, key, requestType, jobMaxWaitTimeSec, connectType, connectWaitTimerSec, contextStr, periodicIntervalSec);
			jobData.setRunState(jobDataInitState);
			jobData.setRemainedIntervalSec((int)0);
		}
		
		String reqSource = null;
		/*
		** The request source is the part of contextStr after the last '/',
		** taken only when contextStr holds the expected number of '/' characters.
		*/
		int slashCnt = 0;
		// The slash count is the length lost when every '/' is removed, so "a/b/c" counts 2. When
		// contextStr is null or the count is not 17, the request source stays null.
		if (contextStr != null) {
			slashCnt = (contextStr.length() - contextStr.replace("/", "").length());
		}
		Log.i(LOG_TAG, "splashCnt for contentStr = "+slashCnt);
		
		if( slashCnt == SLASH_CNT_FROM_CONTEXT) {
			try {
				// Exactly 17 slashes guarantees that lastIndexOf finds one, so this takes the text
				// after the final '/'. For example, ".../xyz" gives "xyz".
				reqSource = contextStr.substring((contextStr.lastIndexOf('/'))+1);
			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, e.toString(), e);
			}
		}
		Log.i(LOG_TAG, "reqSource = "+reqSource);
		jobData.setJobReqSrc(reqSource);

		// The new entry starts with period start 0 and with cleared retry count, retry flag, job
		// status and cancel flag. With a start of 0, jobPeriodicIntervalReStart sees the current
		// time as past the start.
		jobData.setPeriodIntervalStartMs(0);
		jobData.setRetryCnt(0);
		jobData.setRetryFlag(0);
		jobData.setJobStatus(0);	
		jobData.setCancelJob(0);

		qdmaJobStore.put(clientID, jobData);
		// The whole map is written, not just this client's entry.
		persistAddQdmaJobSet(qdmaJobStore);
	}

	/*
	 *	return : if true , then it is same req
	 *	 		 false, new req need to to set. 					
	 */
	public boolean compareQDMAJobReq(Context context, String clientID, String filename){
		// Returns true only when a stored job exists, its request file exists, and the file's
		// periodicInterval equals the stored one. Other fields are not compared, and a non-numeric
		// value throws NumberFormatException.
		boolean	ret = true;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			File reqFile = new File(Dropbox.getInstance()
					.getClientDownloadDirectory(clientID), filename);
			
			if (!reqFile.exists()) {
				Log.e(LOG_TAG, "compareQDMAJobReq  - req not exist : " + reqFile.getAbsolutePath());
				return false;
			}
			
			String value = CommonFileOp.getValueFromFile(reqFile.getPath(), 
						"periodicInterval");
			if(value == null){
				Log.e(LOG_TAG, "compareQDMAJobReq  - interval element not exist : " + reqFile.getAbsolutePath());
				return false;				
			}
			
			if(jobData.getPeriodicIntervalSec() != Integer.parseInt(value)){
				Log.i(LOG_TAG, "compareQDMAJobReq  - periodicInterval is different");
				return false;					
			}
		}else{
			Log.e(LOG_TAG, "compareQDMAJobReq  - there is no any job in store");
			ret = false;		
		}
		
		Log.i(LOG_TAG, "compareQDMAJobReq  - ret :"+ret);
		return ret;		
	}	
	
	public void runQDMAJob(Context context, String clientID){	
		Log.i(LOG_TAG, "runQDMAJob ");
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			// Any positive request type counts as periodic and goes straight to the
			// periodic-interval event. Type 0 is on-demand.
			if(jobData.getReqType() > 0){
				Log.i(LOG_TAG, "runQDMAJob, periodicType");	
				sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_INTERVAL, clientID,  0);

			}else {
				Log.i(LOG_TAG, "On-Demand type ");
				// On an initial run, the application is flagged for a first-boot download session.
				// No run state is set and no event is posted here.
				if(Collector.isInitialRun(context)) {
					Log.i(LOG_TAG, "first boot - proceed with All-In-One session");
					((ApplicationManager)context.getApplicationContext()).setbFirstBootDLSess(true);
				}else{
					/*
					** change wait state
					*/
					setQDMAJobRunState(clientID, JOB_STATUS_SESSION_WAIT_ONDMAND);	

					// A wait is needed when no network is up, or when the job requires a specific
					// connection type (below JOB_ANY_CONNTYPE) that is not the active one.
					if(!NetworkStat.isNetworkAvail(context) || 
							(NetworkStat.getActiveNetwork(context) != jobData.getConnType() 
								&& jobData.getConnType() < JOB_ANY_CONNTYPE)){
						// Because any network would do, the connection-wait timer is pointless
						// here. Only the max-wait timer can keep the job alive; otherwise the
						// cycle ends with code 461 for keys containing "xtra3int" and 462 for the
						// rest.
						if(jobData.getConnType() >= JOB_ANY_CONNTYPE){
							if(jobData.getReqJobMaxWaitSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME, clientID,  0);
							}else {
								if(jobData.getKey().contains("xtra3int")){
									Log.d(LOG_TAG, "Return 461 for Integrity request");
							     sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  461);
								} else {
								Log.e(LOG_TAG, "On-Demand type, connType="+JOB_ANY_CONNTYPE+" but both network unavailable and JabMaxWaitTime are 0 - invalid req");		
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  462);
								}
							}
						}
						else{						
							/*
							** start ConnWait or Max Wait Timer ( if ConnWaitTime is > 0, it has priority rather than MaxWaitTimer
							*/
							if(jobData.getConnWaitTimeSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME, clientID,  0);
							}else if (jobData.getReqJobMaxWaitSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME, clientID,  0);				
							}else {
								if(jobData.getKey().contains("xtra3int")){
									Log.d(LOG_TAG, "Return 461 for Integrity request");
									
									// Only this branch records the result through
									// RequestAcceptPolicy, using the client ID with "-int"
									// appended and the current time in seconds, before ending with
									// 461. The any-connection branch above only posts the event.
									RequestAcceptPolicy.insert(context, null, clientID + "-int", null, jobData.getVersion(),
										jobData.getKey(), jobData.getReqType(),
										0, System.currentTimeMillis() / 1000, 461);
							     
									sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  461);
								} else {
									Log.e(LOG_TAG, "On-Demand type, connType=0 or 1 but both network unavailable and JabMaxWaitTime are 0 - invalid req");
							sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  462);
								}
							}
						}
					}
					else{
						// The required network is already up, so the on-demand session is
						// requested without any timer.
						Log.i(LOG_TAG, "given network available");
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_ON_DEMAND_SESSION, clientID,  0);
					}
				}
			}
		}				
	}
	
	/**
	 * Re-arms the interval timer for a stored periodic job. It uses the same remaining-interval
	 * arithmetic as mode 1 of setQdmaJobFromReq, but hands the result straight to
	 * QDMAJobScheduler.
	 */
	public void jobPeriodicIntervalReStart(Context context, String clientID){	
		Log.i(LOG_TAG, "jobPeriodicIntervalReStart ");
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			if(jobData.getReqType() == 0){
				Log.i(LOG_TAG, "previous schedule is for on-demand type ,there is no periodic interval job ");	
				return;
			}

			TimeZone t = TimeZone.getDefault();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(t);
			long expiredTimeSec = 0;
			int		periodicIntervalSec = jobData.getPeriodicIntervalSec();
			long	nCurrMs = calendar.getTimeInMillis();
			long	periodic = ((long)periodicIntervalSec*1000);
			long	lastPeroidStartMs = jobData.getPeriodIntervalStartMs();
			
			Log.i(LOG_TAG,"nCurrMs:"+(nCurrMs)+" / lastPeroidStartMs:"+(lastPeroidStartMs)+" / periodic:"+(periodic));
			/*
			 *   maybe the current time info is wrong.
			 *   then we will use original periodic interval.
			 */
			if(nCurrMs > lastPeroidStartMs){
				long	nDiffMs = 0;
				long	remainedInterval = 0;
				long	previousRemindedInterval = ((long)jobData.getRemainedIntervalSec()*1000);

				if(nCurrMs > (lastPeroidStartMs+previousRemindedInterval)){
					nDiffMs = nCurrMs-(lastPeroidStartMs+previousRemindedInterval);
					remainedInterval = periodic - (nDiffMs%periodic);
					periodicIntervalSec = (int)(remainedInterval/1000);
					Log.i(LOG_TAG, "nDiffMs:"+nDiffMs+" , remainedInterval:"+(remainedInterval));						
				}else{
					remainedInterval = (lastPeroidStartMs+previousRemindedInterval)-nCurrMs;
					periodicIntervalSec = (int)(remainedInterval/1000);
					Log.i(LOG_TAG, "remainedInterval:"+(remainedInterval));	
				}
			}
			// The expiry is an absolute time in seconds. The delay passed with it is the computed
			// remaining interval in seconds.
			expiredTimeSec = (calendar.getTimeInMillis()/1000)+periodicIntervalSec;

			// With this state, checkQDMAJobSchedulerDone posts
			// QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL when the timer fires. The stored start time
			// and remaining interval are left unchanged.
			jobData.setRunState(JOB_STATUS_PERIODIC_INTERVAL);
			QDMAJobScheduler.addSetScheduler(context, clientID, periodicIntervalSec, expiredTimeSec, 0);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);
		}else{
			Log.d(LOG_TAG, "jobPeriodicIntervalReStart - there is no interval job");	
		}
	}	
	
	/*
	 * 	runQDMAJobCycleStart(int currentJobState)
	 *  currentJobState
	 *    0: Initial state
	 *    
	 */
	public void runQDMAJobCycleStart(Context context, String clientID, int currentJobState){	
		Log.i(LOG_TAG, "runQDMAJobCycleStart ");
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			TimeZone t = TimeZone.getDefault();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(t);
			long schedulerTime = (calendar.getTimeInMillis()/1000);
			
			Log.i(LOG_TAG, "runQDMAJobCycleStart currentJobState:"+currentJobState);
						
			switch(currentJobState){
			case JOB_STATUS_CONNTYPE_WAIT:
				// The connection-wait timer has expired, so any network is now accepted, whatever
				// type the job asked for.
				if(NetworkStat.isNetworkAvail(context)){
					Log.i(LOG_TAG, "any connection is available , reqType : " + jobData.getReqType());
					if (jobData.getReqType() == 0)
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_ON_DEMAND_SESSION, clientID,  0);
					else
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_SESSION, clientID,  0);
					return;				
				}
				/*
				** if not turn on, then calculate schedule time
				*/
				else{
					int scheTimeSec = 0;
					// For a periodic job, the max wait counts the connection wait already spent.
					// With max 3600 s and connection wait 600 s, 3000 s more are scheduled. An
					// on-demand job gets the full max wait.
					if(jobData.getReqType() > 0)
						scheTimeSec = jobData.getReqJobMaxWaitSec() - jobData.getConnWaitTimeSec();
					else
						scheTimeSec = jobData.getReqJobMaxWaitSec();
					
					long expiredTimeSec = schedulerTime+scheTimeSec;
					jobData.setRunState(JOB_STATUS_MAX_WAIT);					
					QDMAJobScheduler.addSetScheduler(context, clientID, scheTimeSec, expiredTimeSec, 0);
					/*
					** set connectionWait context, regardless of max wait value
					*/
					QDMAJobConnWait.setConnectWait(context, clientID, JOB_STATUS_MAX_WAIT);
					QDMAJobConnWait.start();
				}
			
				break;
			case JOB_STATUS_NONE:
			case JOB_STATUS_SESSION_START:
				// Runs on the first cycle and after a session start. A session begins only if the
				// active network matches the job's connection type or the job accepts any type.
				if(NetworkStat.isNetworkAvail(context) && 
					(NetworkStat.getActiveNetwork(context) == jobData.getConnType() 
						|| jobData.getConnType() >= JOB_ANY_CONNTYPE)){
					Log.i(LOG_TAG, "connType is available ");	
					if (jobData.getReqType() == 0)
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_ON_DEMAND_SESSION, clientID,  0);
					else
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_SESSION, clientID,  0);
					return;				
				}
				/*
				** if not turn on, then calculate schedule time
				*/
				else{
					/*
					** set wait state and timer for connwait
					*/
					int scheTimeSec = jobData.getConnWaitTimeSec();
					long expiredTimeSec = schedulerTime+scheTimeSec;
					// On expiry this state makes checkQDMAJobSchedulerDone post the max-wait
					// event, which starts the second, any-network stage above.
					jobData.setRunState(JOB_STATUS_CONNTYPE_WAIT);					
					QDMAJobScheduler.addSetScheduler(context, clientID, scheTimeSec, expiredTimeSec, 0);
					QDMAJobConnWait.setConnectWait(context, clientID, jobData.getConnType());					
					QDMAJobConnWait.start();
					
				}
				break;
			case JOB_STATUS_MAX_WAIT:
			case JOB_STATUS_PERIODIC_INTERVAL_START:
				int scheTimeSec = 0;
				long expiredTimeSec = 0;
				// A non-zero remaining interval, carried over by setQdmaJobFromReq, is used once.
				// runQdmaJobIntervalDoneSessionStart clears it, so later cycles use the full
				// periodic interval.
				if(jobData.getRemainedIntervalSec() != 0){
					scheTimeSec = jobData.getRemainedIntervalSec();
					Log.i(LOG_TAG, "use remainedInterval ");	
				}else
					scheTimeSec = jobData.getPeriodicIntervalSec();
				
				// The start is stored in whole seconds times 1000, so sub-second precision is
				// lost. Later remaining-interval sums are measured from this value.
				jobData.setPeriodIntervalStartMs(schedulerTime*1000);
				expiredTimeSec = schedulerTime+scheTimeSec;
				jobData.setRunState(JOB_STATUS_PERIODIC_INTERVAL);
				QDMAJobScheduler.addSetScheduler(context, clientID, scheTimeSec, expiredTimeSec, 0);		
				break;
			case JOB_STATUS_PERIODIC_RETRY_INTERVAL_START:
				int retriy_scheTimeSec = 0;
				// Debug and engineering builds retry after 600 s instead of TWO_HOURS.
				if(Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")){
					retriy_scheTimeSec = 10*60;
					Log.d(LOG_TAG, "set to 600Sec for retry-interval of periodicReq in case of eng/userdebug build mode only");
				}else{
					retriy_scheTimeSec = TWO_HOURS;
				}
				long retry_expiredTimeSec = schedulerTime+retriy_scheTimeSec;
				jobData.setRunState(JOB_STATUS_PERIODIC_RETRY_INTERVAL);
				QDMAJobScheduler.addSetScheduler(context, clientID, retriy_scheTimeSec, retry_expiredTimeSec, 0);
				break;
			}
			// The timer and watcher are armed before this write stores the new run state.
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);
		}
		else{
			Log.e(LOG_TAG, "runQDMAJobCycleStart - there is no any job");
		}
	}	
	
	public void runQdmaJobCycleEnd(Context context, String clientID){	
		Log.i(LOG_TAG, "runQdmaJobCycleEnd, clientID:"+clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) &&jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			/* based on request type */
			if(jobData.getReqType() == 0){
				Log.i(LOG_TAG, "on-demand type ");
				return;
			}
			/*
			** periodic job in max wait state goes to the next interval cycle
			*/
			else{	
				// Only a periodic job sitting in the max-wait state moves on to its next interval.
				// Any other state is only logged.
				if(jobData.getRunState() == JOB_STATUS_MAX_WAIT){
					runQDMAJobCycleStart(context, clientID, JOB_STATUS_PERIODIC_INTERVAL_START);
				}else{
					Log.e(LOG_TAG, "runState is wrong ");
				}
			}
		}else{
			Log.e(LOG_TAG, "there is no valid job ");
		}
	}	
	
	/**
	 * Called when a scheduled timer fires. The stored run state, set when that timer was armed,
	 * decides which event follows.
	 */
	public void checkQDMAJobSchedulerDone(Context context, String clientID){	
		Log.i(LOG_TAG, "checkQDMAJobSchedulerDone, clientID:"+clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			
			Log.i(LOG_TAG, "checkQDMAJobSchedulerDone, state:"+jobData.getRunState());

			switch(jobData.getRunState()){
			case JOB_STATUS_NONE:
				sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME, clientID,  0);
				break;
			case JOB_STATUS_CONNTYPE_WAIT:
				/*
				**	on demand connWait done
				*/
				sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME, clientID,  0);
				break;
			case JOB_STATUS_MAX_WAIT:
				// The max wait ran out, so the cycle ends with result code 461.
				sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  461);
				break;
			case JOB_STATUS_PERIODIC_INTERVAL:
				/*
				**	periodic job is for interval timer expiration.
				*/			
				sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL, clientID,  0);	
				break;
			case JOB_STATUS_PERIODIC_RETRY_INTERVAL:
				/*
				**	retry interval of a periodic job expired
				*/
				String periodicMetaName = QDMAJobService.findMetaNameFromClientID(clientID);
				// The retry interval leads to a new periodic pass only while QDMAJobService still
				// has a meta name for the client. Otherwise nothing is posted.
				if (periodicMetaName != null) {
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_DONE_PERIODIC_INTERVAL, clientID,  0);					
				}else{
					Log.e(LOG_TAG, "checkQDMAJobSchedulerDone - interval dm fail, not exist internal meta ");					
				}
				
				break;
			}
		}else{
			Log.e(LOG_TAG, "there is no valid job ");
		}
	}	
	
	public void runQdmaJobIntervalDoneSessionStart(Context context, String clientID){	
		Log.i(LOG_TAG, "runQdmaJobIntervalDoneSessionStart, clientID:"+clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			/*
			** check state
			*/
			jobData.setRemainedIntervalSec(0);
			if (jobData.getRunState() != JOB_STATUS_PERIODIC_INTERVAL
					&& jobData.getRunState() != JOB_STATUS_PERIODIC_RETRY_INTERVAL) {
				Log.e(LOG_TAG, "runState is wrong ");
			}else{
				// Same network rule as runQDMAJobCycleStart: the active type must match, or the
				// job must accept any type. Otherwise the connection-wait stage begins.
				if(NetworkStat.isNetworkAvail(context) && 
					(NetworkStat.getActiveNetwork(context) == jobData.getConnType() 
						|| jobData.getConnType() >= JOB_ANY_CONNTYPE))
				{
					Log.i(LOG_TAG, "connType is available ");	
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_PERIODIC_SESSION, clientID,  0);
				}else{
					/*
					** set connectionWait context
					*/
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME, clientID,  0);
				}
			}
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);
		}else{
			Log.e(LOG_TAG, "there is no valid job ");
		}		
	}	
		
	public void runQdmaJobDeliverySessionStart(Context context, String clientID){	
		Log.i(LOG_TAG, "runQdmaJobDeliverySessionStart, clientID:"+clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			// The intent state is set before the service is started. setQDMAJobRunState(int) later
			// moves every job in this state to its next state.
			jobData.setRunState(JOB_STATUS_SESSION_START_INTENT);	
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);		
		}
		//delete previous existing meta name in Map first.
		QDMAJobService.removeCurrentMetaFromClientID(context, clientID);
		setQDMAJobProgressStatus(context,clientID,700);
		sendFileDeliverySession(context);	
	}	
		
	public void runQdmaJobOnDemandSessionStart(Context context, String clientID){	
		Log.i(LOG_TAG, "runQdmaJobOnDemandSessionStart, clientID:"+clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();

		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			// Same steps as runQdmaJobDeliverySessionStart: mark the intent state, drop the
			// current meta, write progress 700, and start the delivery service.
			jobData.setRunState(JOB_STATUS_SESSION_START_INTENT);	
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);
		}
		QDMAJobService.removeCurrentMetaFromClientID(context, clientID);
		setQDMAJobProgressStatus(context,clientID,700);
		sendFileDeliverySession(context);	
	}		
	
	public void runQDMAJobRetry(Context context, String clientID, int lastJobStatus){	
		Map<String, Object>	jobStore = null;

		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			// The status reported on failure is the stored job status, written earlier by
			// setQDMAJobRetry or setQDMAJobStatus.
			int	retryCnt = jobData.getRetryCnt();
			int jobStatus = jobData.getJobStatus();
			if (jobData.getReqType() > 0) {
				Log.i(LOG_TAG, "runQDMAJobRetry -periodic, retryCnt: "+ retryCnt + ", lastJobStatus: "+jobStatus);				
				// Counts run 0, 1, 2. The first two calls schedule a retry, and the third resets
				// the count and reports failure. The retry flag is cleared on every path, so
				// getQDMAJobRetry stops returning this client.
				if (retryCnt + 1 >= 3) {
					Log.i(LOG_TAG, "retry cnt exceed ");
					jobData.setRetryCnt(0);
					jobData.setRetryFlag(0);
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED, clientID,  jobStatus);	
				}else{
					jobData.setRetryCnt(retryCnt + 1);
					jobData.setRetryFlag(0);
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_JOB_LEVEL_RETRY_INTERVAL, clientID,  0);
				}
			}else{
				Log.i(LOG_TAG, "runQDMAJobRetry -onDemand, retryCnt: "+ retryCnt + ", lastJobStatus: "+jobStatus);				
				if (retryCnt + 1 >= 3) {
					Log.i(LOG_TAG, "retry cnt exceed ");
					jobData.setRetryCnt(0);
					jobData.setRetryFlag(0);
					sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED, clientID,  jobStatus);
				}else{
					jobData.setRetryCnt(retryCnt + 1);
					jobData.setRetryFlag(0);							
					/*
					** check network condition
					*/
					if(!NetworkStat.isNetworkAvail(context) || 
							(NetworkStat.getActiveNetwork(context) != jobData.getConnType() 
								&& jobData.getConnType() < JOB_ANY_CONNTYPE)){
						if(jobData.getConnType() >= JOB_ANY_CONNTYPE){
							if(jobData.getReqJobMaxWaitSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME, clientID,  0);
							}else {
								Log.e(LOG_TAG, "On-Demand type, connType="+JOB_ANY_CONNTYPE+" but both network unavailable and JabMaxWaitTime are 0 - invalid req");														
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  462);
							}
						}
						else{						
							/*
							** start ConnWait or Max Wait Timer ( if ConnWaitTime is > 0, it has priority rather than MaxWaitTimer
							*/
							if(jobData.getConnWaitTimeSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_TIME, clientID,  0);
							}else if (jobData.getReqJobMaxWaitSec() > 0){
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_CYCLE_CONNECTION_WAIT_MAX_TIME, clientID,  0);				
							}else {
								Log.e(LOG_TAG, "On-Demand type, connType=0 or 1 but both network unavailable and JabMaxWaitTime are 0 - invalid req");														
								sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_CYCLE_END, clientID,  462);
							}
						}
					}
					else{
						Log.i(LOG_TAG, "given network available");
						sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_START_ON_DEMAND_SESSION, clientID,  0);
					}
				}
				
			}
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);
		}else{
			Log.e(LOG_TAG, "runQDMAJobRetry not exist any job");			
			// Without a stored job, the retry fails at once with code 463.
			sendQDMAJobEventToHandler(QDMAJobEventHandler.QDMA_JOB_EVENT_JOB_LEVEL_RETRY_FAILED, clientID,  463);
		}
	}		
	
	public void setQDMAJobRetry(String clientID, int lastJobStatus, int flag){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "setQDMAJobRetry clientID: "+ clientID + ", lastJobStatus: "+lastJobStatus+", flag:"+flag);	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			// A flag of 1 marks this client for getQDMAJobRetry. runQDMAJobRetry and
			// clearQDMAJobRetry reset it to 0.
			jobData.setRetryFlag(flag);
			jobData.setJobStatus(lastJobStatus);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobRetry not exist any job");
		}
	}	

	public String getQDMAJobRetry(){	
		String	ret = null;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if(jobStore != null){
			QDMAJobSetData jobData = null;
			// Returns the first client whose retry flag is 1, in the map's iteration order, or
			// null if none has it set.
			for (String key : jobStore.keySet()) {
				jobData = (QDMAJobSetData) jobStore.get(key);	
				if (jobData.getRetryFlag() == 1) {
					ret = key;
					break;
				}else{
					ret = null;
				}
			}	
		}else{
			Log.e(LOG_TAG, "getQDMAJobRetry not exist any job");
		}	
		Log.i(LOG_TAG, "getQDMAJobRetry clientId: "+ret);
		return ret;
	}		
	
	public int getQDMAJobRetryFlag(String clientID){	
		int	retryFlag = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){				
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);	
			retryFlag = jobData.getRetryFlag();
		}	
		Log.i(LOG_TAG, "getQDMAJobRetryFlag ret: "+ retryFlag);
		return retryFlag;
	}
	
	
	public int getQDMAJobRetryCnt(String clientID){	
		int	retryCnt = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			retryCnt = jobData.getRetryCnt();
		}	
		Log.i(LOG_TAG, "getQDMAJobRetryCnt: "+ retryCnt);
		return retryCnt;
	}	
	
	public int getQDMAJobReqType(Context context, String clientID){	
		// 0xFF is returned when the client has no stored job. Callers compare against 0 for
		// on-demand and against positive values for periodic.
		int	requestType = 0xFF;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			requestType = jobData.getReqType();
		}	
		Log.i(LOG_TAG, "runQDMAJobGetReqType ret: "+requestType);
		return requestType;
	}	
	
	
	/*    
	 * 	sets the run state of every job in a session start state
	 */	
	public void setQDMAJobRunState(int jobRunState){
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		if(jobStore != null){
			QDMAJobSetData jobData = null;
			for (String key : jobStore.keySet()) {
				jobData = (QDMAJobSetData) jobStore.get(key);	
				if(jobData.getRunState() == JOB_STATUS_SESSION_START ||
					jobData.getRunState() == JOB_STATUS_SESSION_START_INTENT)
				{
					Log.i(LOG_TAG, "setQDMAJobRunState clientId:"+key+", setRunState:"+jobRunState);
					jobData.setRunState(jobRunState);
					jobStore.put(key, jobData);
					persistReplaceQdmaJobSet(jobStore);
				}
			}	
		}else{
			Log.i(LOG_TAG, "setQDMAJobRunState not exist job");					
		}			
	}
	
	public void setQDMAJobRunState(String clientID, int jobRunState){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			Log.i(LOG_TAG, "setQDMAJobRunState clientID: "+ clientID+", jobRunState: "+jobRunState);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			jobData.setRunState(jobRunState);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobRunState not exist any job");					
		}	
	}

	public int getQDMAJobRunState(String clientID){
		int	runState = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			runState = jobData.getRunState();
		}	
		Log.i(LOG_TAG, "getQDMAJobRunState : " + runState);	
		return runState;
	}

	/*    
	 * 	returns { clientId, runState } of the last job in the store
	 */	
	public int[] getQDMAJobRunState(){
		int	ret = 0;
		int	clientId = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		if(jobStore != null){
			QDMAJobSetData jobData = null;
			for (String key : jobStore.keySet()) {
				jobData = (QDMAJobSetData) jobStore.get(key);	
				ret = jobData.getRunState();
				clientId = Integer.parseInt(key);					
				Log.i(LOG_TAG, "getQDMAJobRunState clientId:"+clientId+", RunState:"+ret);				
			}	
		}else{
			Log.e(LOG_TAG, "setQDMAJobRetry not exist any job");
		}		
		return new int[] { clientId, ret };	
	}
	
	public void setQDMAJobFinalStatus(Context context, String clientID, boolean cancelReq, int status){
		try {
			Map<String, Object>	jobStore = null;
			jobStore = (Map<String, Object>) persistGetQdmaJobSet();
			
			if((jobStore != null) && jobStore.containsKey(clientID)){	
				QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);	
				String clientId = clientID;
				String version = jobData.getVersion();
				String key = jobData.getKey();	
				String statusFileName = null;
				// Builds a name like "client-version-key-status", with "-cancel" before the status
				// when cancelReq is true. The file is created in the download directory for client
				// "200", not the job's own. If the file already exists, createNewFile leaves it in
				// place.
				if(cancelReq)
					statusFileName = clientId+"-"+ version+"-"+key+"-cancel-"+status;
				else
					statusFileName = clientId+"-"+ version+"-"+key+"-"+status;	
				
				Log.i(LOG_TAG, "setQDMAJobFinalStatus statusFileName: " + statusFileName);
				File statusFile = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(), statusFileName);
				statusFile.createNewFile();
			}else{
				Log.e(LOG_TAG, "setQDMAJobFinalStatus not exist any job");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same file naming as the overload above, but version and key come from the caller, so no
	 * stored job is needed.
	 */
	public void setQDMAJobFinalStatus(Context context, String clientID, boolean cancelReq, String version, String key, int status){
		try {
			Log.i(LOG_TAG, "setQDMAJobFinalStatus, version : "+version +" / key : "+key);
			String clientId = clientID;
			String statusFileName = null;
			if(cancelReq)
				statusFileName = clientId+"-"+ version+"-"+key+"-cancel-"+status;
			else
				statusFileName = clientId+"-"+ version+"-"+key+"-"+status;	
			
			Log.i(LOG_TAG, "setQDMAJobFinalStatus statusFileName: " + statusFileName);
			File statusFile = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(), statusFileName);
			statusFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setQDMAJobFinalStatus(Context context, boolean cancelReq, int status){
		try {
			Map<String, Object>	jobStore = null;
			jobStore = (Map<String, Object>) persistGetQdmaJobSet();
			
			if(jobStore != null){	
				QDMAJobSetData jobData = null;
				for (String key : jobStore.keySet()) {
					jobData = (QDMAJobSetData) jobStore.get(key);	
					String clientId = jobData.getClientID();
					String version = jobData.getVersion();
					String jobkey = jobData.getKey();	
					String statusFileName = null;
					// Writes one marker file per stored job, in that job's own client directory,
					// and never adds "-cancel". One IOException stops the loop for the remaining
					// jobs.
					statusFileName = clientId+"-"+ version+"-"+jobkey+"-"+status;	
					Log.i(LOG_TAG, "setQDMAJobFinalStatus -- statusFileName: " + statusFileName);
					File statusFile = new File(Dropbox.getInstance().getClientDownloadDirectory(clientId).getAbsolutePath(), statusFileName);
					statusFile.createNewFile();
				}
			}else{
				Log.e(LOG_TAG, "setQDMAJobFinalStatus not exist any job");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setQDMAJobProgressStatus(Context context, String clientID, int status){
		try {
			Map<String, Object>	jobStore = null;
			jobStore = (Map<String, Object>) persistGetQdmaJobSet();
			
			if((jobStore != null) && jobStore.containsKey(clientID)){	
				QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);	
				String clientId = clientID;
				String version = jobData.getVersion();
				String key = jobData.getKey();
				// Progress names add "progress" before the code, for example
				// "client-version-key-progress-700". They go in the directory for client "200".
				String statusFileName = clientId+"-"+ version+"-"+key+"-"+"progress"+"-"+status;	
				Log.i(LOG_TAG, "setQDMAJobProgressStatus statusFileName: " + statusFileName);
				File statusFile = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(), statusFileName);
				statusFile.createNewFile();
			}else{
				Log.e(LOG_TAG, "setQDMAJobProgressStatus not exist any job");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Progress marker built from caller-supplied version and key, so it works without a stored
	 * job.
	 */
	public void setQDMAJobProgressStatus(Context context, String clientID, String version, String key, int status){
		try {
			String clientId = clientID;
			String statusFileName = clientId+"-"+ version+"-"+key+"-"+"progress"+"-"+status;	
			Log.i(LOG_TAG, "setQDMAJobProgressStatus statusFileName: " + statusFileName);
			File statusFile = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(), statusFileName);
			statusFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void setQDMAJobStatus(String clientID, int resultState){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "setQDMAJobStatus clientID: "+ clientID+", resultState: "+resultState);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			jobData.setJobStatus(resultState);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobStatus not exist any job");
		}	
	}	
	
	public int getQDMAJobStatus( String clientID ){
		// 463 is returned when the client has no stored job.
		int	jobStatus = 463;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			jobStatus = jobData.getJobStatus();
		}	
		Log.i(LOG_TAG, "getQDMAJobStatus jobStatus: " + jobStatus);		
		return jobStatus;
	}
	
	
	public void setQDMAJobCancel( String clientID ){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "setQDMAJobCancel clientID: "+ clientID);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			// 1 marks the job as cancelled. getQDMAJobCancel returns 0 when no job is stored.
			jobData.setCancelJob(1);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobStatus not exist any job");
		}	
	}
	
	public int getQDMAJobCancel( String clientID ){
		int	jobCancel = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			jobCancel = jobData.getCancleJob();
		}	
		Log.i(LOG_TAG, "getQDMAJobCancel jobCancel: " + jobCancel);		
		return jobCancel;
	}
	
	public void setQDMAJobPeriodicInterval( String clientID, int newIntervalSec ){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "setQDMAJobPeriodicInterval clientID: "+ clientID+", newIntervalSec: "+newIntervalSec);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			jobData.setPeriodicIntervalSec(newIntervalSec);
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobPeriodicInterval not exist any job");
		}	
	}
	
	public int getQDMAJobPeriodicInterval( String clientID ){
		int	getInterval = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			getInterval = jobData.getPeriodicIntervalSec();
		}	
		Log.i(LOG_TAG, "getQDMAJobPeriodicInterval: " + getInterval);		
		return getInterval;
	}
	
	public int getQDMAJobRemainedInterval( String clientID ){
		int	getRemainedInterval = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			getRemainedInterval = jobData.getRemainedIntervalSec();
		}	
		Log.i(LOG_TAG, "getQDMAJobRemainedInterval: " + getRemainedInterval);		
		return getRemainedInterval;
	}	
	
	public long getQDMAJobPeriodicStartMs( String clientID ){
		long	getStartMs = 0;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){	
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);			
			getStartMs = jobData.getPeriodIntervalStartMs();
		}	
		Log.i(LOG_TAG, "getQDMAJobPeriodicStartMs: " + getStartMs);		
		return getStartMs;
	}	
	
	static public boolean findQDMAJobClient(String clientID){
		boolean	ret = false;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			ret = true;
		}	
		Log.i(LOG_TAG, "findQDMAJobClient ret: "+ret);
		return ret;
	}
	
	public void setQDMAJobReqSrc(String clientID, String code){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "setQDMAJobReqSrc clientID: "+ clientID+", code: "+code);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			String storedCode = jobData.getJobReqSrc();
			// Codes are only appended, and contains() tests for a substring. Stored "AB" with code
			// "C" becomes "ABC", while code "B" leaves it unchanged. A null stored source is never
			// filled here.
			if (storedCode != null && !storedCode.contains(code)) {
				// If somehow there is two source codes, update.
				jobData.setJobReqSrc(storedCode + code);
			}			
			jobStore.put(clientID, jobData);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.e(LOG_TAG, "setQDMAJobReqSrc not exist any job");
		}	
	}

	public void restoreQDMAJobReqSrc(String clientID){	
		
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			Log.i(LOG_TAG, "restoreQDMAJobReqSrc clientID: "+ clientID);
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);
			
			String contextStr = jobData.getContextStr();
			String reqSource = null;
			
			if(contextStr != null){
				// Recomputes the source from the context string with the same 17-slash rule as
				// setQdmaJobFromReq. Any codes appended by setQDMAJobReqSrc are replaced by the
				// original value, so "ABC" returns to "AB".
				int	slashCnt = (contextStr.length() - contextStr.replace("/", "").length());
				if( slashCnt == SLASH_CNT_FROM_CONTEXT ) {
					/*
					** The request source is the part of contextStr after the last '/'.
					*/
					reqSource = contextStr.substring((contextStr.lastIndexOf('/'))+1);
	
					// A null stored source stays null, because only a non-null value that differs
					// is replaced.
					if(jobData.getJobReqSrc() == null || jobData.getJobReqSrc().equals(reqSource)) {
						Log.i(LOG_TAG, "same req source");
					}else{
						Log.i(LOG_TAG, "restoreQDMAJobReqSrc set : "+ reqSource);
						jobData.setJobReqSrc(reqSource);	
						jobStore.put(clientID, jobData);
						persistReplaceQdmaJobSet(jobStore);							
					}
				}
			}else{
				Log.e(LOG_TAG, "restoreQDMAJobReqSrc contextStr = null");				
			}
		}
		else{
			Log.e(LOG_TAG, "restoreQDMAJobReqSrc not exist any job");					
		}
	}		
	
	public String getQDMAJobReqSrc(String clientID){	
		String	storedCode = null;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			storedCode = jobData.getJobReqSrc();
		}	
		Log.i(LOG_TAG, "getQDMAJobReqSrc : "+ storedCode);
		return storedCode;
	}	

	public void removeQDMAJobStatus(String clientID){	
		//if there is more than one status report file with different syn version.
		File curClidDir = Dropbox.getInstance().getClientDownloadDirectory(clientID);
		if (curClidDir != null) {
			// Looks only at this client's own directory. Status files written by the overloads
			// that use the "200" directory are not touched here.
			File[] files = curClidDir.listFiles();
			if (files != null && files.length > 0) {
				for (File statusFile : files) {
					//for example, statusFile can be "201-1.4-xtra3grpro-0" 
					String [] params = statusFile.getName().split("\\-");
					Log.i(LOG_TAG, "removeQDMAJobStatus statusFile:"+statusFile+ " last param:"+params[params.length-1]);
					// Any file whose last dash-separated part is all digits is deleted, which
					// includes both final-status and progress markers. A request file whose name
					// ends in a non-digit extension is kept.
					if (TextUtils.isDigitsOnly(params[params.length-1])) {
						//it means it is just status file, so delete.
						statusFile.delete();
						Log.i(LOG_TAG, "removeQDMAJobStatus, statusFile : "+statusFile+"is deleted");
					}
				}
			}
		}
		
	}
	
	/*    
	 * 	clearQDMAJobRetry()
	 *  forcly reset retry-job cnt
	 *  forcly reset retry-job flag
	 *  
	 */	
	public void clearQDMAJobRetry(){	
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if(jobStore != null){
			QDMAJobSetData jobData = null;
			for (String key : jobStore.keySet()) {
				jobData = (QDMAJobSetData) jobStore.get(key);	
				// Clears the count and flag for any job that has either one set. The map is
				// written back after each cleared entry.
				if(jobData.getRetryFlag() == 1
					|| jobData.getRetryCnt() > 0)	
				{
					Log.i(LOG_TAG, "clearQDMAJobRetry clientId:"+key);
					jobData.setRetryCnt(0);
					jobData.setRetryFlag(0);
					jobStore.put(key, jobData);
					persistReplaceQdmaJobSet(jobStore);					
				}
			}	
		}else{
			Log.i(LOG_TAG, "setQDMAJobRunState not exist job");					
		}			
	}	
	
	public void cancelQDMAJobPeriodic(Context context, String clientID){	
		Log.i(LOG_TAG, "cancelQDMAJobPeriodic clientID: "+ clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			/*	
			** remove scheduled request-type job related timer.
			*/			
			QDMAJobScheduler.cancelScheduler(context, clientID);
			QDMAJobConnWait.stop();
			jobStore.remove(clientID);
			persistReplaceQdmaJobSet(jobStore);	
		}else{
			Log.i(LOG_TAG, "there is no exist job");
		}
		
		//delete meta details for the requesting clientID.
    	QDMAJobService.removeCurrentMetaFromClientID(context, clientID);
    	//remove file which has been downloaded by client
    	QDMAJobService.removeStoredReqFile(clientID);
    	//clean the sub-dir for same reason
    	QDMAJobService.cleanReqClientSubDir(clientID);
	}	
		
	public String getQDMAJobContext(String clientID){	
		String	jobContextStr = null;
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			QDMAJobSetData jobData = (QDMAJobSetData) jobStore.get(clientID);				
			jobContextStr = jobData.getContextStr();
		}	
		Log.i(LOG_TAG, "getQDMAJobContext: "+ jobContextStr);
		return jobContextStr;

	}	
	
	/**
	 * Removes only the map entry. No timer is cancelled and no files are deleted, unlike
	 * cancelQDMAJobPeriodic.
	 */
	public void clearQDMAJob(String clientID){	
		Log.i(LOG_TAG, "clearQDMAJob clientID: "+ clientID);
		Map<String, Object>	jobStore = null;
		jobStore = (Map<String, Object>) persistGetQdmaJobSet();
		
		if((jobStore != null) && jobStore.containsKey(clientID)){
			jobStore.remove(clientID);
			persistReplaceQdmaJobSet(jobStore);
		}else{
			Log.i(LOG_TAG, "clearQDMAJob - there is no exist job");	
		}
	}	
	
	public String[] getKeyVersionfromReq(String clientID, String extension) {
		Log.i(LOG_TAG, "getKeyVersionfromReq extension: " + extension);
		// These defaults are returned when the directory is missing, cannot be listed, or has no
		// matching file.
		String version = "1.1";
		String key = "xtra3gr";
		File sub_dropbox = Dropbox.getInstance().getClientDownloadDirectory(
				clientID);
		if (sub_dropbox.exists()) {
			File[] files = sub_dropbox.listFiles();
			if (files == null) {
				Log.e(LOG_TAG,
						"get file list - need to check security policies or permission");
				return new String[] { version, key };
			}

			for (File req_file : files) {
				Log.d(LOG_TAG,"getKeyVersionfromReq list file :" + req_file.getName());
				if (req_file.getName().endsWith(extension)) {
					String[] params = req_file.getName().split("\\-");
					// Only names of the form client-version-key+extension split into exactly 3
					// parts. "201-1.4-abc.req" with ".req" gives version "1.4" and key "abc". A
					// version that contains '-' never matches. The first match in listing order
					// wins.
					if (params.length == 3) {
						Log.i(LOG_TAG, "getKeyVersionfromReq, params[0] : "
								+ params[0] + " / params[1] : " + params[1]
								+ " / params[2] : " + params[2]);
						version = params[1];
						key = params[2].substring(0,
								params[2].length() - extension.length());
						Log.i(LOG_TAG, "getKeyVersionfromReq, version : "
								+ version + " / key : " + key);
						break;
					}
				}

			}
		}
		return new String[] { version, key };
	}
	
	public String[] getKeyVersionfromReq(String clientID, String extension, String filename) {

		String     version = "1.1";
        String     key = "xtra3gr";      		
		
		File reqFile = new File(Dropbox.getInstance().getClientDownloadDirectory(clientID), filename);
		Log.i(LOG_TAG, "getKeyVersionfromReq filename: " + reqFile.getAbsolutePath());
		// The name is not checked against the extension. The last extension.length() characters of
		// the third part are cut off whatever they are, and a shorter third part makes substring
		// throw.
		if (reqFile.exists()) {
			String[] params = reqFile.getName().split("\\-");
			if (params.length == 3) {
				Log.i(LOG_TAG, "getKeyVersionfromReq, params[0] : "
				+ params[0] + " / params[1] : " + params[1]
				+ " / params[2] : " + params[2]);
				version = params[1];
				key = params[2].substring(0,
				params[2].length() - extension.length());
				Log.i(LOG_TAG, "getKeyVersionfromReq, version : "
				+ version + " / key : " + key);		
			}
		}
		return new String[] { version, key };
	}

	/**
	 * All four persistence helpers use one fixed id, so the store holds a single map for all
	 * clients. A failure is logged and reported as false or null, never thrown.
	 */
	static public boolean persistAddQdmaJobSet(Object addObj) {
		Log.i(LOG_TAG, "persistAddQdmaJobSet ");
		boolean ret = false;
		try {
			PersistentStore.add(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID, addObj);
			ret = true;
		} catch (ApplicationException appException) {
			Log.e(LOG_TAG, appException.toString());
		}
		return ret;
	}
		
	static public boolean persistReplaceQdmaJobSet(Object addObj) {
		Log.i(LOG_TAG, "persistReplaceQdmaJobSet ");
		boolean ret = false;
		try {
			PersistentStore.replace(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID, addObj);
			ret = true;
		} catch (ApplicationException appException) {
			Log.e(LOG_TAG, appException.toString());
		}
		return ret;
	}
	
	static public boolean persistRemoveQdmaJobSet() {
		Log.i(LOG_TAG, "persistRemoveQdmaJobSet ");
		boolean ret = false;
		try {
			PersistentStore.remove(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID);
			ret = true;
		} catch (ApplicationException appException) {
			Log.e(LOG_TAG, appException.toString());
		}
		return ret;
	}	
	
	/**
	 * Callers treat a null result as "no jobs", the same as when the store threw.
	 */
	static public Object persistGetQdmaJobSet() {
		Log.i(LOG_TAG, "persistGetQdmaJobSet ");	
		Object  getResponseObj = null;
		try {
			getResponseObj = PersistentStore.get(QDMAFileTransferContants.serialVersionUIDForQDMAJobManagerID);	
		} catch (ApplicationException appException) {
			Log.e(LOG_TAG, appException.toString());			
		}
		
		return getResponseObj;
	}
	
	public void  sendQDMAJobEventToHandler(int Event, String ClientId,  int result ) {
		Message msg = Message.obtain();
		Handler hdl;
		hdl = QDMAJobService.getQDMAJobEventHandler();		
		msg.what = Event;
		// arg1 carries the client ID as an int, so client IDs must be decimal strings or parseInt
		// throws. arg2 carries the result code, 0 when there is none.
		msg.arg1 = Integer.parseInt(ClientId);
		msg.arg2 = result;

		// When QDMAJobService has no handler, the event is dropped and only an error is logged.
		if (hdl != null) {
			hdl.sendMessage(msg);
		}else{
			Log.e(LOG_TAG, "sendQDMAJobEventToHandler failed handler ");   
		}
	}
	
	private void sendFileDeliverySession(Context context) {
        // Asks ActiveCareService, through an explicit intent with this action, to start the
        // device-initiated download. Which client is served is not carried in the intent.
        Intent intent = new Intent(context, ActiveCareService.class);
        intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_DOWNLOAD_ACTION");
        context.startService(intent);
	}	
}
