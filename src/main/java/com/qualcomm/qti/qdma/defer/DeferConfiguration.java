/*
 * Reads the defer settings from app resources through ConfigResourceUtil and Context.getString. It
 * converts them to the units DeferAlgorithm expects: milliseconds for the cut-off, initial and
 * mandatory periods, and a list of per-step minute gaps for the defer schedule. Most getters read
 * the resource again on every call. The interval list, however, is built once into static state
 * and then handed out as the same array to every caller. Building that list relies on the static
 * mIndex starting at zero, and debugPrintArray must only run after the build.
 */
package com.qualcomm.qti.qdma.defer;

import android.content.Context;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.util.ConfigResourceUtil;

/*
 * This class encapsulates user configured defer information like 
 * 1)  Initial period sleep time 
 * 2) Then Defer time list array 
 * 3) Defer Cut off period
 */
public class DeferConfiguration {
    private static String LOG_TAG = "DeferConfiguration";
            
    /**
     * Holds the cached result of DEFER_TIME_INTERVAL and stays null until the first call builds
     * it. After that it is shared by reference with every caller, so writing into the returned
     * array changes what later callers see.
     */
    private static int[]  mDeferTimeIntervalArray = null; 
    
    /**
     * Points to the next free slot in mDeferTimeIntervalArray. setNextMember advances it and
     * nothing resets it, so the fill works only for the single build that the null check allows.
     */
    private static int mIndex = 0;

    /**
     * Reads the array length without a null check, so it may only run after DEFER_TIME_INTERVAL
     * has built the array.
     */
    private static void debugPrintArray() {
        Log.v(LOG_TAG, "debugPrintArray");
        int arraySize = mDeferTimeIntervalArray.length;  
        for (int i=0; i<arraySize; i++) {
            Log.v(LOG_TAG, "[ " + i + " ] : value= " + mDeferTimeIntervalArray[i]);
        }
    }
    
    /**
     * Holds resource ids for up to 21 cumulative values. The configured array size must not exceed
     * this length, or strMember[i] throws ArrayIndexOutOfBoundsException.
     */
    final static int [] strMember =
        { 
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_0_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_1_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_2_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_3_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_4_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_5_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_6_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_7_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_8_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_9_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_10_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_11_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_12_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_13_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_14_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_15_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_16_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_17_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_18_MEMBER,
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_19_MEMBER,  
        R.string.STR_DEFER_TIME_INTERVAL_ARRAY_20_MEMBER
        };    
    
    // make defer time interval array one time processing operation and then 
    // if the array is already populated then return directly from next call onwards
    public static int[] DEFER_TIME_INTERVAL(Context c) {
        if (mDeferTimeIntervalArray!=null) {
           return mDeferTimeIntervalArray;
        }
        int curr, prev;
        int arraySize =  ConfigResourceUtil.getInt(c, R.string.STR_DEFER_TIME_INTERVAL_ARRAY_SIZE);
       
        mDeferTimeIntervalArray = new int[arraySize];
        for (int i=0; i<arraySize; i++) {
            // get current value
            String configured = c.getString(strMember[i]);
            try {
                curr  = Integer.parseInt(configured.trim());              
            } catch (NumberFormatException e) {
                // An entry that cannot be parsed counts as 1 here. It is parsed again as prev on
                // the next step, where it also becomes 1.
                curr = 1;
                Log.v(LOG_TAG, "Wrong value provided in configuration xml: falling back to default value of " + curr);
            }
            Log.v(LOG_TAG, "curr: " + curr);
            
            //  for first member just the initialize the value, by subtracting zero
            prev = 0;
            
            if (i>0) {
                // get previous value and use it to find the difference in order to find out defer algo time interval
                String previous = c.getString(strMember[i-1]);  
                try {
                    prev = Integer.parseInt(previous.trim());              
                } catch (NumberFormatException e) {
                    prev = 1;
                    Log.v(LOG_TAG, "Wrong value provided in configuration xml: falling back to default value of " + prev);
                }
            }

            // The configured values are cumulative minutes, and each stored entry is the gap from
            // the previous one, e.g. configured 5, 15 and 60 become 5, 10 and 45. DeferAlgorithm
            // adds the entries back up and multiplies by 60000 to get offsets from the start time.
            int value = curr - prev;
            Log.v(LOG_TAG, "value: " + value);
            // A zero gap is only logged and is still stored, so one entry is written for each of
            // the arraySize configured values.
            if (value == 0) {
                Log.v(LOG_TAG, "adjacent values were similar resulting in difference as zero. This result will not be counted in defer-algorithm");
            }

            setNextMember(c, arraySize, value);
        }
        
       debugPrintArray();
        return mDeferTimeIntervalArray ;
    }
    
    private static  boolean setNextMember(Context c, int arraySize, int memberValue) {
        boolean isSuccess = false;
        
        // Writes at mIndex rather than at the loop index, and always returns true.
        // DEFER_TIME_INTERVAL ignores that result.
        mDeferTimeIntervalArray[mIndex] = memberValue;
        isSuccess = true;
        mIndex++;
        return isSuccess;
    }
    
    private static final long CUT_OFF_PERIOD_IN_SECONDS(Context c) {
        int minutes = ConfigResourceUtil.getInt(c, R.string.STR_CUT_OFF_PERIOD_IN_MINUTES);
        // Minutes are converted to seconds, e.g. 1440 minutes gives 86400.
        return minutes * 60;
    }
    /**
     * This is read again on every call, and DeferAlgorithm stops scheduling once its attempt count
     * reaches it.
     */
    public static int MAX_NUMBER_OF_ATTEMPTS(Context c) {
        return ConfigResourceUtil.getInt(c, R.string.STR_MAX_NUMBER_OF_ATTEMPTS);
    }
    
    private static final long INITIAL_COMMON_PERIOD(Context c) {    
        return ConfigResourceUtil.getLong(c, R.string.STR_INITIAL_COMMON_PERIOD_IN_MINUTES);
    } 

    // time unit of the configured initial period: one minute
    public static final long KInitialPeriodTimeUnitInMillis = 60000L;
    
    /**
     * The configured minutes are multiplied by the one-minute unit, e.g. 30 minutes gives
     * 1,800,000 ms.
     */
    public static long INITIAL_COMMON_PERIOD_IN_MILLIS(Context c) {
        return (INITIAL_COMMON_PERIOD(c))*(KInitialPeriodTimeUnitInMillis);
    }

    /**
     * Returns the configured value without unit conversion, and DeferAlgorithm passes it to
     * Time.getOptionalDailyAlarm.
     */
    public static final long OPTIONAL_PKG_DAILY_TIME(Context c) {    
        return ConfigResourceUtil.getLong(c, R.string.STR_OPTIONAL_PKG_DAILY_TIME_IN_24_HOURS_FORMAT); 
    } 
    
    public static long MANDATORY_PKG_POST_INITIAIAL_PERIOD_ALARM_TIME_IN_MILLIS(Context c) {
        long minutes = ConfigResourceUtil.getLong(c, R.string.STR_MANDATORY_PKG_POST_INITIAIAL_PERIOD_ALARM_TIME_IN_MINUTES);
        // Because minutes is a long, the whole product is computed in long, e.g. 120 minutes gives
        // 7,200,000 ms.
        return minutes * 60 * 1000L;
    }
    
    public static long CUT_OFF_PERIOD_IN_MILLIS(Context c) {
        // The seconds value is scaled to milliseconds, e.g. a 1440-minute cut-off becomes
        // 86,400,000 ms here.
        return (CUT_OFF_PERIOD_IN_SECONDS(c))*1000L;
    }
  
    public static final long DEFER_TIME_INTERVAL_DELTA_FACTOR_IN_MIILIS = 
            1000L;
}
