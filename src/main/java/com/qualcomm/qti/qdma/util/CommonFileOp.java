package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Reads "key=value" files and copies request files. */
public class CommonFileOp {
    private static final String LOG_TAG = "CommonFileOp";

    public static String getValueFromFile(String path, String key) {
        return getValueFromFile(path, "=", key);
    }

    /**
     * The trimmed text after the first separator on the first line whose text before it is key;
     * null when no line has the key or the file can't be read.
     */
    public static String getValueFromFile(String path, String separator, String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int idx = line.indexOf(separator);
                if (idx > 0 && line.substring(0, idx).trim().equals(key)) {
                    return line.substring(idx + separator.length()).trim();
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getValueFromFile " + path + ": " + e.toString());
        }
        return null;
    }

    public static boolean cpReqFile(File src, String dstDir, String dstName) {
        File dir = new File(dstDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cpReqFile(src, new File(dir, dstName));
    }

    /** Copies src over dst. */
    public static boolean cpReqFile(File src, File dst) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "cpReqFile " + src + " -> " + dst + ": " + e.toString());
            return false;
        }
    }
}
