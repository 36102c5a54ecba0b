package com.qualcomm.qti.qdma.defer;

import android.content.Context;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.util.Time;

/**
 * Works out when the next deferred alarm should fire from the start time, the attempt count and
 * the DeferConfiguration values. All times are in milliseconds.
 */
public class DeferAlgorithm {
    private static String LOG_TAG = "DeferAlgorithm";
    int mUpdateType;
    long mStartTime;
    private Context mContext;
    private int mAttempt;
    /**
     * aIsReboot is accepted but never stored.
     */
    public DeferAlgorithm(Context aContext, int aUpdateType, long aStartTime, int aAttempt, boolean aIsReboot) {
        mContext = aContext;
        mUpdateType = aUpdateType;
        mStartTime = aStartTime;            
        mAttempt = aAttempt;
    }
   
    public void setStartTime_TimeZoneAware(long aStartTime) {
        mStartTime = aStartTime;            
     }

    public long getStartTime_TimeZoneAware() {
       return  mStartTime;
    }
    
    public long getCurrentTime_TimeZoneAware() {
        return Time.getCurrentTime_TimeZoneAware();
    }
    
    /**
     * Returns null when the cut-off is reached (checked first), when the attempt limit is reached,
     * or when the update type is UNKNOWN or any other value.
     */
    public NextScheduledTime getNextScheduledTime_TimeZoneAware() {
          NextScheduledTime nextTime = null;
          
          if (isCutOffReached()) {
              return null;
          }
          
          if (numberOfAttemptsHasReached()) {
              return null;
          }
          
          switch(mUpdateType)
          {
              case DeferConstants.UPDATE_TYPE_OPTIONAL:
                  nextTime = optionalNextScheduledTime();
                  break;
              case DeferConstants.UPDATE_TYPE_MANDATORY:
                  nextTime = mandatoryNextScheduledTime();
                  break;
              case DeferConstants.UPDATE_TYPE_UNKNOWN:
                  break;
              default:
                  break;
          }                        
          return nextTime;
        }

    
    private boolean numberOfAttemptsHasReached()
    {
        // Attempts count from 0, so a maximum of 3 allows schedules only for attempts 0, 1 and 2.
        return mAttempt >= DeferConfiguration.MAX_NUMBER_OF_ATTEMPTS(mContext);
    }
    
    // mandatory package can be pushed after initial period as well.
    private NextScheduledTime mandatoryNextScheduledTime() {
        NextScheduledTime nst = new NextScheduledTime();
        // A result of 0 means the initial period has elapsed, or that no cumulative interval
        // reaches the current time. Any other value is the interval itself.
        long nextAlarmTime = getInitialPeriodAlarmTime();
        
        // In below code and at other places, -1 means - time is smaller than cut-off, 0 means equal to cutoff, more than 0 means greater
        nst.mNextScheduledTime = nextAlarmTime;
        // Within the initial period the result is not terminal, and mMadatoryPkgAction is left
        // unset.
        nst.mIsTerminalAlarm = false;
        if( nextAlarmTime == 0) { // == 0 means 24 hours limit is crossed for some packages or group of packages
            Log.v(LOG_TAG, "getInitialPeriodAlarmTime: initial 24 hours limit is crossed");
            nst.mMadatoryPkgAction = DeferConstants.UPDATE_TYPE_OPTIONAL;
            // post initial period schedule defer event at the configured interval
            nextAlarmTime = DeferConfiguration.MANDATORY_PKG_POST_INITIAIAL_PERIOD_ALARM_TIME_IN_MILLIS(mContext); 
                 
            // 1) not cross, (mIsTerminalAlarm== false) set it to nextAlarmTime
            // 2) just reach, set mIsTerminalAlarm=true
            // 3) cross, more than 0 set mIsTerminalAlarm=true  
            long overshoot = isOverShootingCutOffTime(nextAlarmTime); 
            // -1 means the alarm comes before the cut-off deadline, so it is used unchanged.
            // Otherwise the alarm is moved back to the deadline and marked terminal.
            if(overshoot == -1) {
                nst.mNextScheduledTime = nextAlarmTime;
                nst.mIsTerminalAlarm = false;
            } 
            else 
                if( overshoot == 0)  { 
                    nextAlarmTime = nextAlarmTime - overshoot;
                    nst.mNextScheduledTime = nextAlarmTime;;
                    nst.mIsTerminalAlarm = true;
                } else 
                    if( overshoot > 0) { 
                        nextAlarmTime = nextAlarmTime - overshoot;
                        nst.mNextScheduledTime = nextAlarmTime;;
                        nst.mIsTerminalAlarm = true;
                    } else {
                        nst = null;
                    }     
        }
        return nst;
    }

    private NextScheduledTime optionalNextScheduledTime() {
        NextScheduledTime nst = new NextScheduledTime();
        long nextAlarmTime = getInitialPeriodAlarmTime();
        if( nextAlarmTime == 0) { // == 0 means 24 hours limit is crossed for some packages or group of packages
            Log.v(LOG_TAG, "getInitialPeriodAlarmTime: initial 24 hours limit is crossed");
            // post 24 hours configure the time of the day every 24 hours
            long dailyTimeForOptionalPkg = DeferConfiguration.OPTIONAL_PKG_DAILY_TIME(mContext); 
            nextAlarmTime = Time.getOptionalDailyAlarm(dailyTimeForOptionalPkg);  
            
            // 1) not cross, (mIsTerminalAlarm== false) set it to nextAlarmTime
            // 2) just reach, set mIsTerminalAlarm=true
            // 3) cross, more than 0 set mIsTerminalAlarm=true  
            long overshoot = isOverShootingCutOffTime(nextAlarmTime); 
            if(overshoot == -1) {
                nst.mNextScheduledTime = nextAlarmTime;
                nst.mIsTerminalAlarm = false;
            } 
            else 
                if( overshoot == 0)  { 
                    nextAlarmTime = nextAlarmTime - overshoot;
                    nst.mNextScheduledTime = nextAlarmTime;;
                    nst.mIsTerminalAlarm = true;
                } else 
                    if( overshoot > 0) { 
                        nextAlarmTime = nextAlarmTime - overshoot;
                        nst.mNextScheduledTime = nextAlarmTime;;
                        nst.mIsTerminalAlarm = true;
                    } else {
                        nst = null;
                    }      
        } else {
            // initial period not elapsed
            nst.mNextScheduledTime = nextAlarmTime;
            nst.mIsTerminalAlarm = false;
        }
        return nst;
    }
    
    /**
     * Compares the alarm (now plus nextAlarmTime) with the cut-off deadline (start time plus the
     * cut-off period). For example, a deadline 600000 from now with an alarm of 900000 returns
     * 300000, equal values return 0, and an earlier alarm returns -1.
     */
    private long isOverShootingCutOffTime(long nextAlarmTime) {
        long cutOffTime = DeferConfiguration.CUT_OFF_PERIOD_IN_MILLIS(mContext);
        long timeNow = getCurrentTime_TimeZoneAware();
        long overshoot;
        
        if ((timeNow + nextAlarmTime) >= (mStartTime + cutOffTime))  {
            overshoot = (timeNow + nextAlarmTime) - (mStartTime + cutOffTime);
        } else {
            overshoot = -1;
        }
        return overshoot;
    }
    
    /**
     * Finds the first index i where the start time plus intervals 0..i reaches now, then returns
     * interval i in milliseconds. For example, intervals {5,10,15} minutes checked 12 minutes
     * after start give sums 5 and 15, so i=1 and the result is 600000.
     */
    private long getInitialPeriodAlarmTime() {
        long nextAlarmTime = 0;
        if( ! isInitialPeriodElapsed()) {
           long timeNow = getCurrentTime_TimeZoneAware();          
           long startTime = mStartTime;  
           int len = DeferConfiguration.DEFER_TIME_INTERVAL(mContext).length;
           for (int i=0; i<len; i++) {
               long sum = 0;
               for (int j=0; j<i+1; j++) {
                   // Configured intervals are in minutes and are converted to milliseconds here.
                   sum = sum +(DeferConfiguration.DEFER_TIME_INTERVAL(mContext)[j])*60000L;
               }
               Log.v(LOG_TAG, "sum of prev values : sum= " + sum);
               if((startTime + sum) >= timeNow) {
                   // This overwrites the attempt count given to the constructor, and getAttempt
                   // then reports i.
                   mAttempt = i;
                   nextAlarmTime = DeferConfiguration.DEFER_TIME_INTERVAL(mContext)[i]*60000L; 
                   return nextAlarmTime;
               }
           }                      
        }
        return nextAlarmTime;
    }
    
    private long getInitialPeriod() {
        return DeferConfiguration.INITIAL_COMMON_PERIOD_IN_MILLIS(mContext);
    } 
    
   /**
    * The boundary is inclusive: exactly the initial period after the start counts as elapsed.
    */
   private boolean isInitialPeriodElapsed(){
        boolean elapsed = false;
        long timeNow = getCurrentTime_TimeZoneAware();
        long startTime = mStartTime;        
        long diff = timeNow - startTime;
        if (diff >= getInitialPeriod()) {
             elapsed = true;            
        }
        return elapsed;
    }
   
    public boolean isCutOffReached() {
        Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached");
        boolean isCutOffReached = false;
        long cutOffTime = DeferConfiguration.CUT_OFF_PERIOD_IN_MILLIS(mContext);
        Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: cutOffTime=" + cutOffTime);
        long timeNow = getCurrentTime_TimeZoneAware();
        Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: timeNow=" + timeNow);
        Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: mStartTime=" + mStartTime);
        long startTime= mStartTime;
        // A start time of 0 is treated as unset, so the cut-off is never reported as reached.
        if (startTime==0) {
            return isCutOffReached;
        }
        long diff = timeNow - startTime;
        Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: diff=" + diff);
        if (diff >=cutOffTime) {
            isCutOffReached=true;
            Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: diff >= cutOffTime == TRUE so isCutOffReached==TRUE");
        } else {
            isCutOffReached=false;
            Log.v(LOG_TAG, "DeferAlgorithm::isCutOffReached:: diff >= cutOffTime == FALSE so isCutOffReached==FALSE");
        }
        return isCutOffReached;
    }
    
    public int getAttempt() {
        return mAttempt;
    }
}
