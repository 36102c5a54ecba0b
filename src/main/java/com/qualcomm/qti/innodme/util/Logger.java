package com.qualcomm.qti.innodme.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file log: appends each message, with its time, level and tag, to qdma.log in the app's
 * device-protected files folder. Log calls it from its single worker thread only.
 */
public class Logger {
    private static final String LOG_FILE_NAME = "qdma.log";

    private final PrintWriter mWriter;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger(PrintWriter writer) {
        mWriter = writer;
    }

    /** Null when there is no context or the file can't be opened. */
    public static Logger get(Context context) {
        if (context == null) {
            return null;
        }
        File file = new File(context.createDeviceProtectedStorageContext().getFilesDir(), LOG_FILE_NAME);
        try {
            return new Logger(new PrintWriter(new FileWriter(file, true)));
        } catch (IOException e) {
            android.util.Log.e("QDMA:Logger", "cannot open " + file + ": " + e);
            return null;
        }
    }

    public void error(String tag, String msg) {
        write("E", tag, msg);
    }

    public void warning(String tag, String msg) {
        write("W", tag, msg);
    }

    public void info(String tag, String msg) {
        write("I", tag, msg);
    }

    public void debug(String tag, String msg) {
        write("D", tag, msg);
    }

    public void verbose(String tag, String msg) {
        write("V", tag, msg);
    }

    public void close() {
        mWriter.close();
    }

    private void write(String level, String tag, String msg) {
        mWriter.println(mDateFormat.format(new Date()) + " " + level + " " + tag + ": " + msg);
        mWriter.flush();
    }
}
