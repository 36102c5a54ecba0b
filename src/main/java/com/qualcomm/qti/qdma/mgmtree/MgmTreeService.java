/*
 * Acts as an Android bound service whose IMgmTree binder reads and writes management-tree nodes
 * through DMEFacade, reports or triggers initialization, starts a periodic check-in session and
 * returns values from the device-protected "pci" preferences. The callback list, the bound flag
 * and the init-finished flag are static, so every instance and outside caller in the process
 * shares them. Other code marks initialization done with setFinishedInitAction and announces
 * session ends with sessionFinished, which reaches registered callbacks only while a client is
 * bound.
 */
package com.qualcomm.qti.qdma.mgmtree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.PeriodicCI;

/**
 * MgmTree Service
 *
 */
public class MgmTreeService extends Service {
    /** Debug Tag **/
    private final static String LOG_TAG = "MgmTreeService";

    /**
     * Holds client callbacks added through the binder's registerCallback; RemoteCallbackList drops
     * entries whose client process dies.
     */
    private static final RemoteCallbackList<IMgmTreeCallback> callbacks = new RemoteCallbackList<IMgmTreeCallback>();
    private static boolean mIsBound = false;
    /**
     * Written only through setFinishedInitAction; until it is true, isDMEInitialized keeps asking
     * ActiveCareService to run its init action.
     */
    private static boolean bFinishedInitAction = false;

    /** Stub */
    private IMgmTree.Stub mBinder = new IMgmTree.Stub() {
        @Override
        public boolean unregisterCallback(IMgmTreeCallback callback) throws RemoteException {
            return callbacks.unregister(callback);
        }

        @Override
        public boolean registerCallback(IMgmTreeCallback callback) throws RemoteException {
            return callbacks.register(callback);
        }

        @Override
        public String mgmTreeAction(final String action, final String path, final String value) throws RemoteException {
            Log.d( LOG_TAG, ">> mgmTreeAction() action=" + action + ", path =" + path + ", value=" + value);
            String ret = "IPTH_ERROR";

            switch (action) {
                case "Get" : {
                    ret = DMEFacade.mtreeGetNative(path);
                    break;
                }
                case "Replace" : {
                    // Only an exact match on the CheckInFreq path selects format 5; every other
                    // path is written with format 4.
                    int nFormat = (path.equals("./Qdma/Reg/Cfg/CheckInFreq")) ? 5 : 4;
                    int iret = DMEFacade.mtreeSetNative(path, value, nFormat, false);
                    // The native int result is returned as text, so a caller gets, for example,
                    // "0" rather than a number.
                    ret  = String.valueOf(iret);
                    break;
                }
            }
            Log.d(LOG_TAG, "----- return " + ret);    // data size could be so large if Get: Data action.
            return ret;
        }

        @Override
        public boolean isDMEInitialized() throws RemoteException {

            Log.d(LOG_TAG, ">> isDMEInitialized()");

            // Once initialized, this branch only logs the stored version and target-time values
            // and starts nothing.
            if (getFinishedInitAction())  {

                Context context = getApplicationContext();
                Context dbctx = context.createDeviceProtectedStorageContext();
                SharedPreferences prefs = dbctx.getSharedPreferences("pci", Context.MODE_PRIVATE);

                Log.d(LOG_TAG, "sw_ver=" + prefs.getString("sw_ver", null));
                Log.d(LOG_TAG, "pci_targettime=" + prefs.getLong("pci_targettime", 0L));
                Log.d(LOG_TAG, "pci_targettime_human=" + prefs.getString("pci_targettime_human", null));

                return true;
            }

            // Not initialized yet: kick off the init action through ActiveCareService.
            Context context = getApplicationContext();
            // Every call made before the flag is set sends another start request, so a client
            // polling this method triggers the init action repeatedly.
            Intent it = new Intent("com.qualcomm.qti.qdma.ACTIVECARE_INIT_ACTION", null, context, ActiveCareService.class);
            context.startService(it);


            return false;
        }

        @Override
        public boolean startPeriodicCISession() throws RemoteException {
            return PeriodicCI.run(MgmTreeService.this, true);
        }

        @Override
        public boolean isSessionRunning() throws RemoteException {
            // Any nonzero status counts as a running session.
            return (PeriodicCI.getStatus() != 0);
        }

        @Override
        public String getTargetDate() throws RemoteException {
            Context context = getApplicationContext();
            SharedPreferences sp = context.createDeviceProtectedStorageContext().getSharedPreferences("pci", Context.MODE_PRIVATE);

            // "[Not defined]" is returned when no target time has been stored yet.
            String s = sp.getString("pci_targettime_human", "[Not defined]");

            return s;

        }

        @Override
        public String[] onGetDeviceInfo() throws RemoteException {
            // Index 0 carries the uuid and index 1 the qdma_ver value; either stays null when its
            // key is absent.
            String[] strInfo = new String[] {null, null };
            Context context = ApplicationManager.getContext();
            Context dbctx = context.createDeviceProtectedStorageContext();
            SharedPreferences prefs = dbctx.getSharedPreferences("pci", Context.MODE_PRIVATE);

            strInfo[0] = prefs.getString("uuid", null);
            strInfo[1] = prefs.getString("qdma_ver", null);
            return strInfo;

        }

    };

    public static boolean getFinishedInitAction() {
        return bFinishedInitAction;
    }

    public static void setFinishedInitAction(boolean bfinished) {
        bFinishedInitAction = bfinished;
    }

    public static boolean isBound() {
        return mIsBound;
    }

    public static void sessionFinished() {
        // Nothing is sent while no client is bound, even if callbacks remain registered.
        if (!isBound())    return;

        // beginBroadcast must be matched by finishBroadcast; a RemoteException from one client is
        // only printed, so the remaining clients are still notified.
        int cnt = callbacks.beginBroadcast();
        for (int i = 0; i < cnt; i++) {
            IMgmTreeCallback c = callbacks.getBroadcastItem(i);
            try {
                c.onSessionFinished();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent argIntent) {
        Log.i( LOG_TAG, ">> onBind()");

        mIsBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent argIntent) {
        Log.i( LOG_TAG, ">> onUnbind(), argIntent=" + argIntent);

        mIsBound = false;

        return super.onUnbind(argIntent);
    }
}
