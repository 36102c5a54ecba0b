/*
 * Each start command spawns a worker thread that records the intent's action and runs
 * handleCommand while holding the service's monitor, so commands run one at a time. The
 * show-update-screen action creates one UpdateScreenController lazily and calls showUpdateScreen.
 * A counter guarded by mStartLock decides when to stop. A main-thread Handler inserts the update
 * notification for one message pair, and LocalBinder exposes the instance to bound clients.
 */
package com.qualcomm.qti.qdma.update;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

/**
 * This is a started service. Each start runs on a new worker thread; the last worker to finish
 * stops the service. Clients in the same process can also bind to it.
 */
public class UpdateLocalService extends Service {


    private static final String LOG_TAG = "UpdateLocalService";
    /**
     * Each worker thread sets this field to its own action while holding the service lock, then
     * calls handleCommand().
     */
    private String mAction;
    private final Object mStartLock = new Object();
    /**
     * Incremented in onStartCommand and decremented by each worker, both under mStartLock; zero
     * means no worker is still running.
     */
    private int mPendingStarts;
    /**
     * stopSelf(int) does nothing if the framework has since delivered a newer start id, which
     * covers a start that arrives as the count reaches zero.
     */
    private int mLastStartId;


    public Handler getServiceHandler() {
        return mHandler;
    }

    /**
     * new Handler() binds to the Looper of the thread creating the service, the main thread, so
     * handleMessage runs there and not on a worker.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "UpdateLocalService::handleMessage");
        // Only what 201 with arg1 202 has an effect; any other message is only logged.
        if(msg.what == UpdateConstants.HANDLER_MESSAGE_WHAT) {

            switch (msg.arg1) {
                case UpdateConstants.HANDLER_MESSAGE_ARG_INSERT_NOTIFICATION:
                    Log.i(LOG_TAG,
                            "UpdateLocalService:: HANDLER_MESSAGE_ARG_INSERT_NOTIFICATION : " +
                                    "show notification");
                    ApplicationManager applicationManager =
                            (ApplicationManager) getApplicationContext();
                    if(applicationManager != null){
                        applicationManager.updateManager().insertUpdateNotification();
                    }
                    break;
                default:
                    break;
                }
        }
        }

    };
    /**
     * Class for clients to access.
     */

    public class LocalBinder extends Binder {

        UpdateLocalService getService() {
            // Return this instance of LocalService so clients can call public methods
            return UpdateLocalService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();
    private UpdateScreenController mUpdateScreenController;


    @Override
    public void onCreate() {

        Log.i(LOG_TAG, "Starting UpdateLocalService...");
        mAction = null;
        mUpdateScreenController = null;

        Log.i(LOG_TAG, "Started UpdateLocalService!");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(LOG_TAG, "Received start id " + startId + ": " + intent);
        final String action = intent.getAction();
        Log.i(LOG_TAG, "mAction: " + action);
        synchronized (mStartLock) {
            mPendingStarts++;
            mLastStartId = startId;
        }

        Thread thr = new Thread(null, new Runnable() {
            @Override
            public void run() {
                // Holding the service monitor serializes workers, so another start cannot
                // overwrite mAction before handleCommand reads it.
                synchronized (UpdateLocalService.this) {
                    mAction = action;
                    handleCommand();
                }
                synchronized (mStartLock) {
                    if (--mPendingStarts == 0) {
                        stopSelf(mLastStartId);
                    }
                }
            }
        }, "UpdateLocalService");
        thr.start();

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless start requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread with the service monitor held; actions other than the
     * show-update-screen one are ignored.
     */
    void handleCommand() {
        // handle this in a non main thread

        Log.d(LOG_TAG, "handleCommand");
        if (UpdateConstants.ACTION_ULS_SHOW_UPDATE_SCREEN.equals(mAction)) {
            // instantiate mUpdateScreenController
            UpdateScreenController controller = mUpdateScreenController;
            // The controller is created once and reused by later starts until onDestroy clears the
            // field.
            if (controller == null) {
                controller = new UpdateScreenController(this) ;
                mUpdateScreenController = controller;
            }
            controller.showUpdateScreen();
        }
    }

    @Override
    public void onDestroy() {
        // clear the reference
        mUpdateScreenController = null;
        Log.i(LOG_TAG, "Destroyed UpdateLocalService!");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


}
