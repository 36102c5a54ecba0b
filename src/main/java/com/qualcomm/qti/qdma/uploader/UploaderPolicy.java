/*
 * Works out which upload clients the scheduled uploader serves, which of their upload files are
 * due, and which have expired. It does this from a policy file found again on each call: the
 * newest non-empty file in client 102's download folder that is not a request.
 * UploaderPolicyParser parses that file afresh each time, so nothing is cached and a newly
 * downloaded policy applies on the next call. collectFiles and cleanExpired both match each upload
 * file to a dataType entry by its name and fall back to the Global entry.
 * updateUploadPolicyRequest asks for a new policy by writing a ".req" file.
 */
package com.qualcomm.qti.qdma.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Upload policy of the scheduled uploader. The policy JSON is downloaded for client 102 through a
 * ".req" file, like the embargo list, and is read straight from the client's download folder.
 * A client with no usable dataType entries gets the parser's default policies.
 */
public class UploaderPolicy {

    private static final String LOG_TAG = "UploaderPolicy";

    /**
     * This id names the download folder and is the first field of both request and status file
     * names.
     */
    private static final String policyClientID = String.valueOf(Collector.QDMA_UPLOAD_POLICY_CLIENTID);
    /**
     * Key used in the request when no status file of an earlier download names one.
     */
    private static final String policyDefaultKeyStr = "UploadPolicy.key.0";
    private static final String policyVersion = "1.0";

    private static final String PREFS_UPLOAD_POLICY = "UploadPolicyPrefs";
    private static final String PREFS_KEY_UPLOAD_POLICY_LAST_PERIODIC_TIME = "UploadPolicyLastPeriodicT";

    private static final String GLOBAL_DATA_TYPE = "Global";
    /**
     * 50 * 64 * 1024 = 3,276,800 bytes.
     */
    private static final long DEFAULT_QUOTA_SIZE = 50 * 64 * 1024;     /* same as the drop box default */
    /**
     * Used when a policy's expiration is 0 or negative; it is in seconds and cleanExpired
     * multiplies it by 1000 to compare with file times.
     */
    private static final long DEFAULT_REQUEST_TIMER = 2592000L;        /* 30 days, in seconds */
    private static final long DEFAULT_CONN_TIMER = 360L;               /* seconds */

    /**
     * Created eagerly; the class keeps no fields that change, so every caller shares a stateless
     * instance.
     */
    private static UploaderPolicy mInstance = new UploaderPolicy();

    private UploaderPolicy() {
    }

    public static UploaderPolicy getmInstance() {
        return mInstance;
    }

    /* Clients handled by the upload session only: every policy client whose fileDeliveryType is not "0" */
    public List<String> activeClientIDs() {
        List<String> activeIds = new ArrayList<String>();
        File policyFile = getPolicyFile();
        if (policyFile == null) {
            Log.i(LOG_TAG, "activeClientIDs - no upload policy");
            return activeIds;
        }

        List<String> ids = null;
        try {
            ids = new UploaderPolicyParser().parseIds(new FileInputStream(policyFile));
        } catch (Exception e) {
            Log.e(LOG_TAG, "activeClientIDs : " + e.toString());
        }
        // A missing or unparsable policy yields no active clients, which is the same result as
        // having no policy file.
        if (ids == null) {
            return activeIds;
        }

        // The LinkedHashSet drops repeated ids while keeping the order in which they first appear
        // in the policy.
        for (String id : new LinkedHashSet<String>(ids)) {
            // Callers pass each id to Integer.parseInt.
            try {
                Integer.parseInt(id);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "activeClientIDs - invalid clientId : " + id);
                continue;
            }
            String type = getPolicyValue(policyFile, id, UploaderPolicyParser.TAG_FILE_DELIVERY_TYPE);
            // "0", "00" and so on hand the client to the AllInOne session; a missing
            // fileDeliveryType (null) leaves the client active.
            if (type != null && type.matches("0+")) {
                Log.d(LOG_TAG, "clientId " + id + " is delivered in the AllInOne session");
                continue;
            }
            activeIds.add(id);
        }
        Log.i(LOG_TAG, "activeClientIDs : " + activeIds.toString());
        return activeIds;
    }

    /* Deletes upload files older than the expiration of their data type, with their meta */
    public void cleanExpired(List<String> clientIds) {
        if (clientIds == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (String cid : clientIds) {
            // Policies are looked up once per client, so each client costs one parse of the policy
            // file.
            List<UploaderPolicyParserData> policies = getPolicies(cid);
            for (File file : listUploadFiles(cid)) {
                UploaderPolicyParserData policy = findPolicy(policies, file.getName());
                // A file that matches no named type, in a policy with no Global entry, is never
                // deleted here.
                if (policy == null) {
                    continue;
                }
                // Example: an expiration of 86400 s deletes a file whose last change is more than
                // 86,400,000 ms old.
                if (file.lastModified() + getRequestTimer(policy) * 1000L < now) {
                    Log.i(LOG_TAG, "cleanExpired - removed : " + cid + "/" + file.getName());
                    // The meta entry is removed by file name before the file itself goes.
                    QDMATransferCleanUp.removeMetafromFileName(file.getName());
                    file.delete();
                }
            }
        }
    }

    /* True when at least one file of the given clients is due at this rate limit */
    public boolean bCheckUploadSessAvail(Context context, int rateLimit, List<String> clientIds) {
        // Both privacy flags are true, so a due file counts whatever its privacy grant.
        List<UploaderFile> files = collectFiles(rateLimit, true, true, clientIds);
        Log.i(LOG_TAG, "bCheckUploadSessAvail rateLimit : " + rateLimit + " / files : " + files.size());
        return !files.isEmpty();
    }

    public List<UploaderFile> getUploadFileList(Context context, int rateLimit, boolean nonPii,
            boolean pii, List<String> clientIds) {
        Log.i(LOG_TAG, "getUploadFileList rateLimit : " + rateLimit + " / nonPii : " + nonPii + " / pii : " + pii);
        return collectFiles(rateLimit, nonPii, pii, clientIds);
    }

    /* Writes "102-1.0-<key>.req" in the client's download folder unless a request is pending */
    public void updateUploadPolicyRequest(Context context) {
        Log.i(LOG_TAG, "updateUploadPolicyRequest");
        File clientDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientID);
        if (!clientDir.exists()) {
            Log.i(LOG_TAG, "make dir : " + clientDir.toString());
            clientDir.mkdirs();
        }

        // listFiles gives null when the folder is still missing (mkdirs failed) or cannot be read.
        File[] files = clientDir.listFiles();
        if (files == null) {
            Log.e(LOG_TAG, "updateUploadPolicyRequest - need to check security policies or permission");
            return;
        }

        // The key comes from the status file "102-<version>-<key>-<code>" of the last download.
        String keyString = policyDefaultKeyStr;
        for (File entryFile : files) {
            if (entryFile.getName().endsWith(".req")) {
                Log.d(LOG_TAG, "request file exist : " + entryFile.getName());
                // Any pending ".req" file ends the call at once, even if a key was already taken
                // from a status file; at most one request is outstanding.
                return;
            }
            String[] params = entryFile.getName().split("-");
            if (params.length == 4 && params[0].equals(policyClientID)
                    && TextUtils.isDigitsOnly(params[3]) && !params[2].isEmpty()) {
                // Example: "102-1.0-abc-200" splits into four parts with a numeric last part, so
                // the key becomes "abc". A key containing "-" gives more parts and is skipped.
                // With several status files, the last one in listing order wins.
                keyString = params[2];
            }
        }

        // With no status file this gives "102-1.0-UploadPolicy.key.0.req".
        String reqFileName = policyClientID + "-" + policyVersion + "-" + keyString + ".req";
        Log.d(LOG_TAG, "reqFileName = " + reqFileName);
        File reqFile = Dropbox.getInstance().getClientDownloadFile(policyClientID, reqFileName);

        try (BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(reqFile), "UTF-8"))) {
            bw.write("clientID=" + policyClientID);
            bw.newLine();
            bw.write("version=" + policyVersion);
            bw.newLine();
            bw.write("key=" + keyString);
            bw.newLine();
            bw.write("requestType=0");
            bw.newLine();
            // 15,768,000 seconds is 182.5 days; the connTimer below matches DEFAULT_CONN_TIMER.
            bw.write("requestTimer=15768000");
            bw.newLine();
            bw.write("connType=2");
            bw.newLine();
            bw.write("connTimer=360");
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (Exception e) {
            // Write failures are only logged, so the caller cannot tell whether a request was
            // made.
            Log.e(LOG_TAG, "updateUploadPolicyRequest : " + e.toString());
        }
    }

    /* Quota of the client's upload folder in bytes, from the policy or the drop box default */
    public long getQuotaSize(String clientId) {
        long quota = DEFAULT_QUOTA_SIZE;
        File policyFile = getPolicyFile();
        if (policyFile != null && clientId != null) {
            String value = getPolicyValue(policyFile, clientId, UploaderPolicyParser.TAG_QUOTA_SIZE);
            try {
                // "\\d+" rejects signs and blanks, and 0 keeps the default. A value too long for a
                // long still throws in parseLong and is caught below.
                if (value != null && value.matches("\\d+") && Long.parseLong(value) > 0L) {
                    quota = Long.parseLong(value);
                }
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "getQuotaSize : " + e.toString());
            }
        }
        Log.i(LOG_TAG, "getQuotaSize clientId : " + clientId + " / quota : " + quota);
        return quota;
    }

    public void setLastPeriodicTime() {
        // Without an application context the time is not stored and no error reaches the caller.
        Context appContext = ApplicationManager.getContext();
        if (appContext == null) {
            Log.e(LOG_TAG, "setLastPeriodicTime - no application context");
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences preferences = appContext.createDeviceProtectedStorageContext()
                .getSharedPreferences(PREFS_UPLOAD_POLICY, Context.MODE_PRIVATE);
        // commit writes synchronously, so the time is on storage when this returns.
        preferences.edit().putLong(PREFS_KEY_UPLOAD_POLICY_LAST_PERIODIC_TIME, now).commit();
        Log.i(LOG_TAG, "setLastPeriodicTime : " + now);
    }

    /* The newest non-empty file in the download folder of client 102 that is not a request */
    private File getPolicyFile() {
        File clientDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientID);
        File[] files = (clientDir == null) ? null : clientDir.listFiles();
        if (files == null) {
            return null;
        }
        File policyFile = null;
        for (File entryFile : files) {
            String name = entryFile.getName();
            // Status files are empty, so the size check skips them.
            if (!entryFile.isFile() || entryFile.length() == 0
                    || name.endsWith(".req") || name.endsWith(".cancel")) {
                continue;
            }
            // Only a strictly newer file replaces the current pick, so on equal times the one
            // listed first stays.
            if (policyFile == null || entryFile.lastModified() > policyFile.lastModified()) {
                policyFile = entryFile;
            }
        }
        return policyFile;
    }

    /**
     * Any read or parse error becomes null, which callers treat the same as an absent element.
     */
    private String getPolicyValue(File policyFile, String clientId, String element) {
        try {
            return new UploaderPolicyParser().parseGetValue(new FileInputStream(policyFile), clientId, element);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPolicyValue : " + e.toString());
            return null;
        }
    }

    private List<UploaderPolicyParserData> getPolicies(String clientId) {
        List<UploaderPolicyParserData> policies = null;
        File policyFile = getPolicyFile();
        if (policyFile != null) {
            try {
                policies = new UploaderPolicyParser().parse(new FileInputStream(policyFile), clientId);
            } catch (Exception e) {
                Log.e(LOG_TAG, "getPolicies : " + e.toString());
            }
        }
        // The parser's defaults cover three cases: no policy file, a parse error, and no usable
        // entries for this client.
        if (policies == null || policies.isEmpty()) {
            policies = new UploaderPolicyParser().getDefaultPolicies(clientId);
        }
        return policies;
    }

    /* A file "<dataTypeName>" or "<dataTypeName>.<anything>" uses that type, any other file the "Global" type */
    private UploaderPolicyParserData findPolicy(List<UploaderPolicyParserData> policies, String fileName) {
        // Example: with a type "log", "log" and "log.txt" match it, but "logger" does not and
        // falls to Global. A named match returns at once, so list order decides between
        // overlapping names, while the first Global or unnamed entry is kept as the fallback.
        UploaderPolicyParserData global = null;
        for (UploaderPolicyParserData policy : policies) {
            String name = policy.getDataTypeName();
            if (name == null || name.equals(GLOBAL_DATA_TYPE)) {
                if (global == null) {
                    global = policy;
                }
            } else if (fileName.equals(name) || fileName.startsWith(name + ".")) {
                return policy;
            }
        }
        return global;
    }

    private List<File> listUploadFiles(String clientId) {
        List<File> result = new ArrayList<File>();
        File clientDir = Dropbox.getInstance().getClientUploadDirectory(clientId);
        File[] files = (clientDir == null) ? null : clientDir.listFiles();
        if (files != null) {
            for (File entryFile : files) {
                // Empty files and folders are never listed, so neither uploaded nor expired here.
                if (entryFile.isFile() && entryFile.length() > 0) {
                    result.add(entryFile);
                }
            }
        }
        return result;
    }

    /**
     * Expiration is in seconds; a value of 0 or less means the policy sets none.
     */
    private long getRequestTimer(UploaderPolicyParserData policy) {
        return (policy.getExpiration() > 0L) ? policy.getExpiration() : DEFAULT_REQUEST_TIMER;
    }

    private List<UploaderFile> collectFiles(int rateLimit, boolean nonPii, boolean pii, List<String> clientIds) {
        List<UploaderFile> uploadFiles = new ArrayList<UploaderFile>();
        if (clientIds == null) {
            return uploadFiles;
        }
        for (String cid : clientIds) {
            List<UploaderPolicyParserData> policies = getPolicies(cid);
            for (File file : listUploadFiles(cid)) {
                UploaderPolicyParserData policy = findPolicy(policies, file.getName());
                // A type is due when its rate code is not above the code of this run (1, 2 or 14).
                if (policy == null || policy.getRateLimit() > rateLimit) {
                    continue;
                }
                // A privacy grant of 0 marks non-PII data; any other value marks PII, and each
                // kind needs its own flag.
                if ((policy.getPrivacyGrant() == 0 && !nonPii) || (policy.getPrivacyGrant() != 0 && !pii)) {
                    continue;
                }
                long requestTimer = getRequestTimer(policy);
                long connTimer = (policy.getConntecionTimer() > 0) ? policy.getConntecionTimer() : DEFAULT_CONN_TIMER;
                UploaderFile upFile = new UploaderFile();
                upFile.setClientId(cid);
                upFile.setFileName(file.getName());
                upFile.setCollectorId(policy.getCollectorId());
                // minConnGrant 1 waits for Wi-Fi (1), 0 accepts any connection (2).
                upFile.setConnType((policy.getMinConnetionGrant() == 1) ? 1 : 2);
                upFile.setRequestTimer(requestTimer);
                // The connection wait never outlasts the request timer: an expiration of 120 s
                // with a conn timer of 360 s gives 120.
                upFile.setConnTimer(Math.min(connTimer, requestTimer));
                uploadFiles.add(upFile);
            }
        }
        return uploadFiles;
    }
}
