/*
 * Holds console and file log thresholds as android.util.Log priorities and prints tagged console
 * messages that pass the console threshold. init stores a default level and rereads the thresholds
 * from the debug conf file. Log.initLog calls init and then getConfiguredLogLevel to turn the
 * console threshold into its own IPTH level. One shared instance is created when the class loads.
 */
package com.qualcomm.qti.innodme.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LogUtils {
    private static String TAG = "QDMA";

    private static boolean V_DEBUG = false;
    private static boolean D_DEBUG = false;
    private static boolean I_DEBUG = false;
    private static boolean W_DEBUG = false;
    private static boolean E_DEBUG = false;

    private static LogUtils mInstance = new LogUtils();

    private String qdma_debug_conf_path = "/data/vendor/qdma/conf/debug.conf";
    private String consoleLevelStr = "CONSOLE_LOG_LEVEL";
    private String fileLevelStr = "FILE_LOG_LEVEL";

    private int defaultLogLevel;
    private int consoleLogLevel;
    private int fileLogLevel;

    public static LogUtils getmInstance() {
        return mInstance;
    }

    /**
     * Must run before the print methods for the threshold to reflect the conf file or default;
     * until then consoleLogLevel is 0, so d through e print and v does not.
     */
    public void init(int defaultLevel) {
        defaultLogLevel = defaultLevel;
        android.util.Log.d("QDMA:LogUtils", "init");
        readLogLevelFromConf();
    }

    public void v(String s_tag, String format, Object... args) {
        // Prints only when the threshold is exactly VERBOSE, whereas the other print methods
        // compare the threshold with <=.
        if (consoleLogLevel == android.util.Log.VERBOSE) {
            // With no args the text is used as is, so a message containing % signs, as Log passes
            // it, never goes through String.format.
            String msg = ((args != null ) && (args.length != 0))? String.format(format, args) : format;
            android.util.Log.v("QDMA:" + s_tag, msg);
        }
    }

    public void d(String s_tag, String format, Object... args) {
        if (consoleLogLevel <= android.util.Log.DEBUG) {
            String msg = ((args != null ) && (args.length != 0))? String.format(format, args) : format;
            android.util.Log.d("QDMA:" + s_tag, msg);
        }
    }

    public void i(String s_tag, String format, Object... args) {
        if (consoleLogLevel <= android.util.Log.INFO) {
            String msg = ((args != null ) && (args.length != 0))? String.format(format, args) : format;
            android.util.Log.i("QDMA:" + s_tag, msg);
        }
    }

    public void w(String s_tag, String format, Object... args) {
        if (consoleLogLevel <= android.util.Log.WARN) {
            String msg = ((args != null ) && (args.length != 0))? String.format(format, args) : format;
            android.util.Log.w("QDMA:" + s_tag, msg);
        }
    }

    public void e(String s_tag, String format, Object... args) {
        if (consoleLogLevel <= android.util.Log.ERROR) {
            String msg = ((args != null ) && (args.length != 0))? String.format(format, args) : format;
            android.util.Log.e("QDMA:" + s_tag, msg);
        }
    }

    /**
     * Maps the console threshold to an IPTH level: VERBOSE or DEBUG give IPTH_LOG_VERBOSE (4),
     * anything higher gives IPTH_LOG_INFO (3). Example: DEBUG is 3 and 3 <= 3, so 4 is returned.
     */
    public int getConfiguredLogLevel() {
        int ret = Log.IPTH_LOG_INFO;
        if(consoleLogLevel <= android.util.Log.DEBUG) {
            ret = Log.IPTH_LOG_VERBOSE;
        }
        android.util.Log.i("QDMA:getConfiguredLogLevel","ret : " + ret);
        return ret;
    }

    private boolean isLoggable(int level) {
        boolean bDebug =  android.util.Log.isLoggable(TAG, level);
        android.util.Log.d("QDMA:isLoggable","level : " + level + " , bDebug : " + bDebug);
        return bDebug;
   }

   /**
    * Sets the thresholds from lines beginning with CONSOLE_LOG_LEVEL or FILE_LOG_LEVEL; other
    * lines are ignored and a later matching line overrides an earlier one. If the file exists but
    * lacks a key, that threshold keeps its prior value.
    */
   private void readLogLevelFromConf() {
        android.util.Log.d("QDMA:LogUtils",
            "readLogLevelFromConf qdma_conf_path : " + qdma_debug_conf_path);
        File confFile = new File(qdma_debug_conf_path);
        try {
            if (confFile.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(confFile));

                android.util.Log.d("QDMA:LogUtils",
                    "readLogLevelFromConf qdma_debug_conf_path exist ");
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith(consoleLevelStr)) {
                        // Keywords are tested in this order, so a line naming both INFO and DEBUG
                        // yields INFO. A line with none of the four, such as
                        // CONSOLE_LOG_LEVEL=ERROR or a misspelling, yields ERROR.
                        if (line.contains("VERBOSE")) {
                            consoleLogLevel = android.util.Log.VERBOSE;
                        } else if (line.contains("INFO")) {
                            consoleLogLevel = android.util.Log.INFO;
                        } else if (line.contains("WARN")) {
                            consoleLogLevel = android.util.Log.WARN;
                        } else if (line.contains("DEBUG")) {
                            consoleLogLevel = android.util.Log.DEBUG;
                        } else {
                            consoleLogLevel = android.util.Log.ERROR;
                        }
                    } else if (line.startsWith(fileLevelStr)) {
                        if (line.contains("VERBOSE")) {
                            fileLogLevel = android.util.Log.VERBOSE;
                        } else if (line.contains("INFO")) {
                            fileLogLevel = android.util.Log.INFO;
                        } else if (line.contains("WARN")) {
                            fileLogLevel = android.util.Log.WARN;
                        } else if (line.contains("DEBUG")) {
                            fileLogLevel = android.util.Log.DEBUG;
                        } else {
                            fileLogLevel = android.util.Log.ERROR;
                        }
                    }
                }
                in.close();
            } else {
                android.util.Log.d("QDMA:LogUtils",
                    "readLogLevelFromConf qdma_debug_conf_path not exist, default set as default : " + defaultLogLevel);
                // Compared with android.util.Log.INFO, which is 4, the same number as
                // Log.IPTH_LOG_VERBOSE; a default of 4 sets both thresholds to VERBOSE, and any
                // other default sets them to INFO.
                if (defaultLogLevel == android.util.Log.INFO) {
                    consoleLogLevel = android.util.Log.VERBOSE;
                    fileLogLevel = android.util.Log.VERBOSE;
                } else {
                    consoleLogLevel = android.util.Log.INFO;
                    fileLogLevel = android.util.Log.INFO;
                }
            }
        } catch (Exception e) {
            // Any failure while checking or reading the file falls back to the most verbose
            // thresholds.
            consoleLogLevel = android.util.Log.VERBOSE;
            fileLogLevel = android.util.Log.VERBOSE;
            android.util.Log.e("QDMA:Conf", e.toString(), e);
        }

        android.util.Log.d("QDMA:LogUtils", "readLogLevelFromConf consoleLogLevel : " + consoleLogLevel);
    }

}
