/*
 * Decides whether file-transfer requests may proceed under throttling limits, and records each
 * request and its outcome in a private SQLite table. request() first prunes expired rows through
 * removeOldRecords, then sums stored sizes and counts same-kind rows for the client against limits
 * read from the device-protected "pci" preferences. start() inserts a row with status 0, and the
 * updateQDMAFileSession overloads later write the final status and size through the two update()
 * methods, then broadcast the result to the app id recorded at start. All state is static and
 * shared by every caller: the lazily opened database, the first-immediate-request exemption, and
 * an XTRA/integrity job state machine driven by receivedXTRARequest, handleXTRAEvent and the
 * eight-argument update(). finish() closes the database and ends the exemption.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferMetaHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class RequestAcceptPolicy {
    private static final String LOG_TAG = "RequestAcceptPolicy";

    /**
     * Preference keys read from the "pci" preferences in device-protected storage; the default
     * used when a key is absent is given at each read, not here.
     */
    public static final String RAP_THROTTLING_ENABLE = "throttling_enable";
    public static final String RAP_THROTTLING_ALLOWED_BYTES = "throttling_allowed_bytes";
    public static final String RAP_THROTTLING_DURATION_SECONDS = "throttling_duration_seconds"; // 2 days
    public static final String RAP_THROTTLING_IMMEDIATE_REQUEST = "throttling_immediate_request"; // 3 times per 2 days
    public static final String RAP_THROTTLING_PERIODIC_REQUEST = "throttling_periodic_request"; // 1 time per 2 days
    public static final String RAP_THROTTLING_INTEGRITY_DURATION_SECONDS = "throttling_integrity_duration_seconds"; // 1 day
    public static final String RAP_THROTTLING_INTEGRITY_REQUEST = "throttling_integrity_request"; // 3 times per 1 day

    /**
     * Preference key holding the epoch seconds of the last successful XTRA download, written by
     * the eight-argument update(); request() rejects integrity requests made sooner than the
     * integrity duration after this time.
     */
    private static final String RAP_XTRA_LAST_REFRESHED_DATE_SECONDS = "rap_xtra_last_refreshed_date_seconds";
    /**
     * 86400 seconds; removeOldRecords uses it as a fixed window for integrity and client-200
     * periodic rows whatever the preferences say.
     */
    private final static int RAP_THROTTLING_1DAY_SECONDS = 24*60*60;

    /**
     * Opened lazily by openDatabase and reset to null by close() and removeDatabase(), so the next
     * use reopens it or recreates it.
     */
    private static SQLiteDatabase db = null;
    /**
     * File name passed to both openOrCreateDatabase and deleteDatabase, so both must keep using
     * this one field.
     */
    private static String strRAPDB = "qdma_rapdb_0.3";

    /**
     * Exemption flow: request() moves BOOT to RECV for a client-200 immediate request (or to DONE
     * for a periodic one); start() and the eight-argument update() skip their work while the state
     * is RECV, and that update moves it to DONE; finish() always forces DONE.
     */
    public static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE = 0;
    public static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_BOOT = 1;
    private static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV = 2;
    public static final int RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE = 3;
    private static int nFirstImmediateReqStatus = RAP_FIRST_IMMEDIATE_REQUEST_STATUS_NONE;

    /**
     * Download size handed to the four-argument updateQDMAFileSession for the length of one call
     * by the five-argument overload; it is 0 at all other times, so other paths record a size of
     * 0.
     */
    private static long m_lDownloadFileSize = 0;

    /**
     * XTRA job states: START while a job runs, XTRA_ONLY or INTEGRITY_ONLY once one half has
     * reported, ALL once both have. Checks such as "> START" rely on this numeric order.
     */
    private static final int RAP_XTRA_UPDATE_STATUS_NONE = 0;
    private static final int RAP_XTRA_UPDATE_STATUS_START = 1;
    private static final int RAP_XTRA_UPDATE_STATUS_XTRA_ONLY = 2;
    private static final int RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY = 3;
    private static final int RAP_XTRA_UPDATE_STATUS_ALL = 4;

    private static int nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;

    /**
     * True while the running job was started as an integrity job; receivedXTRARequest reads it to
     * decide which conflicting request file to delete.
     */
    private static boolean bXTRAIntegrityUpdated = false;

    /**
     * Client id under which client-200 requests whose key contains "xtra3int" are stored, so their
     * rows are counted and pruned apart from ordinary client-200 rows.
     */
    private static String strIntegrityClientId = "200-int";

    /**
     * Returns true only when the app's versionName starts with "QDMA-EXT", Build.MANUFACTURER
     * equals "QUALCOMM" and Build.MODEL contains "for arm". request() then replaces the byte
     * allowance and multiplies the immediate-request cap by 100. A missing package info or a null
     * versionName yields false.
     */
    private static boolean QDMA_EXT_ENABLED() {
        Context ctx = ApplicationManager.getContext();
        PackageManager packageManager = ctx.getPackageManager();
        String strVer = null;
        String man = null;
        String mod = null;

        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                strVer = packageInfo.versionName;
                man = Build.MANUFACTURER;
                mod = Build.MODEL;

                if (strVer == null) {
                    Log.e(LOG_TAG, "app name version is null");
                } else if (strVer.startsWith("QDMA-EXT") && man!=null && man.equals("QUALCOMM") && mod!=null && mod.contains("for arm")) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when the handle is already open or was just opened; the table is created when
     * it is missing, so a fresh device works on the first call. On SQLiteException the handle is
     * cleared and false is returned, which request() and start() treat as permission to proceed.
     * The table has no key, so duplicate rows are possible.
     */
    private static boolean openDatabase(Context ctx) {
        try {
            if(db == null) {
                db = ctx.openOrCreateDatabase(strRAPDB, Context.MODE_PRIVATE, null);

                if(db == null) {
                    ctx.deleteDatabase(strRAPDB);
                    return false;
                } else {
                    db.execSQL("CREATE TABLE IF NOT EXISTS QDMA_RAPDB(appid VARCHAR, clientid VARCHAR,"
                            + " name VARCHAR, version VARCHAR, key VARCHAR, reqtype INTEGER,"
                            + " size UNSIGNED BIG INT, date UNSIGNED BIG INT, status INTEGER);");
                    Log.i(LOG_TAG, strRAPDB);
                }
            }
        } catch (SQLiteException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            db = null;
            return false;
        }

        return true;
    }

    /**
     * Deletes the database file and drops the handle so the next openDatabase recreates the file
     * and table from scratch. Callers use it when a query returns a null cursor, which loses every
     * recorded row.
     */
    public static void removeDatabase(Context ctx) {
        try {
            ctx.deleteDatabase(strRAPDB);
            db = null;
        } catch (SQLiteException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Safe to call repeatedly; a later openDatabase reopens the same file.
     */
    public static void close() {
        if(db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Returns true to let the request proceed. Pruning runs first so the counts cover only the
     * current window; then the exemption, the disabled switch and the integrity refresh gap are
     * checked, and finally stored rows are scanned for total bytes and same-kind counts. nReqType
     * 0 marks an immediate request and any value above 0 a periodic one.
     */
    static boolean request(Context ctx, long lClientId, boolean bIsUploadRequest, int nReqType, String strKey) {
        Log.d(LOG_TAG, ">> REQUEST() invoked, clientid=" + lClientId + ", upload=" + bIsUploadRequest + ", nReqType=" + nReqType);
        Config.getTestConfig(ctx);
        removeOldRecords(ctx);

        String strClientId = String.valueOf(lClientId);
        // Maps integrity keys for client 200 to the separate id, matching start() and update(), so
        // the query below reads the integrity rows only.
        if(strKey != null && strKey.contains("xtra3int")
                && lClientId==Integer.parseInt("200")) {
            strClientId = strIntegrityClientId;
        }

        // Explicitly permit the first xtra immediate request
        Context directBootContext;
        // Only the plain "200" id qualifies, so integrity requests never use the exemption. An
        // immediate request moves BOOT to RECV and is let through without any check; a periodic
        // one arriving first ends the exemption.
        if(getFirstImmediateReqStatus()==RAP_FIRST_IMMEDIATE_REQUEST_STATUS_BOOT
                && strClientId.equals("200")) {
            // Found the first xtra immediate request
            if(nReqType == 0) {
                setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV);
                Log.d(LOG_TAG, "Not counting first xtra immediate request");
                return true;
            } else {
                setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
            }
        }

        // Retrieve and compare throttling parameters
        directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences pref = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
        // Throttling defaults to enabled; when it is disabled, every request is allowed and
        // start() and update() record nothing either.
        if(pref.getBoolean(RAP_THROTTLING_ENABLE, true) == false) {
            Log.d(LOG_TAG, "Disabled throttling");
            return true;
        }

        // Integrity client id
        if(strClientId.equals(strIntegrityClientId)) {
            // Example: last refresh 3600 s ago with the default duration of 86400 s gives 3600 <
            // 86400, so the integrity request is rejected. With no stored time, lLast is 0 and the
            // gap is the full epoch time, so the request passes.
            long lNow, lLast, lUpdateDiff;
            lNow = System.currentTimeMillis() / 1000;
            lLast = pref.getLong(RAP_XTRA_LAST_REFRESHED_DATE_SECONDS, 0);
            lUpdateDiff = lNow - lLast;
            if(lUpdateDiff < pref.getLong(RAP_THROTTLING_INTEGRITY_DURATION_SECONDS, RAP_THROTTLING_1DAY_SECONDS)) {
                Log.d(LOG_TAG, "Rejected; XTRA has been refreshed " +lUpdateDiff+ " seconds ago / " +pref.getLong(RAP_THROTTLING_INTEGRITY_DURATION_SECONDS, RAP_THROTTLING_1DAY_SECONDS));
                return false;
            }
        }
        // Default byte allowance for the summed sizes of a client's rows; QDMA_EXT_ENABLED
        // replaces it below.
        long lAllowedBytes = pref.getLong(RAP_THROTTLING_ALLOWED_BYTES, 6291456);

        if(QDMA_EXT_ENABLED()) {
            lAllowedBytes = 5368709120L;
        }

        long lDataUsage = 0;
        int nImmediateReqCount = 0;
        int nPeriodicReqCount = 0;
        long lDuration;
        int nMaxImmediateRequest, nMaxPeriodicRequest;

        nPeriodicReqCount = 0;
        nMaxPeriodicRequest = pref.getInt(RAP_THROTTLING_PERIODIC_REQUEST, 1);

        // Integrity and client-200 periodic requests use a one-day window and other requests use
        // the configured duration. These choices mirror the windows removeOldRecords applies,
        // which is what actually limits which rows remain to be counted.
        if(strKey!=null && strKey.contains("xtra3int")) {
            lDuration = RAP_THROTTLING_1DAY_SECONDS;
            nMaxImmediateRequest = pref.getInt(RAP_THROTTLING_INTEGRITY_REQUEST, 3);
        } else if(lClientId==Integer.parseInt("200") && nReqType>0) {
            lDuration = RAP_THROTTLING_1DAY_SECONDS;
            nMaxImmediateRequest = pref.getInt(RAP_THROTTLING_IMMEDIATE_REQUEST, 3);
        } else {
            lDuration = pref.getLong(RAP_THROTTLING_DURATION_SECONDS, 2*RAP_THROTTLING_1DAY_SECONDS);
            nMaxImmediateRequest = pref.getInt(RAP_THROTTLING_IMMEDIATE_REQUEST, 3);
        }

        if(QDMA_EXT_ENABLED()) {
            nMaxImmediateRequest *= 100;
        }

        // Check if throttling is required
        if(!openDatabase(ctx)) return true;

        // Every row for the client is read whatever its status, so finished, failed and timed-out
        // requests all count toward bytes and request counts.
        Cursor c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE clientid='" + strClientId + "'", null);
        if(c == null) {
            removeDatabase(ctx);
            return true;
        }

        if(c.getCount() > 0) {
            Log.i(LOG_TAG, "getCount()=" + c.getCount());

            if(c.moveToFirst()) {
                do {
                    int nType = c.getInt(c.getColumnIndex("reqtype"));
                    lDataUsage += c.getLong(c.getColumnIndex("size"));
                    // The running sum is checked row by row across both kinds and for uploads too.
                    // Example: with an allowance of 1000 and stored sizes 600 and 500, the second
                    // row brings the sum to 1100 and the request is rejected.
                    if(lDataUsage > lAllowedBytes) {
                        Log.w(LOG_TAG, "Aborted, Total data usage " + lDataUsage + " > allowed " + lAllowedBytes + " bytes");
                        c.close();
                        return false;
                    }

                    // Uploads are limited only by bytes; the count limits apply to downloads.
                    if(!bIsUploadRequest) {
                        // Only rows of the same kind as the incoming request are counted:
                        // immediate against immediate, periodic against periodic.
                        if(nReqType==0 && nType==0) {
                            nImmediateReqCount++;

                            // The count reaches the cap on the cap-th stored row. Example: with
                            // the default cap of 3, two stored immediate rows give a count of 2
                            // and the request passes, while three give 3 >= 3 and it is rejected,
                            // so at most three remain recorded per window.
                            if(nImmediateReqCount >= nMaxImmediateRequest) {
                                Log.d(LOG_TAG, "Aborted, Immediate Req > " + nMaxImmediateRequest + " per " + lDuration + " seconds");
                                c.close();
                                return false;
                            }
                        } else if(nReqType>0 && nType>0) {
                            nPeriodicReqCount++;

                            // With the default cap of 1, any stored periodic row for the client
                            // rejects a new periodic request until pruning removes it.
                            if(nPeriodicReqCount >= nMaxPeriodicRequest) {
                                Log.d(LOG_TAG, "Aborted, Periodic Req > " + nMaxPeriodicRequest + " per " + lDuration + " seconds");
                                c.close();
                                return false;
                            }
                        }
                    }
                } while(c.moveToNext());
            }
        }

        c.close();
        return true;
    }

    private static String getAppId(Context ctx, long lClientId) {
        // The app id stored by start() with the client's latest request that holds one.
        if(!openDatabase(ctx)) return null;
        // Rows inserted with a null app id hold the text "null" because insert() applies
        // String.valueOf, so that literal is filtered out along with SQL NULL; rowid DESC picks
        // the most recently inserted row.
        Cursor c = db.rawQuery("SELECT appid FROM QDMA_RAPDB WHERE clientid=? AND appid IS NOT NULL AND appid!='null' ORDER BY rowid DESC LIMIT 1", new String[] { String.valueOf(lClientId) });
        String strAppId = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return strAppId;
    }

    /**
     * Records an upload result. It finds the client's rows with that name whose status is not 200,
     * and on the first one of the same kind as nReqType it sets nStatus. That UPDATE matches only
     * client and name, so every row with that client and name receives the status.
     */
    private static void update(Context ctx, long lClientId, String strName, int nReqType, int nStatus) {
        Log.d(LOG_TAG, ">> update() invoked, clientid=" + lClientId + ", strName=" + strName + ", nReqType=" + nReqType + ", nStatus=" + nStatus);

        Context directBootContext;
        directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences pref = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
        // Rows are not inserted while throttling is disabled, so there is nothing to update.
        if(pref.getBoolean(RAP_THROTTLING_ENABLE, true) == false) {
            Log.d(LOG_TAG, "Disabled throttling, skip updating");
            return;
        }

        if(!openDatabase(ctx)) return;

        String strClientId = String.valueOf(lClientId);
        // Unlike the eight-argument update(), the client id is not mapped to the integrity id
        // here.
        Cursor c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE status!='200'" + " AND clientid='" + strClientId + "' AND name=?", new String[] { String.valueOf(strName) });
        if(c == null) {
            removeDatabase(ctx);
            return;
        }

        if(c.getCount() > 0) {
            if(c.moveToFirst()) {
                do {
                    int rt = c.getInt(c.getColumnIndex("reqtype"));
                    if(nReqType==0 && rt==0) {
                        Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                        db.execSQL("UPDATE QDMA_RAPDB SET status='" + nStatus + "' WHERE clientid='" + strClientId + "' AND name=?", new Object[] { String.valueOf(strName) });
                        break;
                    } else if(nReqType>0 && rt>0) {
                        Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                        db.execSQL("UPDATE QDMA_RAPDB SET status='" + nStatus + "' WHERE clientid='" + strClientId + "' AND name=?", new Object[] { String.valueOf(strName) });
                        break;
                    }
                } while(c.moveToNext());
            }
        } else {
            Log.d(LOG_TAG, "no record found for client id " + strClientId);
        }

        c.close();
    }

    /**
     * Records a download result. For client 200 it first advances the XTRA state machine and may
     * store the refresh time; then, unless the exemption applies, it sets name, size and status on
     * the first matching unfinished row. A null strName, as passed from the two-argument timeout
     * path, leaves only the key-prefix match.
     */
    private static void update(Context ctx, long lClientId, String strName, String strVersion, String strKey, int nReqType, long lSize, int nStatus) {
        Log.d(LOG_TAG, ">> update() invoked, clientid=" + lClientId + ", strName=" + strName + ", strVersion=" + strVersion + ", strKey=" + strKey + ", nReqType=" + nReqType + ", lSize=" + lSize + ", nStatus=" + nStatus);

        Context directBootContext;
        directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences pref = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);

        if(lClientId==Integer.parseInt("200")) {
            boolean bXTRADownloaded = false;
            // An integrity result moves NONE or START to INTEGRITY_ONLY and XTRA_ONLY to ALL;
            // bXTRADownloaded stays false, so an integrity result never refreshes the stored
            // timestamp.
            if(strKey!=null && strKey.contains("xtra3int")) {
                bXTRADownloaded = false;
                switch(nXTRAUpdateStatus) {
                    case RAP_XTRA_UPDATE_STATUS_NONE:
                    case RAP_XTRA_UPDATE_STATUS_START:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY;
                        bXTRAIntegrityUpdated = true;
                        break;
                    case RAP_XTRA_UPDATE_STATUS_XTRA_ONLY:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_ALL;
                        bXTRAIntegrityUpdated = false;
                        break;
                    default:
                        break;
                }
            } else {
                // An XTRA result moves NONE or START to XTRA_ONLY and INTEGRITY_ONLY to ALL.
                // Example: START, then an XTRA result with status 200 gives XTRA_ONLY and stores
                // the time; a later integrity result gives ALL.
                bXTRAIntegrityUpdated = false;
                if (nStatus == 200) {
                    bXTRADownloaded = true;
                }
                switch (nXTRAUpdateStatus) {
                    case RAP_XTRA_UPDATE_STATUS_NONE:
                    case RAP_XTRA_UPDATE_STATUS_START:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_XTRA_ONLY;
                        break;
                    case RAP_XTRA_UPDATE_STATUS_INTEGRITY_ONLY:
                        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_ALL;
                        break;
                    default:
                        break;
                }
            }

            Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);
            // Only a status-200 XTRA result stores the time, and request() reads that time to
            // space out integrity requests.
            if(bXTRADownloaded
                    && (nXTRAUpdateStatus==RAP_XTRA_UPDATE_STATUS_XTRA_ONLY
                    || nXTRAUpdateStatus==RAP_XTRA_UPDATE_STATUS_ALL)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(RAP_XTRA_LAST_REFRESHED_DATE_SECONDS, System.currentTimeMillis() / 1000);
                editor.apply();
            }

            // Explicitly permit the first xtra immediate request
            if(nReqType==0 && strKey!=null
                    && !strKey.contains("xtra3int")
                    && lClientId==Integer.parseInt("200")
                    && getFirstImmediateReqStatus()==RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV) {
                Log.d(LOG_TAG, "Not updating for first xtra immediate request");
                setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
                return;
            }
        }

        if(!pref.getBoolean(RAP_THROTTLING_ENABLE, true)) {
            Log.d(LOG_TAG, "Disabled throttling, skip updating");
            return;
        }

        if(!openDatabase(ctx)) return;

        Cursor c;
        String strClientId = String.valueOf(lClientId);

        // Same integrity-id mapping as request() and start(), so the integrity row is the one
        // looked up.
        if(strKey!=null && strKey.contains("xtra3int")
                && lClientId==Integer.parseInt("200")) {
            strClientId = strIntegrityClientId;
        }

        // For client 200 only rows still at the initial status 0 match, so a row already marked
        // with any result is not overwritten; other clients match any row not yet marked 200.
        if(lClientId==Integer.parseInt("200")) {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE status=='0'" + " AND clientid='" + strClientId + "' AND version=?", new String[] { String.valueOf(strVersion) });
        } else {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE status!='200'" + " AND clientid='" + strClientId + "' AND version=?", new String[] { String.valueOf(strVersion) });
        }

        if(c == null) {
            removeDatabase(ctx);
            return;
        }

        if(c.getCount() > 0) {
            if(c.moveToFirst()) {
                do {
                    String key = c.getString(c.getColumnIndex("key"));
                    int rt = c.getInt(c.getColumnIndex("reqtype"));
                    int status = c.getInt(c.getColumnIndex("status"));

                    // A row matches when the incoming key starts with the stored key, or when a
                    // non-null name appears inside the incoming key.
                    if(strKey!=null
                            && (strKey.startsWith(key) || (strName!=null && strKey.contains(strName)))) {

                        if (nReqType == 0 && rt == 0) {
                            Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                            // The WHERE clause repeats the row's own status, client, version and
                            // key to target it, and the loop stops after the first match even if
                            // further rows would qualify.
                            db.execSQL("UPDATE QDMA_RAPDB SET name=?,size='" + lSize + "'," + "status='" + nStatus + "' WHERE status='" + status + "' AND clientid='" + strClientId + "'" + " AND version=? AND key=?",
                                    new Object[] { String.valueOf(strName), String.valueOf(strVersion), String.valueOf(key) });
                            break;
                        } else if (nReqType > 0 && rt > 0) {
                            Log.d(LOG_TAG, "updating record, cid=" + strClientId + ", status=" + nStatus);
                            db.execSQL("UPDATE QDMA_RAPDB SET name=?,size='" + lSize + "'," + "status='" + nStatus + "' WHERE status='" + status + "' AND clientid='" + strClientId + "'" + " AND version=? AND key=?",
                                    new Object[] { String.valueOf(strName), String.valueOf(strVersion), String.valueOf(key) });
                            break;
                        }
                    }
                } while (c.moveToNext());
            }
        } else {
            Log.d(LOG_TAG, "no record found for client id " + strClientId);
        }

        c.close();
    }

    /**
     * Values follow the CREATE TABLE column order; String.valueOf turns null strings into the text
     * "null". lDate must already be in seconds, since removeOldRecords compares it with the
     * current time in seconds.
     */
    public static void insert(Context ctx, String strAppId, String strClientId, String strName, String strVersion, String strKey, int nReqType, long lSize, long lDate, int nStatus) {
        if(!openDatabase(ctx)) return;

        db.execSQL("INSERT INTO QDMA_RAPDB VALUES(?,?,?,?,?,?,?,?,?);",
                new Object[] { String.valueOf(strAppId), String.valueOf(strClientId), String.valueOf(strName), String.valueOf(strVersion), String.valueOf(strKey), nReqType, lSize, lDate, nStatus });
    }

    /**
     * Records the start of a request as a row with status 0, unless a matching unfinished row
     * already exists; it always returns true. Uploads are matched by name and downloads by version
     * and key. lDate arrives in milliseconds and is stored in seconds.
     */
    public static boolean start(Context ctx, String strAppId, long lClientId, String strName, String strVersion, String strKey, int nReqType, long lSize, long lDate, boolean bIsUploadRequest) {
        Log.i(LOG_TAG, "start() " +strAppId+ ", " +lClientId+ ", " +strName+ ", " +strVersion+ ", " +strKey+ ", " +nReqType+ ", " +lSize+ ", " +(lDate/1000));

        if(!openDatabase(ctx)) return true;

        String strClientId = String.valueOf(lClientId);

        if(strKey!=null && strKey.contains("xtra3int")
                && lClientId==Integer.parseInt("200")) {
            strClientId = strIntegrityClientId;
        }

        // The exempt first immediate request is left out of the table, consistent with request()
        // not counting it.
        if(strClientId.equals("200")
                && getFirstImmediateReqStatus()==RAP_FIRST_IMMEDIATE_REQUEST_STATUS_RECV) {
            Log.d(LOG_TAG, "Not recording first xtra immediate request");
            return true;
        }

        Context directBootContext;
        directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences pref = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
        if(pref.getBoolean(RAP_THROTTLING_ENABLE, true) == false) {
            Log.d(LOG_TAG, "Disabled throttling, skip recording");
            return true;
        }

        Cursor c;
        if(bIsUploadRequest) {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE clientid='" + strClientId + "' AND name=?", new String[] { String.valueOf(strName) });
        } else {
            c = db.rawQuery("SELECT * FROM QDMA_RAPDB WHERE clientid='" + strClientId + "'" + " AND version=? AND key=?", new String[] { String.valueOf(strVersion), String.valueOf(strKey) });
        }

        if(c == null) {
            removeDatabase(ctx);
            return true;
        }

        boolean bNew = true;
        if(c.getCount() > 0) {
            if(c.moveToFirst()) {
                do {
                    int status = c.getInt(c.getColumnIndex("status"));
                    int reqType = c.getInt(c.getColumnIndex("reqtype"));
                    // Only clients other than 200 are de-duplicated: an existing row of the same
                    // kind whose status is not 200 suppresses the insert, while client 200 always
                    // gets a new row.
                    if((status != 200) && (reqType == nReqType)) {
                        if(lClientId != Integer.parseInt("200")) {
                            bNew = false;
                            break;
                        }
                    }
                } while(c.moveToNext());
            }
        }

        c.close();
        Log.i(LOG_TAG, "record new="+bNew);
        if(bNew) {
            long date = lDate / 1000;
            insert(ctx, strAppId, strClientId, strName, strVersion, strKey, nReqType, lSize, date, 0);
        }

        return true;
    }

    /**
     * Deletes rows older than their window: one day for integrity keys and for client-200 periodic
     * rows, otherwise the configured duration (default two days). Example: a row dated 90000 s ago
     * is removed if it is an integrity row, but an ordinary row is kept under the default 172800
     * s.
     */
    private static void removeOldRecords(Context ctx) {
        if(!openDatabase(ctx)) return;

        Cursor c = db.rawQuery("SELECT * FROM QDMA_RAPDB", null);
        if(c == null) {
            removeDatabase(ctx);
            return;
        } else if(c.getCount() == 0) {
            c.close();
            return;
        }

        Context directBootContext;
        directBootContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences pref = directBootContext.getSharedPreferences("pci", Context.MODE_PRIVATE);

        if(c.moveToFirst()) {
            do {
                long lDate = c.getLong(c.getColumnIndex("date"));
                long lDiff = (System.currentTimeMillis() / 1000) - lDate;
                String strKey = c.getString(c.getColumnIndex("key"));
                String strClientId = c.getString(c.getColumnIndex("clientid"));
                int reqType = c.getInt(c.getColumnIndex("reqtype"));

                if(strKey!=null && strKey.contains("xtra3int")) {
                    // Integrity is controlled by 24 hours, regardless of user configurations.
                    if (lDiff > RAP_THROTTLING_1DAY_SECONDS) {
                        // The DELETE matches on date alone, so every row stored in the same second
                        // is removed, whatever its client or kind.
                        db.execSQL("DELETE FROM QDMA_RAPDB WHERE date='" + lDate + "'");
                        Log.i(LOG_TAG, "Removing old record for Integrity, diff=" + lDiff);
                    }
                } else if(strClientId!=null && strClientId.equals("200") && reqType>0) {
                    // XTRA periodic request is controlled by 24 hours, regardless of user configurations.
                    if (lDiff > RAP_THROTTLING_1DAY_SECONDS) {
                        db.execSQL("DELETE FROM QDMA_RAPDB WHERE date='" + lDate + "'");
                        Log.i(LOG_TAG, "Removing old record for XTRA periodic download, diff=" + lDiff);
                    }
                } else if(lDiff > pref.getLong(RAP_THROTTLING_DURATION_SECONDS, 2*RAP_THROTTLING_1DAY_SECONDS)) {
                    db.execSQL("DELETE FROM QDMA_RAPDB WHERE date='" + lDate + "'");
                    Log.i(LOG_TAG, "Removing old record, diff=" + lDiff);
                }
            } while (c.moveToNext());
        }

        c.close();
    }

    /**
     * Returns the text after the first occurrence of strItem followed by "=" in the first line
     * that contains it, or null when the file is null or no line matches. Example: for item "key"
     * and line "key=abc", indexOf gives 0, adding the length gives 3, and substring(4) gives
     * "abc". The match may start anywhere in a line, and a read error is logged with null
     * returned, while a failure to open the file is thrown to the caller.
     */
    private static String getItemFromFile(File file, String strItem) throws IOException {
        String strLine;
        int nIndex;
        String strValue = null;

        if(file == null) {
            return null;
        }

        FileInputStream fis = new FileInputStream(file);
        BufferedReader bufRd = new BufferedReader (new InputStreamReader(fis, Charset.forName("UTF-8")));

        try {
            while((strLine = bufRd.readLine()) != null) {
                // Check a line for an wanted item
                nIndex = strLine.indexOf(strItem + "=");
                if(nIndex > -1) {
                    // Found the wanted item
                    nIndex += strItem.length();
                    strValue = strLine.substring(nIndex+1);
                    break;
                }
            }
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        } finally {
            bufRd.close();
            fis.close();
        }

        return strValue;
    }

    /**
     * Debug builds only: logs every row with its age in seconds, the files in client 200's
     * download directory, and the XTRA state.
     */
    public static void display(Context ctx) {
        if(!Config.IS_DEBUG_BUILD) return;
        if(!openDatabase(ctx)) return;

        Cursor c = db.rawQuery("SELECT * FROM QDMA_RAPDB", null);
        if(c == null) {
            removeDatabase(ctx);
            return;
        }

        Log.d(LOG_TAG, "-- RAP Database --");
        if(c.getCount() == 0) {
            Log.d(LOG_TAG, "no record to display");
        } else if(c.moveToFirst()) {
            int i = 0;

            do {
                String strClientId = c.getString(c.getColumnIndex("clientid"));
                String strName = c.getString(c.getColumnIndex("name"));
                String strVersion = c.getString(c.getColumnIndex("version"));
                String strKey = c.getString(c.getColumnIndex("key"));
                int nReqType = c.getInt(c.getColumnIndex("reqtype"));
                long lSize = c.getLong(c.getColumnIndex("size"));
                long lDate = c.getLong(c.getColumnIndex("date"));
                int nStatus = c.getInt(c.getColumnIndex("status"));
                long nDiffSec = (System.currentTimeMillis() / 1000) - lDate;

                Log.d(LOG_TAG, i + " " + strClientId + ", " + strName + ", " + strVersion + ", " + strKey + ", " + nReqType + ", " + lSize + ", " + lDate + "("+ nDiffSec +"), " + nStatus);
                i++;
            } while(c.moveToNext());
        }

        c.close();

        // Display files in Dropbox/down/200/
        Log.d(LOG_TAG, "-- Dropbox/down/200 --" );
        File fileDnldDir = Dropbox.getInstance().getClientDownloadDirectory("200");

        File[] fileDnlds = fileDnldDir.listFiles();
        if(fileDnlds == null) return;

        for (File f : fileDnlds) {
            if (f.isFile()) {
                Log.d(LOG_TAG, f.getName());
            }
        }

        Log.e(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);
    }

    /**
     * Handles an expired transfer whose client id and name are already known. Both branches record
     * status 407, which the other paths map to the TIMEOUT broadcast, then send that broadcast to
     * the stored app id; a path under neither the upload nor the download directory does nothing,
     * and the method always returns true.
     */
    public static boolean updateQDMAFileSession(Context ctx, String expiredPath, long lClientId, String strName){
        Log.d(LOG_TAG, "updateQDMAFileSession - expiredPath:" + expiredPath);

        String strAppId;
        int nStatus = 407;
        int nReqType;

        Intent intent = null;

        if (expiredPath.startsWith(Dropbox.getInstance().getUploadPath())) {
            Log.d(LOG_TAG, "updateQDMAFileSession - lClientId:" + lClientId);

            Log.d(LOG_TAG, "updateQDMAFileSession - strName:" + strName);

            // A missing requestType defaults to 0, the immediate kind; a non-numeric value throws
            // NumberFormatException from parseInt.
            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            strAppId = getAppId(ctx, lClientId);

            update(ctx, lClientId, strName, nReqType, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }else if (expiredPath.startsWith(Dropbox.getInstance().getDownloadPath())){
            Log.d(LOG_TAG, "updateQDMAFileSession - lClientId:" + lClientId);

            String strVersion = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "version");
            Log.d(LOG_TAG, "updateQDMAFileSession - strVersion:" + strVersion);

            String strKey = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "key");
            Log.d(LOG_TAG, "updateQDMAFileSession - strKey:" + strKey);

            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            strAppId = getAppId(ctx, lClientId);

            // Size 0 is recorded because an expired download delivered nothing.
            update(ctx, lClientId, strName, strVersion, strKey, nReqType, 0, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("version", strVersion);
                intent.putExtra("key", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }

        return true;
    }

    /**
     * Same timeout handling as the four-argument overload, but the client id and name come from
     * the transfer's metadata. A missing or non-numeric clientID makes Long.parseLong throw.
     */
    public static void updateQDMAFileSession(Context ctx, String expiredPath){
        Intent intent;
        String sClientId;
        long lClientId;
        String strVersion;
        String strName;
        String strKey;
        String strAppId;
        int nStatus = 407;
        int nReqType;

        Log.d(LOG_TAG, "updateQDMAFileSession - expiredPath:" + expiredPath);

        if (expiredPath.startsWith(Dropbox.getInstance().getUploadPath())) {
            sClientId = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "clientID");
            Log.d(LOG_TAG, "updateQDMAFileSession - sClientId:" + sClientId);
            lClientId = Long.parseLong(sClientId);

            strName = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "name");
            Log.d(LOG_TAG, "updateQDMAFileSession - strName:" + strName);

            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            strAppId = getAppId(ctx, lClientId);

            update(ctx, lClientId, strName, nReqType, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }else if (expiredPath.startsWith(Dropbox.getInstance().getDownloadPath())) {
            sClientId = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "clientID");
            Log.d(LOG_TAG, "updateQDMAFileSession - sClientId:" + sClientId);
            lClientId = Long.parseLong(sClientId);

            strVersion = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "version");
            Log.d(LOG_TAG, "updateQDMAFileSession - strVersion:" + strVersion);

            strKey = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "key");
            Log.d(LOG_TAG, "updateQDMAFileSession - strKey:" + strKey);

            String strReqType = QDMATransferMetaHandler.getElementValueFromMeta(expiredPath, "requestType");
            nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }

            strAppId = getAppId(ctx, lClientId);

            // No name for a download request
            update(ctx, lClientId, null, strVersion, strKey, nReqType, 0, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                intent.putExtra("clientid", lClientId);
                intent.putExtra("version", strVersion);
                intent.putExtra("key", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }
    }

    /**
     * Splits a result list shaped like "node:status;node:status". Example: "1:200;2:407" yields
     * the calls (node "1", status "200") and (node "2", status "407"). An entry without ":" throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void updateQDMAFileSession(Context ctx, String execUrl, String cResult){
        if(execUrl == null || cResult == null) return;

        Log.d(LOG_TAG, "-- cResult=" + cResult);

        String strNode;
        String strStatus;
        String[] nodeAndResult;
        String[] values;

        nodeAndResult = cResult.split(";");
        for(String s : nodeAndResult) {
            values = s.split(":");
            strNode = values[0];
            strStatus = values[1];

            updateQDMAFileSession(ctx, execUrl, strNode, strStatus);
        }
    }

    // Only for download
    public static void updateQDMAFileSession(Context ctx, String execUrl, String strNode, String strStatus, int size){
        // The static field carries the size into the four-argument overload and is reset to 0
        // afterwards, so later calls do not reuse it.
        m_lDownloadFileSize = size;
        updateQDMAFileSession(ctx, execUrl, strNode, strStatus);
        m_lDownloadFileSize = 0;
    }

    /**
     * Records the outcome of one node of a management-tree file session. A URL containing
     * "./Qdma/File/U" is an upload; any other URL is handled as a download. Fields are read from
     * execUrl/node with leaf names C, A, N, V, K and RT, and a non-numeric strStatus throws.
     */
    public static void updateQDMAFileSession(Context ctx, String execUrl, String strNode, String strStatus){
        String strClientId;
        long lClientId;
        String strName;
        String strVersion;
        String strKey;
        String strReqType;
        String strAppId;
        int nStatus;
        int nReqType;

        Intent intent = null;
        boolean bIsUploadSession = false;

        if(execUrl.contains("./Qdma/File/U")) {
            Log.d(LOG_TAG, "updateQDMAFileSession - upload session");
            bIsUploadSession = true;
        }else if(execUrl.contains("./Qdma/File/D")) {
            Log.d(LOG_TAG, "updateQDMAFileSession - download session");
        }

        nStatus = Integer.parseInt(strStatus);

        if(bIsUploadSession) {
            // The client id comes from C; when C is missing or 0, A is read instead. Example: C
            // absent and A equal to "300" gives a client id of 300.
            strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/C");
            lClientId = 0;
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }

            if(lClientId == 0) {
                strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/A");
            }
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }

            strName = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/N");
            strReqType = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/RT");
            // A missing RT defaults to 1, the periodic kind, for uploads but to 0 for downloads.
            nReqType = 1;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }
            Log.d(LOG_TAG, "-- lClientId=" + lClientId + ", strName=" + strName + ", nReqType=" + nReqType + ", status=" + nStatus);

            strAppId = getAppId(ctx, lClientId);

            update(ctx, lClientId, strName, nReqType, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                // Status 200 selects the successful broadcast, 407 the timeout broadcast and
                // anything else the failure broadcast; nothing is sent when no app id was recorded
                // for the client.
                if(nStatus == 200) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL");
                }else if(nStatus == 407) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT");
                }else {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_FAIL");
                }

                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }else { // Download
            strClientId = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/C");
            lClientId = 0;
            if (strClientId != null) {
                lClientId = Long.parseLong(strClientId);
            }

            strName = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/N");
            strVersion = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/V");
            strKey = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/K");

            strReqType = DMEFacade.mtreeGetNative(execUrl + "/" + strNode + "/RT");
            nReqType = 0;
            if (strReqType != null) {
                nReqType = Integer.parseInt(strReqType);
            }
            Log.i(LOG_TAG,"lClientId=" + lClientId + ", strName=" + strName + ", nReqType=" + nReqType + ", strVersion=" + strVersion + ", strKey=" + strKey + ", size=" + m_lDownloadFileSize);
            strAppId = getAppId(ctx, lClientId);

            // m_lDownloadFileSize is nonzero only when called through the five-argument overload,
            // which supplies the real byte count for the throttling sum.
            update(ctx, lClientId, strName, strVersion, strKey, nReqType, m_lDownloadFileSize, nStatus);

            if (strAppId != null && !strAppId.equals("null")) {
                if(nStatus == 200) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL");
                }else if(nStatus == 407) {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT");
                }else {
                    intent = new Intent("com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_FAIL");
                }

                intent.putExtra("clientid", lClientId);
                intent.putExtra("name", strName);
                intent.putExtra("version", strVersion);
                intent.putExtra("key", strKey);
                intent.putExtra("resultcode", nStatus);
                intent.setPackage(strAppId);
                FileDeliveryService.sendBroadcast(ctx, intent);
            }
        }
    }

    public static int getFirstImmediateReqStatus() {
        return nFirstImmediateReqStatus;
    }

    public static void setFirstImmediateReqStatus(int nStatus) {
        nFirstImmediateReqStatus = nStatus;
    }

    public static boolean isXTRAIntegrityUpdated() {
        Log.d(LOG_TAG, "isXTRAIntegrityUpdated()=" + bXTRAIntegrityUpdated);
        return bXTRAIntegrityUpdated;
    }

    public static void resetXTRAUpdateStatus() {
        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
    }

    /**
     * Events 801 and 802 move NONE to START, and 801 also clears the integrity flag, but neither
     * touches a job already past START. Events 803, 804, 807, 812, 813 and 815 reset the state to
     * NONE, and 804 also clears the flag; any other event is ignored.
     */
    public static void handleXTRAEvent(int event) {
        Log.d(LOG_TAG, "handleXTRAEvent(), event="+event);
        switch(event) {
            case 801:
                if(nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_START) return;
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                bXTRAIntegrityUpdated = false;
                break;
            case 807:
            case 812:
            case 813:
            case 815:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                break;
            case 802:
                if(nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_START) return;
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
                break;
            case 803:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                break;
            case 804:
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
                bXTRAIntegrityUpdated = false;
                break;
            default:
                break;
        }

        Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);
    }

    /**
     * Returns false when the new request must be ignored because of a running job, and true
     * otherwise. The request file in client 200's download directory supplies the version, key and
     * request type, which decide whether it is an integrity or an XTRA request and so which job
     * state to set.
     */
    public static boolean receivedXTRARequest(String strFileName) {
        Log.d(LOG_TAG, "receivedXTRARequest() file=" + strFileName + ", nXTRAUpdateStatus=" + nXTRAUpdateStatus);

        File fileRequest = new File(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath() + File.separatorChar + strFileName);
        String strVersion;
        String strKey;
        String strReqType;
        int nReqType;

        try {
            strVersion = getItemFromFile(fileRequest, "clientVersion");
            strKey = getItemFromFile(fileRequest, "key");
            strReqType = getItemFromFile(fileRequest, "requestType");
            // A missing requestType makes parseInt throw NumberFormatException, so the request
            // takes the error path below.
            nReqType = Integer.parseInt(strReqType);
        } catch (IOException | NumberFormatException e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
            // On a read or parse failure the job state is cleared and the integrity request file
            // is deleted, yet true is returned.
            nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
            bXTRAIntegrityUpdated = false;
            FileDeliveryService.deleteIntegrityReqFile();
            return true;
        }

        // Incomplete requests are accepted without any change to the job state.
        if(strKey == null || strVersion == null || nReqType < 0) {
            return true;
        }

        // Check status conflict
        if(strKey.contains("xtra3int")) {
            // An integrity request is refused while any job runs. Its request file is deleted only
            // when the running job is an XTRA job, so a duplicate integrity request leaves the
            // running job's file in place.
            if(nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                if(isXTRAIntegrityUpdated()) {
                    Log.w(LOG_TAG, "Integrity job is already running, ignored");
                } else {
                    Log.w(LOG_TAG, "XTRA job is already running, ignored");
                    FileDeliveryService.deleteIntegrityReqFile();
                }
                return false;
            }
            nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
            bXTRAIntegrityUpdated = true;
        } else {
            // An XTRA request is refused only when the running job is an integrity job, in which
            // case the XTRA request file is deleted; a running XTRA job does not block it.
            if(nXTRAUpdateStatus > RAP_XTRA_UPDATE_STATUS_NONE) {
                Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);
                if(isXTRAIntegrityUpdated()) {
                    Log.w(LOG_TAG, "Integrity job is already running, ignored");
                    FileDeliveryService.deleteXTRAReqFile();
                    return false;
                }
            }
            // Only an immediate XTRA request marks a job as started; a periodic one leaves the
            // state at NONE.
            if(nReqType == 0) {
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_START;
            } else {
                nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;
            }
            bXTRAIntegrityUpdated = false;
        }

        Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);

        return true;
    }

    // RequestAcceptPolicy.close() will be also called.
    public static void finish(Context ctx) {
        // The XTRA state is reset but bXTRAIntegrityUpdated keeps its value, and the exemption is
        // ended for the rest of the process.
        close();
        nXTRAUpdateStatus = RAP_XTRA_UPDATE_STATUS_NONE;

        Log.d(LOG_TAG, "finish()");
        Log.d(LOG_TAG, "xtra status=" + nXTRAUpdateStatus + ", integrity updated=" + bXTRAIntegrityUpdated);

        // The first xtra immediate request is no longer exempt from throttling
        setFirstImmediateReqStatus(RAP_FIRST_IMMEDIATE_REQUEST_STATUS_DONE);
    }
}
