/*
 * A started service whose onStartCommand asks UploaderReceiver to arm the periodic alarm.
 * doPeriodicTask runs on each alarm and advances a run counter kept in the same device-protected
 * preferences file to pick a rate-limit tier. When the network is available and the UploaderPolicy
 * singleton reports active client ids, it clears expired entries and checks whether a session is
 * available. If one is, it builds the upload file list and starts ActiveCareService with the tier.
 * The list is kept in a static field that getUploadFileList returns.
 */
package com.qualcomm.qti.qdma.uploader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.OptInOutHandler;

import java.util.List;

public class UploaderService extends Service {

    private static final String LOG_TAG = "UploaderService";

    /**
     * Tier values. They also act as divisors of the run count: each 14th run gets the weekly tier,
     * other even runs get the daily tier, and the rest get 1. At the 12-hour default interval that
     * is two runs a day and 14 a week.
     */
    public static final int RATE_LIMIT_2PER_1DAY = 1;
    public static final int RATE_LIMIT_PER_1DAY = 2;
    public static final int RATE_LIMIT_PER_1WEEK = 14;


    /**
     * Preference file and keys shared with UploaderReceiver.
     */
    public static final String PREFS_PEROID_UPLOADER = "PeriodUploaderPrefs";
    public static final String PREFS_PEROID_UPLOADER_INTERVAL = "PeriodUploaderInterval";
    public static final String PREFS_PEROID_UPLOADER_LAST_PERIODIC_TIME = "PeriodUploaderLastPeriodicT";
    public static final String PREFS_PEROID_UPLOADER_RATE_CNT = "PeriodUploaderRateCnt";

    public static final String CLIENTID_HAVEN = "300";
    /**
     * Extra key that carries the chosen tier to ActiveCareService.
     */
    public static final String RATELIMIT_DATA = "rateLimit";

    private static Context mServiceCtxt = null;
    UploaderReceiver mUploaderReceiver = new UploaderReceiver();
    /**
     * Replaced each time sendUploadDeliverySession runs; it stays null until the first session.
     */
    public static List<UploaderFile> mUploadFileList = null;

    public UploaderService() {

    }

    @Override
    public void onCreate(){
        super.onCreate();
        mServiceCtxt = this;

        Log.d(LOG_TAG, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand()");
        // Set again here as well as in onCreate.
        mServiceCtxt = this;

        // let's schedule the alarm
        mUploaderReceiver.startUploaderScheduler(mServiceCtxt);

        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // re-arms the alarm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void doPeriodicTask(Context context) {

        int ratelimitCnt =0;
        int paramRateLimit = 0;
        ratelimitCnt = getNumberOfRateCnt();
        // The stored count runs 0 to 13, so the value used here runs 1 to 14.
        ratelimitCnt++;
        Log.i(LOG_TAG, "doPeriodicTask() - ratelimitCnt : " + ratelimitCnt);

        // The weekly tier is tested first because 14 is also even. For example, stored 13 gives 14
        // and the weekly tier 14; stored 5 gives 6 and the daily tier 2; stored 6 gives 7 and tier
        // 1.
        if( ratelimitCnt % RATE_LIMIT_PER_1WEEK == 0) {
            paramRateLimit = RATE_LIMIT_PER_1WEEK;
            Log.i(LOG_TAG, "doPeriodicTask - do task for 1 per week");
        } else if ( ratelimitCnt % RATE_LIMIT_PER_1DAY == 0) {
            paramRateLimit = RATE_LIMIT_PER_1DAY;
            Log.i(LOG_TAG, "doPeriodicTask - do task for 1 per day");
        } else {
            paramRateLimit = RATE_LIMIT_2PER_1DAY;
            Log.i(LOG_TAG, "doPeriodicTask - do task for 2 per day");
        }

        if (NetworkStat.isNetworkAvail(context)) {

            //Step 1. Check Upload Session availability for the active clients

            UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();

            List<String> clientIds = updatePolicy.activeClientIDs();

            if(clientIds != null && !clientIds.isEmpty()) {
                Log.i(LOG_TAG, "clientIds : " + clientIds.toString());

                // Expired entries are cleared before the session check and before the file list is
                // built.
                updatePolicy.cleanExpired(clientIds);

                boolean bAvailabeSession = updatePolicy.bCheckUploadSessAvail(context, paramRateLimit, clientIds);
                Log.i(LOG_TAG, "bAvailabeSession : " + bAvailabeSession);

                // Step 2. Update Upload File List based on  policies in upload table

                if (bAvailabeSession) {
                    sendUploadDeliverySession(context, paramRateLimit);
                }
            } else {
                Log.i(LOG_TAG, "clientIds null or empty");
            }
        }

        // Saved whether or not there was a network or a session, so the tier rotation follows the
        // alarm count, not the number of uploads.
        setNumberOfRateCnt(ratelimitCnt);

    }

    public static List<UploaderFile> getUploadFileList() {
        return mUploadFileList;
    }

    private static void setNumberOfRateCnt(int cnt) {
        Context mContext = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences = mContext.getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();

        Log.i(LOG_TAG, "setNumberOfRateCnt :" + cnt );

        // A count of 14 is stored as 0, so the next run starts the cycle again at 1.
        if(cnt % RATE_LIMIT_PER_1WEEK == 0)  {
            cnt = 0;
        }
        Log.i(LOG_TAG, "setNumberOfRateCnt - adjusted :" + cnt );

        editor.putInt(UploaderService.PREFS_PEROID_UPLOADER_RATE_CNT, cnt);
        editor.commit();
    }

    private static int getNumberOfRateCnt() {
        Context mContext = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences  = mContext.getSharedPreferences(UploaderService.PREFS_PEROID_UPLOADER, Context.MODE_PRIVATE);
        int cnt = preferences.getInt(UploaderService.PREFS_PEROID_UPLOADER_RATE_CNT, 0);

        Log.i(LOG_TAG, "getNumberOfRateCnt : " + cnt);

        return cnt;
    }

    private static void sendUploadDeliverySession(Context context, int rateLimit) {
        OptInOutHandler dbHandler = new OptInOutHandler(context);
        // Both opt-in flags are passed to the policy when the file list is built.
        boolean setNonPii = dbHandler.getTypeOptInOut("non_pii_preference");
        boolean setPii = dbHandler.getTypeOptInOut("pii_preference");

        UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
        // Client ids are fetched again here instead of being passed in from doPeriodicTask.
        List<String> clientIDs = updatePolicy.activeClientIDs();

        // The list is stored before ActiveCareService is started below.
        mUploadFileList = updatePolicy.getUploadFileList(context, rateLimit, setNonPii, setPii, clientIDs);

        // Start Upload Delivery Sesssion : here we handover mUploadFile to uploader module

        Intent intent = new Intent(context, ActiveCareService.class);
        intent.putExtra(RATELIMIT_DATA, rateLimit);

        // The service is started with this action, and the tier travels in the extra above.
        intent.setAction("com.qualcomm.qti.qdma.DEVICE_INITIATED_FILE_DELIVERY_UPLOAD_ACTION");

        context.startService(intent);
    }
}
