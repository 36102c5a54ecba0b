/*
 * Holds this module's configuration as one process-wide string map that updateSettings fills from
 * a packaged XML resource; initConfig then copies selected entries into the device-protected "pci"
 * SharedPreferences, but only on the first run. On debug builds, an optional test_cfg.xml in the
 * app files directory overrides those preferences through getTestConfig. initConfig applies that
 * file and then deletes it, and startTestConfigFileObserver applies it again whenever the file is
 * created later. updateSettings must run before initConfig, because initConfig parses cached
 * entries, and a missing numeric entry makes it throw.
 */
package com.qualcomm.qti.qdma.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.FileObserver;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class provide access to get a copy of the configuration related with
 * this module
 */
public class Config extends Hashtable<String, String>{
    private static final long serialVersionUID = -4782706693779096105L;
    private static final String LOG_TAG = Config.class.getSimpleName();
    //! Configuration file name
    private static final String CONFIG_FILE = "test_cfg.xml"; 
    //! XML element name for property
    private static final String CONFIG_PROPERTY = "property";
    //! XML attribute name for value
    private static final String CONFIG_VALUE = "value";
    /**
     * Created lazily by getInstance; because the class is itself the Hashtable, this single
     * instance is the cache that updateSettings writes and every caller reads.
     */
    private static Config configObj;
    //! Flag to indicate a debug build (eng or userdebug)
    public static final boolean IS_DEBUG_BUILD = 
            (Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug"));
    /**
     * Only one observer is kept: startTestConfigFileObserver stops and replaces the previous one,
     * so repeated calls do not leave several watchers on the directory.
     */
    private static FileObserver mTestConfigFileObserver = null;

    /**
     * Enable or disable debug logging
     */
    public static final boolean GLOBAL_DEBUG = false;

    /**
     * Enable or disable package-level logging
     */
    public static final boolean PACKAGE_DEBUG = true && GLOBAL_DEBUG;
    /**
     * Enable or disable class-level logging
     */
    public static final boolean DEBUG = false ? PACKAGE_DEBUG : false;
    /**
     * Enable or disable feature of deferred demo
     */
    public static final boolean DEFER_DEMO = true ? DEBUG && GLOBAL_DEBUG : false;
    
    private Config(){}
    /**
     * Synchronized so that concurrent first calls cannot create two instances and split the cache
     * between them.
     */
    public synchronized static Config getInstance(){
        if (configObj == null){
            configObj = new Config();
        }
        return configObj;
    }
    
    /**
     * This method reads the contents of the standard configuration xml file
     * and updates the cache
     * @param context app context needed for resource access
     * @param resID id of the xml resource
     */
    public void updateSettings(Context context, int resID){
        XmlResourceParser xpp;
        int event;
        String tag;
        String name = null;
        String value = null;
        try {        
            xpp = context.getResources().getXml(resID);
            // Walks the resource as a flat event stream: a non-empty start tag remembers its name,
            // non-whitespace text under it becomes the value, and the matching end tag stores the
            // pair. Example:
            // <MaxNumberOfFileRequestInOneSession>100</MaxNumberOfFileRequestInOneSession> yields
            // key MaxNumberOfFileRequestInOneSession with value "100". A wrapper element that only
            // holds child elements stores nothing, because each child start tag replaces the
            // remembered name and its end tag clears it.
            do{
                event = xpp.next();
                if(event == XmlResourceParser.START_TAG){
                    tag = xpp.getName();
                    name = null;
                    value = null;                                
                    // Self-closing elements such as <Foo/> leave name null, so they never produce
                    // an entry.
                    if(!xpp.isEmptyElementTag()){
                        name = tag;
                    }
                }else if(event == XmlResourceParser.END_TAG){
                    tag = xpp.getName();
                    // Needs both a remembered name and a value, and the end tag must match that
                    // name; a key that appears twice keeps its later value, because put replaces
                    // the earlier one.
                    if(name!=null && value!=null){
                        if(name.equals(tag))
                            put(name, value);
                    }                    
                    name = null;
                    value = null;
                } else if(event == XmlResourceParser.TEXT){
                    // Text is captured only while a leaf element is open, and whitespace-only text
                    // such as indentation is ignored, so it is never stored as a value.
                    if(name!=null && !xpp.isWhitespace())
                        value = xpp.getText();
                }
            }while(event != XmlResourceParser.END_DOCUMENT);
            xpp.close();
        } catch (Exception e) {
            // Any failure, such as a bad resource id or malformed XML, becomes an unchecked
            // RuntimeException; entries stored before the failure stay in the cache.
            throw new RuntimeException();
        }
    }

    /**
     * Initialize the config values which can be set by run-time configuration.
     * @param context the context. It can be the application content.
     */
    public static void initConfig(Context context){
        // Device-protected storage can be read before the user unlocks the device; getTestConfig
        // writes to this same "pci" file.
        Context deviceContext = context.createDeviceProtectedStorageContext();
        SharedPreferences sp =
                deviceContext.getSharedPreferences("pci", Context.MODE_PRIVATE);
        // The "init" flag makes the seeding below run once, until the preferences are cleared;
        // later calls keep whatever the preferences already hold, including earlier test
        // overrides.
        boolean init = sp.getBoolean("init", false);
        if (!init){
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("init", true);
            // A missing numeric key reaches Long.parseLong or Integer.parseInt as null and throws
            // NumberFormatException before commit, so nothing is saved, not even the init flag. A
            // missing boolean key parses as false.
            ed.putLong(
                    "all_in_one_session_waits_for_wifi",
                    Long.parseLong(
                            Config.getInstance().get("AllInOneSessionWaitsForWiFi")));
            ed.putBoolean(
                    "add_random_time_in_checkinfreq",
                    Boolean.parseBoolean(
                            Config.getInstance().get("AddRandomTimeInChckInFreq")));
            ed.putInt(
                    "max_number_of_file_request_in_one_session",
                    Integer.parseInt(Config.getInstance().get(
                            "MaxNumberOfFileRequestInOneSession")));
            // Initialize RAP throttling config values
            // Priority order: Test Config > Overlay Config > Default Values
            ed.putBoolean(
                    "throttling_enable",
                    Boolean.parseBoolean(Config.getInstance().get("ThrottlingEnable")));
            ed.putLong(
                    "throttling_allowed_bytes",
                    Long.parseLong(Config.getInstance().get("ThrottlingAllowedBytes")));
            ed.putLong(
                    "throttling_duration_seconds",
                    Long.parseLong(Config.getInstance().get("ThrottlingDurationSeconds")));
            ed.putInt(
                    "throttling_immediate_request",
                    Integer.parseInt(Config.getInstance().get("ThrottlingImmediateRequest")));
            ed.putInt(
                    "throttling_periodic_request",
                    Integer.parseInt(Config.getInstance().get("ThrottlingPeriodicRequest")));
            ed.putLong(
                    "throttling_integrity_duration_seconds",
                    Integer.parseInt(Config.getInstance().get("ThrottlingIntegrityDurationSeconds")));
            ed.putInt(
                    "throttling_integrity_request",
                    Integer.parseInt(Config.getInstance().get("ThrottlingIntegrityRequest")));
            // commit writes synchronously, so the flag and the seeded values are on disk before
            // getTestConfig edits the same preferences.
            ed.commit();
        }

        // Runs on every call, not only the first, so a test file placed before startup overrides
        // the seeded values.
        getTestConfig(context);

        // Delete test config file after use
        deleteTestConfigFile(context);
    }

    /**
     * Delete test config file
     * @param context the context
     */
    private static void deleteTestConfigFile(Context context) {
        File file = new File(context.getFilesDir(), CONFIG_FILE);
        if (!file.exists()) {
            // File not exist, no need to delete, return immediately
            return;
        }
        // A failed delete is only logged, so the same file is applied again on the next
        // initConfig.
        if (!file.delete()) {
            Log.e(LOG_TAG, "[ERROR] Failed to delete " + CONFIG_FILE);
            return;
        }
    }

    /**
     * Get configurations defined in the config file. The config file will be read only in debug builds, and
     * the values will be stored into SharedPreferences.
     * @param context the context
     */
    public static void getTestConfig(Context context){
        // This function reads config from test_cfg.xml in the app files dir for debug build only
        if (!IS_DEBUG_BUILD) return;

        File f = new File(context.getFilesDir(), CONFIG_FILE);

        if (!f.exists()) {
            // File not exist
            return;
        }

        Log.d(LOG_TAG, "Found " + CONFIG_FILE);

        // Overrides are collected in one editor and committed only after the whole document has
        // parsed, so an error partway leaves every stored preference unchanged; the .property
        // file, however, may already have been rewritten by then.
        SharedPreferences pciPrefs = context.createDeviceProtectedStorageContext().getSharedPreferences(
                "pci", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pciPrefs.edit();

        // Stays 1 unless the document has a property_vendor.qti.qdma.enabled element with a value
        // attribute; afterwards it is only logged.
        int vendorQdmaEnabled = 1; // Save current vendor.qti.qdma.enabled

        try (FileInputStream inputStream = new FileInputStream(f)) {
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local element name, and
            // getAttributeValue(null, ...) looks an attribute up by name alone.
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "utf-8");
            // Only start tags are examined, and only three element names are acted on; other
            // elements and all text are skipped. An element may appear more than once; the last
            // occurrence of an attribute wins, because each put replaces the earlier value in the
            // editor.
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    String eleName = parser.getName();

                    switch(eleName) {
                        case "all_in_one_session":
                            // Each attribute is optional; an absent one leaves the stored
                            // preference as it was.
                            String strWaitsForWifi = parser.getAttributeValue(null, "waits_for_wifi");
                            if (strWaitsForWifi != null){
                                // Non-digit characters are stripped before parsing, so "172,800
                                // sec" becomes 172800 and "-5" becomes 5. A value with no digits,
                                // or too many digits for the type, throws NumberFormatException,
                                // which this method does not catch, so it propagates to the
                                // caller.
                                long waitsForWifi = Long.parseLong(strWaitsForWifi.replaceAll("[\\D]", ""));
                                ed.putLong(
                                        "all_in_one_session_waits_for_wifi",
                                        waitsForWifi);
                            }
                            String strAddRandomTimeInCheckinfreq = parser.getAttributeValue(null,
                                    "add_random_time_in_checkinfreq");
                            if (strAddRandomTimeInCheckinfreq != null){
                                // Boolean.parseBoolean gives true only for "true" in any letter
                                // case; anything else, such as "1" or "yes", stores false.
                                boolean addRandomTimeInCheckinfreq = Boolean.parseBoolean(
                                        strAddRandomTimeInCheckinfreq);
                                ed.putBoolean(
                                        "add_random_time_in_checkinfreq",
                                        addRandomTimeInCheckinfreq);
                            }
                            String strFileRequestInOneSession = parser.getAttributeValue(null,
                                    "max_number_of_file_request_in_one_session");
                            if (strFileRequestInOneSession != null){
                                int fileRequestInOneSession = Integer.parseInt(
                                        strFileRequestInOneSession.replaceAll("[\\D]", ""));
                                ed.putInt(
                                        "max_number_of_file_request_in_one_session",
                                        fileRequestInOneSession);
                            }
                            break;
                        // Follows the same pattern as the all_in_one_session case: optional
                        // attributes, digits-only numeric parsing, and the same preference keys
                        // that initConfig seeds.
                        case "throttling":
                            String strEnable = parser.getAttributeValue(null, "enable");
                            if (strEnable != null) {
                                boolean enable = Boolean.parseBoolean(strEnable);
                                ed.putBoolean("throttling_enable", enable);
                            }
                            String strAllowedBytes = parser.getAttributeValue(null, "allowed_bytes");
                            if (strAllowedBytes != null) {
                                long allowedBytes = Long.parseLong(strAllowedBytes.replaceAll("[\\D]", ""));
                                ed.putLong("throttling_allowed_bytes", allowedBytes);
                            }
                            String strDuration = parser.getAttributeValue(null, "duration_seconds");
                            if (strDuration != null) {
                                long duration = Long.parseLong(strDuration.replaceAll("[\\D]", ""));
                                ed.putLong("throttling_duration_seconds", duration);
                            }
                            String strImmediateReq = parser.getAttributeValue(null, "immediate_request");
                            if (strImmediateReq != null) {
                                int immediateReq = Integer.parseInt(strImmediateReq.replaceAll("[\\D]", ""));
                                ed.putInt("throttling_immediate_request", immediateReq);
                            }
                            String strPeriodicReq = parser.getAttributeValue(null, "periodic_request");
                            if (strPeriodicReq != null) {
                                int periodicReq = Integer.parseInt(strPeriodicReq.replaceAll("[\\D]", ""));
                                ed.putInt("throttling_periodic_request", periodicReq);
                            }
                            String strIntegrityDuration = parser.getAttributeValue(null,
                                    "integrity_duration_seconds");
                            if (strIntegrityDuration != null) {
                                long integrityDuration = Long.parseLong(
                                        strIntegrityDuration.replaceAll("[\\D]", ""));
                                ed.putLong("throttling_integrity_duration_seconds",
                                        integrityDuration);
                            }
                            String strIntegrityReq = parser.getAttributeValue(null, "integrity_request");
                            if (strIntegrityReq != null) {
                                int integrityReq = Integer.parseInt(strIntegrityReq.replaceAll("[\\D]", ""));
                                ed.putInt("throttling_integrity_request", integrityReq);
                            }
                            break;
                        case "property_vendor.qti.qdma.enabled":
                            String strEnabled = parser.getAttributeValue(null, "value");
                            if (strEnabled != null) {
                                // The parsed number is written back as plain decimal text, so an
                                // attribute of " 1" ends up in the file as 1.
                                vendorQdmaEnabled = Integer.parseInt(strEnabled.replaceAll("[\\D]", ""));
                                // Recreate .property file for test
                                File propertyFile = new File("/data/vendor/qdmastats/.property");
                                // An existing file is deleted before it is recreated; if that
                                // deletion fails, nothing is written, and if the file is absent it
                                // is simply created.
                                if (propertyFile.exists() && !propertyFile.delete()) {
                                    Log.e(LOG_TAG, "[ERROR] Failed to remove .property file");
                                }
                                else {
                                    // An IOException while writing jumps to the outer catch, which
                                    // ends parsing before ed.commit, so none of this document's
                                    // preference overrides are saved.
                                    try (OutputStreamWriter propertyStreamWriter =
                                            new OutputStreamWriter(new FileOutputStream(propertyFile), "utf-8")) {
                                        propertyStreamWriter.write(String.valueOf(vendorQdmaEnabled));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Reached only if the whole document parsed without an exception, so both the commit
            // and the database removal below happen only after a full parse.
            ed.commit();

            // Remove the request accept policy database
            RequestAcceptPolicy.removeDatabase(context);

            inputStream.close();

            // The second argument of each getter is only a fallback for this log line, used when
            // the key was never written; it does not change what is stored.
            Log.v(LOG_TAG, "PCI_ALL_IN_ONE_SESSION_WAITS_FOR_WIFI=" + pciPrefs.getLong(
                    "all_in_one_session_waits_for_wifi", 48 * 60 * 60));
            Log.v(LOG_TAG, "PCI_ADD_RANDOM_TIME_IN_CHECKINFREQ=" + pciPrefs.getBoolean(
                    "add_random_time_in_checkinfreq", true));
            Log.v(LOG_TAG, "MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION=" + pciPrefs.getInt(
                    "max_number_of_file_request_in_one_session", 100));

            Log.v(LOG_TAG, "RAP_THROTTLING_ENABLE=" + pciPrefs.getBoolean(
                    "throttling_enable", true));
            Log.v(LOG_TAG, "RAP_THROTTLING_ALLOWED_BYTES=" + pciPrefs.getLong(
                    "throttling_allowed_bytes", 6 * 1024 * 1024));
            Log.v(LOG_TAG, "RAP_THROTTLING_DURATION_SECONDS=" + pciPrefs.getLong(
                    "throttling_duration_seconds", 172800L));
            Log.v(LOG_TAG, "RAP_THROTTLING_IMMEDIATE_REQUEST=" + pciPrefs.getInt(
                    "throttling_immediate_request", 3));
            Log.v(LOG_TAG, "RAP_THROTTLING_PERIODIC_REQUEST=" + pciPrefs.getInt(
                    "throttling_periodic_request", 1));
            Log.v(LOG_TAG, "RAP_THROTTLING_INTEGRITY_DURATION_SECONDS=" + pciPrefs.getLong(
                    "throttling_integrity_duration_seconds", 86400L));
            Log.v(LOG_TAG, "RAP_THROTTLING_INTEGRITY_REQUEST=" + pciPrefs.getInt(
                    "throttling_integrity_request", 3));

            Log.d(LOG_TAG, "vendor.qti.qdma.enabled=" + vendorQdmaEnabled);

        } catch (XmlPullParserException | IOException e) {
            // Only XML and I/O errors are caught here. A NumberFormatException escapes to the
            // caller; for initConfig, that means deleteTestConfigFile is not reached and the file
            // stays.
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Watches the files directory for CREATE events only, so overwriting an existing test_cfg.xml
     * in place does not trigger a reload.
     */
    static void startTestConfigFileObserver(final Context context){
        File filesDir = context.getFilesDir();
        final String path = filesDir.getAbsolutePath();
        // Returns before touching mTestConfigFileObserver, so a previously started observer keeps
        // running.
        if (!filesDir.exists()) {
            Log.e(LOG_TAG, "[ERROR] " + path + " does not exist, FileObserver is unable to start watching");
            return;
        }
        if(mTestConfigFileObserver != null){
            mTestConfigFileObserver.stopWatching();
            mTestConfigFileObserver = null;
        }
        mTestConfigFileObserver = new FileObserver(path, FileObserver.CREATE) {
            @Override
            public void onEvent(int event, String file) {
                // Files with any other name created in the directory are ignored.
                if (event == FileObserver.CREATE && file.equals(CONFIG_FILE)) {
                    try {
                        // Sleep for a while to make sure the file operation is completed,
                        // otherwise only portion of the file will be loaded
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        android.util.Log.e(LOG_TAG, e.toString(), e);
                    }
                    // Runs on the observer's event thread after the 500 ms wait; unlike
                    // initConfig, it does not delete the file afterwards.
                    getTestConfig(context);
                }
            }
        };
        Log.d(LOG_TAG, ">> Start watching " + CONFIG_FILE);
        mTestConfigFileObserver.startWatching();
    }
}
