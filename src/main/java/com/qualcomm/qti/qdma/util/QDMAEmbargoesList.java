/*
 * Decides whether the device is in an embargoed region by matching the serving network's MCC/MNC
 * (GSM phones) or CDMA system ID against a list of embargoed countries and SID ranges. The list is
 * read from the "Embargoes" folder under the app's files directory, and the string resources are
 * used when the file, a line or its validation is missing. Updates are requested by writing a
 * ".req" file into the Dropbox download directory of client "100"; when the download lands,
 * updateEmbargoesUpdateDone copies it into place and stores the time that bExceedPeriodicTime
 * compares against a configured interval. The last known region result lives in a static field
 * shared by all instances, so a moment with no readable network keeps the previous answer.
 */
package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Range;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.R;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class QDMAEmbargoesList {

    private static final String LOG_TAG = "QDMAEmbargoesList";

    /**
     * Client ID that selects the Dropbox download directory and is also the first field of the
     * request file name and body.
     */
    private static final String embargoesListClientID = "100";
    private static final String embargoesListDir = "Embargoes";
    private static final String embargoesListFile = "EmbargoesList";
    /**
     * Fallback key used when no status file supplies one; makeRequest appends ".0" to it.
     */
    private static final String embargoesDefaultKeyStr = "EmbargoesList.key";

    private static final String PREFS_EMBARGOES = "EmbargoesPrefs";

    private static final String EmbargoesPeriodicTime = "EmbargoesPeriodicTime";
    /**
     * Same text as the Config key, used here as a preference key that can override the interval on
     * userdebug and eng builds only.
     */
    private static final String PREFS_KEY_EMBARGOES_PERIODICTIME = "EmbargoesPeriodicTime";
    private static final String PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME = "EmbargoesLastPeriodicT";

    /**
     * Bit flags: KNOWN is set once a network identity was read, AT_EMBARGOED is only read together
     * with KNOWN, and 0 means no usable identity.
     */
    private static final int DEVICE_IN_REGULATED_REGION_UNKNOWN = 0x00;
    private static final int DEVICE_IN_REGULATED_REGION_KNOWN = 0x01;
    private static final int DEVICE_IN_REGULATED_REGION_AT_EMBARGOED = 0x02;
    /**
     * Static, so the last known result survives across instances for the life of the process.
     */
    private static int mDeviceInRegulatedArea = DEVICE_IN_REGULATED_REGION_UNKNOWN;

    private Context mContext;
    /**
     * Static but reassigned by every constructor, so the most recently built instance's service is
     * the one all instances use.
     */
    private static TelephonyManager mTelephonyMgr = null;

    /**
     * Validated raw strings from the downloaded list; null means the matching string resource is
     * used instead.
     */
    private String sEmbargoedMcc = null;
    private String sEmbargoedSID = null;

    private static final String embargoesMccStr = "EmbargoedMcc";
    private static final String embargoesSidStr = "EmbargoedSID";

    /* Constructor */
    public QDMAEmbargoesList(Context Context) {
        mContext = Context;
        mTelephonyMgr = (TelephonyManager) this.mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /* Public method to check whether the device is in an embargoed area */
    public boolean QDMAEmbargoesIsDeviceInRegulatedArea() {
        // The list file is reparsed on every call, so a freshly copied download takes effect at
        // the next check.
        boolean IsDevEmgarged = false;

        // Must run before isDeviceInRegulatedArea, which builds its lookup tables from the fields
        // this fills.
        makeEmbargoList(checkEmbargoesListFile(mContext));

        int isDevInRegulatedArea = isDeviceInRegulatedArea();

        if (mDeviceInRegulatedArea != isDevInRegulatedArea) {
            mDeviceInRegulatedArea = isDevInRegulatedArea;
        }

        // A state of 0 (never known) yields false; 3 (known and embargoed) yields true, and 1
        // (known, not embargoed) yields false.
        if ((mDeviceInRegulatedArea & DEVICE_IN_REGULATED_REGION_KNOWN) != 0) {
            IsDevEmgarged = (mDeviceInRegulatedArea & DEVICE_IN_REGULATED_REGION_AT_EMBARGOED) != 0;
        }

        Log.i(LOG_TAG, "QDMAEmbargoesIsDeviceInRegulatedArea regulated:" + IsDevEmgarged);
        return IsDevEmgarged;
    }


    public static void setLastPeriodicTime() {
        // Get Date/Time
        TimeZone t = TimeZone.getDefault();
        // getTimeInMillis is epoch milliseconds whatever time zone is set, so the zone only
        // affects nothing stored here.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        long nCurrMiliSec = calendar.getTimeInMillis();

        // Get the app's shared preferences
        final Context context = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_EMBARGOES,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;

        // Edit mode preferences
        editor = preferences.edit();

        editor.putLong(PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME, nCurrMiliSec);

        // commit writes synchronously, so a following bExceedPeriodicTime call sees the new value.
        editor.commit();

        // Used only to format the log line.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a");

        Log.i(LOG_TAG, "setLastPeriodicTime : " + formatter.format(nCurrMiliSec));
    }


    public boolean bExceedPeriodicTime() {
        // Returns true when no timestamp was ever stored (value 0) or when the configured interval
        // has passed since it was stored.
        boolean ret = false;
        // Get Date/Time
        TimeZone t = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(t);
        long nCurrMiliSec = calendar.getTimeInMillis();

        // Get the app's shared preferences
        final Context context = ApplicationManager.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_EMBARGOES,
                Context.MODE_PRIVATE);

        long lastPeriodicTimeMillSec = preferences.getLong(PREFS_KEY_EMBARGOES_LAST_PERIODIC_TIME, 0);

        if(lastPeriodicTimeMillSec == 0L) {
            Log.i(LOG_TAG, "bExceedPeriodicTime - first boot");
            ret = true;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss a");
        // If the Config value is not a decimal number, parseLong throws and the exception leaves
        // this method.
        long lEmbargoesPeriodMillis = Long.parseLong(Config.getInstance().get(EmbargoesPeriodicTime));

        long lEmbargoesPeriodMillisFromPREFS = 0;
        // Only debug and engineering builds read the preference override, and only a nonzero
        // override replaces the Config interval.
        if(Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")) {
            lEmbargoesPeriodMillisFromPREFS = preferences.getLong(PREFS_KEY_EMBARGOES_PERIODICTIME, 0);
            Log.i(LOG_TAG, "lEmbargoesPeriodMillisFromPREFS : " + lEmbargoesPeriodMillisFromPREFS);
        }
        if(lEmbargoesPeriodMillisFromPREFS != 0L)
            lEmbargoesPeriodMillis = lEmbargoesPeriodMillisFromPREFS;

        Log.i(LOG_TAG, "lEmbargoesPeriodMillis : " + lEmbargoesPeriodMillis);
        Log.i(LOG_TAG, "LastPeriodicTime : " + formatter.format(lastPeriodicTimeMillSec));
        Log.i(LOG_TAG, "CurrentTime : " + formatter.format(nCurrMiliSec));
        Log.i(LOG_TAG, "lEmbargoesPeriodMillis : " + lEmbargoesPeriodMillis);

        // Example: last 1,000,000, period 86,400,000, now 87,400,001 gives -1, so the interval is
        // exceeded; a result of exactly 0 is not.
        if((lastPeriodicTimeMillSec + lEmbargoesPeriodMillis - nCurrMiliSec) < 0L) {
            ret = true;
            Log.i(LOG_TAG, "exceed periodic interval");
        }

        return ret;
    }

    /* Public method to request an update of the embargoes list */
    public void updateEmbargoesRequest(Context Context) {

        Log.i(LOG_TAG, "updateEmbargoesRequest ");
        makeRequest(Context);
    }

    /* Callback method to update list after drop file is downloaded */
    public static void updateEmbargoesUpdateDone(Context Context) {

        // Called after a download completes; moves the fetched list to the path makeEmbargoList
        // reads and records the time only when the copy succeeds.
        Log.i(LOG_TAG, "updateEmbargoesUpdateDone ");

        // Get the files directory
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

        File downloadedFile = Dropbox.getInstance().getClientDownloadFile(embargoesListClientID, embargoesListFile);

        // Its parent directory is created by checkEmbargoesListFile; if it is missing, opening the
        // output stream fails and the catch below returns.
        File listFile = new File(QdmaFileDir + File.separatorChar + embargoesListDir, embargoesListFile);
        listFile.deleteOnExit();

        if(downloadedFile.exists() == true) {
            try (InputStream in = new FileInputStream(downloadedFile);
                 OutputStream out = new FileOutputStream(listFile)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
                // A failed or partial copy is removed, so checkEmbargoesListFile reports no list
                // and the resource values are used instead of a truncated file.
                listFile.delete();
                return;
            }

            // The source is deleted and the timestamp set only after a full copy; on failure both
            // stay, so bExceedPeriodicTime keeps reporting an update as due.
            downloadedFile.delete();
            setLastPeriodicTime();
        } else {
            Log.d(LOG_TAG, "there is no downloaded file");
        }
    }

    /* Public method to check whether a request file already exists */
    public boolean existEmbargoesReq(Context Context) {

        // Any name containing ".req" anywhere counts as a pending request; the loop does not stop
        // at the first match, so every entry is logged.
        Log.i(LOG_TAG, "existEmbargoesReq ");
        boolean ret = false;

        File embargoDownloadClientDir = Dropbox.getInstance().getClientDownloadDirectory(embargoesListClientID);

        if (!embargoDownloadClientDir.exists()) {
            Log.i(LOG_TAG, "not exist dir : " + embargoDownloadClientDir.toString());
            return ret;
        }

        File[] files = embargoDownloadClientDir.listFiles();
        if (files == null) {
            Log.e(LOG_TAG, "existEmbargoesReq - need to check security policies or permission");
            return ret;
        }

        for (File entryFile : files) {
            Log.i(LOG_TAG, "existEmbargoesReq entryFile: " + entryFile.toString());
            String fileNameToken = ".req";
            if (entryFile.getName().contains(fileNameToken)) {
                Log.i(LOG_TAG, "existEmbargoesReq existed request: " + entryFile.toString());
                ret = true;
            }
        }

        Log.i(LOG_TAG, "existEmbargoesReq ret: " + ret);
        return ret;
    }


    /* function to make request */
    private void makeRequest(Context Context) {
        // Writes at most one pending request: the directory is created if needed, and nothing is
        // written when any ".req" file is already present.
        Log.i(LOG_TAG, "makeRequest");
        File embargoDownloadClientDir = Dropbox.getInstance().getClientDownloadDirectory(embargoesListClientID);

        if (!embargoDownloadClientDir.exists()) {
            Log.i(LOG_TAG, "make dir : " + embargoDownloadClientDir.toString());
            // mkdir creates only the last directory level, not missing parents.
            embargoDownloadClientDir.mkdir();
        }

        if (existEmbargoesReq(Context)) {
            Log.d(LOG_TAG, "request file exist");
            return;
        }

        // Example: a status file key "abc" gives "100-1.0-abc.req"; with no key the name becomes
        // "100-1.0-EmbargoesList.key.0.req".
        String keyString = getKeyValue(Context, embargoesListClientID);
        if(keyString == null)
            keyString = embargoesDefaultKeyStr + ".0";

        Log.d(LOG_TAG, "keyString = " + keyString);

        // version is fixed 1.0
        String version = "1.0";
        // 100-1.0-key.req
        String reqFileName = embargoesListClientID + "-" + version + "-" + keyString + ".req";

        Log.d(LOG_TAG, "reqFileName = " + reqFileName);

        File reqFile = Dropbox.getInstance().getClientDownloadFile(embargoesListClientID
                , reqFileName);

        try {
            if(reqFile.exists()) {
                return;
            }

            reqFile.createNewFile();

            //write request file
            try (OutputStream out = new FileOutputStream(reqFile);
                 OutputStreamWriter ow = new OutputStreamWriter(out, "UTF-8");
                 BufferedWriter bw = new BufferedWriter(ow)) {

            // The body is plain key=value lines, one per field, in UTF-8.
            bw.write("clientID=");
            bw.write(embargoesListClientID);
            bw.newLine();

            bw.write("version=");
            bw.write(version);
            bw.newLine();

            bw.write("key=");
            bw.write(keyString);
            bw.newLine();

            bw.write("requestType=");
            bw.write(new Integer(0).toString());
            bw.newLine();

            bw.write("requestTimer=");
            bw.write(new Long(15768000L).toString());
            bw.newLine();

            bw.write("connType=");
            bw.write(new Integer(2).toString());
            bw.newLine();

            bw.write("connTimer=");
            bw.write(new Integer(360).toString());
            bw.newLine();

            bw.flush();
            bw.close();
            }
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /* function to populate embargo list */
    private void makeEmbargoList(boolean existedList) {
        // Reset Embargoes
        sEmbargoedMcc = null;
        // Clearing first means a missing file, or a file without either token, falls back to the
        // resource strings.
        sEmbargoedSID = null;

        if (existedList){
            String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

            File listFile = new File(QdmaFileDir + File.separatorChar + embargoesListDir, embargoesListFile);

            try (BufferedReader br = new BufferedReader(new FileReader(listFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Log.d(LOG_TAG, "line : " + line);
                    // Any line containing the token matches, for example
                    // "EmbargoedMcc=~310~311[1,2]".
                    if (line.contains(embargoesMccStr)){
                        // Only the text between the first and second "=" is kept; "EmbargoedMcc="
                        // splits to one element and leaves the field unchanged.
                        String[] lineSplit = line.split("=");
                        Log.d(LOG_TAG, "lineSplit.length : " + lineSplit.length);
                        if((lineSplit.length > 1)){
                            if(validCountryList(lineSplit[1])) {
                                sEmbargoedMcc = lineSplit[1];
                                Log.d(LOG_TAG, "sEmbargoedMcc : " + sEmbargoedMcc);
                            } else {
                                // An invalid value clears even a valid one read from an earlier
                                // line, so the resource list is used.
                                sEmbargoedMcc = null;
                            }
                        }
                    } else if (line.contains(embargoesSidStr)){
                        String[] lineSplit = line.split("=");
                        Log.d(LOG_TAG, "lineSplit.length for sid : " + lineSplit.length);
                        if((lineSplit.length > 1)){

                            if(validSIDRanges(lineSplit[1])) {
                                sEmbargoedSID = lineSplit[1];
                                Log.d(LOG_TAG, "sEmbargoedSID : " + sEmbargoedSID);
                            } else {
                                sEmbargoedSID = null;
                            }
                        }
                    }

                }
                br.close();
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG, e.toString(), e);
            }
        } else {
            Log.d(LOG_TAG, "there is no embargoes list file");
        }
    }

    /* function to check whether embargo list exist or not */
    private boolean checkEmbargoesListFile(Context Context) {

        // Returns true only if the list file exists; when the directory had to be created it
        // returns false without looking for the file.
        Log.i(LOG_TAG, "checkEmbargoesListFile ");

        boolean ret = false;

        // Get the files directory
        String QdmaFileDir = ApplicationManager.getContext().getFilesDir().getAbsolutePath();

        // Create Embargoes Dir if missing
        File EmbarlocalPathDir = new File(QdmaFileDir + File.separatorChar + embargoesListDir);
        if (!EmbarlocalPathDir.exists()) {
            Log.i(LOG_TAG, "there is no embargoes dir - mkdir ");
            EmbarlocalPathDir.mkdir();
        } else {
            File listFile = new File(EmbarlocalPathDir, embargoesListFile);
            if (listFile.exists()) {
                Log.i(LOG_TAG, "embargoes list exist ");
                ret = true;
            }
        }
        return ret;
    }

    private static String getKeyValue(Context context
            , String clientid) {
        // Scans the download directory for status files, recognised by an all-digit last "-"
        // field, and returns the third field of the last one listed.
        String keyValue = null;
        File embargoCliDir = Dropbox.getInstance().getClientDownloadDirectory(clientid);
        if (embargoCliDir == null) {
            Log.i(LOG_TAG, "getKeyValue : null");
            return keyValue;
        }

        File[] files = embargoCliDir.listFiles();
        if (files == null) {
            Log.e(LOG_TAG, "getKeyValue - need to check security policies or permission");
            return keyValue;
        }
        // Example: "100-1.0-abc-2" splits to ["100","1.0","abc","2"]; "2" is digits, so the key is
        // "abc". A request file ends in "abc.req" and is skipped.
        for (File statusFile : files) {

            String[] params = statusFile.getName().split("-");

            if(!TextUtils.isDigitsOnly(params[params.length - 1]))
                continue;

            // Later matches overwrite earlier ones, and listFiles gives no ordering, so with
            // several status files the chosen key depends on directory order.
            keyValue = params[2];

            Log.i(LOG_TAG, "found statusFile : " + statusFile + " / key : " + keyValue);
        }
        return keyValue;

    }

    /**
     * Each list independently takes the downloaded value when present and the string resource
     * otherwise.
     */
    private void populateEmbargoesList(HashMap<Integer, HashSet<Integer>> mapMccMnc, ArrayList<Range<Integer>> sidRangeList) {

        if(sEmbargoedMcc != null) {
            populateCountryList(mapMccMnc, sEmbargoedMcc);
        } else {
            populateCountryList(mapMccMnc, mContext.getString(R.string.EmbargoedMcc));
            Log.d(LOG_TAG, "Embargoed MCC - read from res");
        }

        if(sEmbargoedSID != null) {
            populateSIDRanges(sidRangeList, sEmbargoedSID);
        } else {
            populateSIDRanges(sidRangeList, mContext.getString(R.string.EmbargoedSID));
            Log.d(LOG_TAG, "Embargoed SID - read from res");
        }
    }

    /**
     * Fills mapMccMnc from "~"-separated entries; a null value means every MNC of that MCC is
     * embargoed.
     */
    private void populateCountryList(HashMap<Integer, HashSet<Integer>> mapMccMnc, String configMccList){
        String mccList[];
        try {
            // Example: "~310~311[1,2]" splits to ["", "310", "311[1,2]"]; the empty entry is
            // skipped, 310 maps to null and 311 maps to {1,2}.
            mccList = configMccList.split("~");
            for ( String mccStr : mccList) {
                String[] mccMncsCombo;
                String mncs[];
                HashSet<Integer> mnc_list;
                try {
                    if(mccStr.trim().contains("[")) {
                        mccMncsCombo = mccStr.split("\\[");
                        String mncSingleString = (mccMncsCombo[1].trim());
                        // Drops the last character, which is assumed to be the closing "]".
                        mncs = mncSingleString.substring(0 ,mncSingleString.length() -1).split(",");
                        mnc_list = new HashSet<>(mncs.length);
                        for(String mncStr : mncs){
                            mnc_list.add(Integer.parseInt(mncStr.trim()));
                        }
                        // A repeated MCC replaces the earlier entry rather than merging MNCs.
                        mapMccMnc.put(Integer.parseInt(mccMncsCombo[0].trim()), mnc_list);
                    } else if (!mccStr.trim().equals("")) {
                        mapMccMnc.put(Integer.parseInt(mccStr.trim()), null);
                    }
                } catch (NullPointerException e ) {
                    Log.e(LOG_TAG, " Error in reading MCC" + mccStr + ":" + e.toString());
                } catch (PatternSyntaxException e) {
                    Log.e(LOG_TAG, " Error in spliting MCC String" + mccStr + ":" + e.toString());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(LOG_TAG, " Error in reading MNC for MCC " + mccStr + ":" + e.toString());
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, " Error in reading MCC" + mccStr + ":" + e.toString());
                }
            }
        }
        catch (PatternSyntaxException e) {
            Log.e(LOG_TAG, " Error in reading configurations:" + e.toString());
        }
    }

    /**
     * Appends inclusive SID ranges written as "[low,high]" pairs.
     */
    private void populateSIDRanges(ArrayList<Range<Integer>> sidRangeList, String configSidRangeList){
        String[] sidRanges;
        try {
            // Example: "[1,5][10,20]" splits to ["", "1,5]", "10,20]"]; the empty piece is skipped
            // and the others become ranges 1..5 and 10..20.
            sidRanges = configSidRangeList.trim().split("\\[");
            for (String sidRangeStr : sidRanges) {
                try {
                    String trimmedSidRangeStr = sidRangeStr.trim();
                    if (true != trimmedSidRangeStr.equals("")) {
                        String[] sidRange;
                        sidRange = trimmedSidRangeStr.substring(0, trimmedSidRangeStr.length() - 1).split(",");
                        // Values after the second number are ignored; a low above high makes Range
                        // throw IllegalArgumentException, caught below, so that pair is skipped.
                        Range<Integer> range = new Range<>(Integer.parseInt(sidRange[0].trim()), Integer.parseInt(sidRange[1].trim()));
                        sidRangeList.add(range);
                    }
                }catch (PatternSyntaxException e) {
                    Log.e(LOG_TAG, " Error in spliting SID range" + sidRangeStr + ":" + e.toString());
                } catch (IndexOutOfBoundsException e) {
                    Log.e(LOG_TAG, " Error in reading SID range " + sidRangeStr + ":" + e.toString());
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, " Error in reading SID range" + sidRangeStr + ":" + e.toString());
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, " Error in reading SID range" + sidRangeStr + ":" + e.toString());
                }
            }

        }catch (PatternSyntaxException e) {
            Log.e(LOG_TAG, " Error in reading configurations:" + e.toString());
        }
    }

    /**
     * Accepts only "~"-led entries of digits, each with an optional bracketed comma list of
     * digits; "~310~311[1,2]" passes, "310" or "~310 [1]" fail.
     */
    private boolean validCountryList(String configMccList) {

        Log.d(LOG_TAG, "validCountryList - configMccList: " + configMccList.trim());
        boolean ret = false;

        Pattern p = Pattern.compile("^(\\~[0-9]+(\\[[0-9]+(,[0-9]+)*\\])?)+(\\~[0-9]+(\\[[0-9]+(,[0-9]+)*\\])?)*$");
        Matcher match = p.matcher(configMccList.trim());
        // With the pattern anchored by ^ and $, find succeeds only when the whole trimmed string
        // matches.
        ret = match.find();

        Log.d(LOG_TAG, "match.find / ret: " + ret);

        return ret;
    }

    private boolean validSIDRanges(String configSidRangeList) {

        Log.d(LOG_TAG, "validSIDRanges - configMccList: " + configSidRangeList.trim());
        boolean ret = false;

        // Each range must hold exactly two numbers; "[1,5][10,20]" passes, while "[1,5,7]" or
        // "1,5" fail.
        Pattern p = Pattern.compile("^\\[[0-9]+(,[0-9]+)\\]+(\\[[0-9]+(,[0-9]+)\\])*$");
        Matcher match = p.matcher(configSidRangeList.trim());
        ret = match.find();

        Log.d(LOG_TAG, "match.find / ret: " + ret);
        return ret;
    }

    private int isDeviceInRegulatedArea() {
        // Builds a fresh bit state from the current network and, when nothing could be read,
        // returns the previous static result instead.
        int deviceInRegulatedArea = DEVICE_IN_REGULATED_REGION_UNKNOWN;
        int iMcc = 0;
        int iMnc = 0;
        int iSid = 0;
        int phoneType = mTelephonyMgr.getPhoneType();

        Log.v(LOG_TAG, "Before computing is current n/w state regulated area:  " + mDeviceInRegulatedArea);
        Log.v(LOG_TAG, "isDeviceInRegulatedArea phoneType:  " + phoneType);

        // read from configuration
        HashMap<Integer,HashSet<Integer>> embargoedCountryList = new HashMap<Integer,HashSet<Integer>>();
        ArrayList<Range<Integer>> embargoedSIDRanges = new ArrayList<Range<Integer>>();
        // Rebuilt on every call from the fields makeEmbargoList just filled or from resources.
        populateEmbargoesList(embargoedCountryList, embargoedSIDRanges);

        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                List<CellInfo> cellInfos =  mTelephonyMgr.getAllCellInfo();
                if(cellInfos != null) {
                    // The loop does not break, so the SID of the last CDMA cell in the list is the
                    // one used.
                    for (CellInfo cellInfo : cellInfos) {
                        if (cellInfo instanceof CellInfoCdma) {
                            CellIdentityCdma cdmaCell = ((CellInfoCdma)cellInfo).getCellIdentity();
                            if(cdmaCell != null) {
                                iSid = cdmaCell.getSystemId();
                            }
                        }
                    }
                }
                // A SID of 0 is treated as no identity, leaving the state unknown.
                if(iSid == 0) {
                    Log.d(LOG_TAG,"isDeviceInRegulatedArea: Sid is zero");
                }
                else {
                    deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_KNOWN;
                    for(Range <Integer> sidRange: embargoedSIDRanges) {
                        // Range.contains is inclusive, so a SID equal to either bound counts as
                        // embargoed.
                        if (sidRange.contains(iSid)){
                            deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_AT_EMBARGOED;
                            break;
                        }
                    }
                }
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                String strNetworkOperator = mTelephonyMgr.getNetworkOperator();
                if (strNetworkOperator != null && !strNetworkOperator.isEmpty()) {
                    // Example: "310260" has six digits, giving MCC 310 and MNC 260; "31026" gives
                    // MCC 310 and MNC 26; other lengths give 0.
                    iMcc = getMcc(Integer.parseInt(strNetworkOperator),strNetworkOperator.length());
                    iMnc = getMnc(Integer.parseInt(strNetworkOperator),strNetworkOperator.length());
                }
                if (iMcc == 0) {
                    Log.v(LOG_TAG,"isDeviceInRegulatedArea: MCC is zero");
                }
                else {
                    deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_KNOWN;
                    if(embargoedCountryList.containsKey(iMcc)) {
                        HashSet <Integer> mncs = embargoedCountryList.get(iMcc);
                        // A null MNC set embargoes the whole country; otherwise only the listed
                        // MNCs match.
                        if(mncs == null || mncs.contains(iMnc)) {
                            deviceInRegulatedArea |= DEVICE_IN_REGULATED_REGION_AT_EMBARGOED;
                        }
                    }
                }
                break;
            // Other phone types leave the state at 0, so the previous result is kept.
            default:
                break;
        }

        Log.v(LOG_TAG, "After computing is n/w state in regulated area?, "
                + deviceInRegulatedArea);

        // Without this, a brief loss of signal would reset a known result to unknown and
        // QDMAEmbargoesIsDeviceInRegulatedArea would answer false.
        if(DEVICE_IN_REGULATED_REGION_UNKNOWN == deviceInRegulatedArea){
            Log.v(LOG_TAG,"isDeviceInRegulatedArea: unknown - keeping previous state");
            deviceInRegulatedArea = mDeviceInRegulatedArea;

        }
        return deviceInRegulatedArea;

    }

    /**
     * The last three digits of a six-digit operator string, or the last two of a five-digit one,
     * are the MNC; any other length gives 0.
     */
    private static int getMnc(int mncmccCombo,int digits){
        int mnc = 0;
        if(digits == 6) {
            mnc = (mncmccCombo % 1000);
        } else if(digits == 5){
            mnc = (mncmccCombo % 100);
        }
        Log.d(LOG_TAG, "getMnc() - " + mnc);
        return mnc;
    }
    /**
     * The digits before the MNC form the MCC; any length other than five or six gives 0, which the
     * caller treats as unknown.
     */
    private static int getMcc(int mncmccCombo, int digits){
        int mcc = 0;
        if(digits == 6) {
            mcc = (mncmccCombo / 1000);
        } else if(digits == 5){
            mcc = (mncmccCombo / 100);
        }
        Log.d(LOG_TAG, "getMcc() - " + mcc);
        return mcc;
    }
}
