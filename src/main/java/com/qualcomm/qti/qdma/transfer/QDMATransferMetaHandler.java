/*
 * Reads and edits meta files made of name=value lines that describe upload and download entries.
 * Lookups take the first line that contains the element name anywhere, so matching is by
 * substring, not by exact name, while edits pick the last such line. The getters return only the
 * part after the first '=', replaceSelectedElementFromMetaFile rewrites the whole file, and
 * bExpiredRequestTimer compares the stored creation time plus the request timer with the clock.
 */
package com.qualcomm.qti.qdma.transfer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class QDMATransferMetaHandler {

    private static final String LOG_TAG = "QDMATransferMetaHandler";

    public QDMATransferMetaHandler() {}

    /**
     * A missing element or meta file gives null; a present element must have a value. The result
     * is the text between the first and second "=".
     */
    public static String getElementValueFromMeta(String metaPath, String mElement) {
        String value = getValueFromMetaFile(metaPath, mElement);
        if (value == null) return null;
        String[] elementSplit = value.split("=");
        String element = elementSplit[0];
        return elementSplit[1];
    }

    /**
     * Chooses the upload meta when execuri contains ./Qdma/File/U, checked first, else the
     * download meta for ./Qdma/File/D; with neither, the path stays null and the result is null.
     */
    public static String getElementValueFromMeta(String execuri, String idx, String mElement) {
        String metaPath = null;

        if (execuri.contains("./Qdma/File/U")) {
            metaPath = Dropbox.getInstance().getClientUploadMetaPath(String.valueOf(idx));
        } else if (execuri.contains("./Qdma/File/D")) {
            metaPath = Dropbox.getInstance().getClientDownloadMetaPath(String.valueOf(idx));
        }
        String value = getValueFromMetaFile(metaPath, mElement);
        if (value == null) return null;
        String[] elementSplit = value.split("=");
        String element = elementSplit[0];
        return elementSplit[1];
    }

    /**
     * The whole file is rewritten, and every line now ends in '\n'. The last line containing
     * replaceWith is swapped for "replaceWith=replaceValue", e.g. "connType=0" becomes
     * "connType=3". Without such a line, "replaceWith=replaceValue" is added as the last line.
     */
    public static void replaceSelectedElementFromMetaFile(String path, String replaceWith, String replaceValue) {
        String input = "";
        String replaceElement = null;
        String replaceWithP = replaceWith + "=" + replaceValue;

        Log.i(LOG_TAG, "replaceSelected" + " replaceWithP:" + replaceWithP);
        BufferedReader in;
        // A missing file is not created: FileReader throws, the catch only prints, and nothing is
        // written.
        try {
            in = new BufferedReader(new FileReader(path));
            String line;
            while ((line = in.readLine()) != null) {
                input += line + '\n';

                if (line.contains(replaceWith)) replaceElement = line;
            }

            in.close();

            Log.i(LOG_TAG, "replaceSelected" + " reading original:" + replaceElement);
            // String.replace swaps every occurrence of the matched line's text, so identical
            // lines, or other lines containing that text, change too.
            if (replaceElement == null) input += replaceWithP + '\n';
            else input = input.replace(replaceElement, replaceWithP);
            FileOutputStream fileOut = new FileOutputStream(path);
            // getBytes uses the platform default charset.
            fileOut.write(input.getBytes());
            fileOut.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * True once createTime + requestTimer * 1000 is before now; e.g. requestTimer=60 and
     * createTime=1000 expire when the clock passes 61000, and at exactly 61000 the request is not
     * yet expired. Both lines must exist, because each lookup result is split at once.
     */
    public static boolean bExpiredRequestTimer(String path) {
        boolean bResult = false;
        // requestTimer is in seconds, createTime in milliseconds
        long requestTimer = Long.parseLong(getValueFromMetaFile(path, "requestTimer").split("=")[1]);
        Log.i(LOG_TAG, "bExpiredRequestTimer requestTimer:" + requestTimer);
        String[] elementSplit1 = getValueFromMetaFile(path, "createTime").split("=");
        long createdTime = Long.parseLong(elementSplit1[1]);
        Log.i(LOG_TAG, "bExpiredRequestTimer creationTime:" + createdTime);
        long currentTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "bExpiredRequestTimer currentTime:" + currentTime);
        bResult = (requestTimer * 1000) + createdTime < currentTime ? true : false;
        Log.i(LOG_TAG, "bExpiredRequestTimer ret:" + bResult);

        return bResult;
    }

    /**
     * Returns the first line containing mElement, whole with its name; null when path is null,
     * when no line matches (the loop ends on null) or when reading fails.
     */
    private static String getValueFromMetaFile(String path, String mElement) {
        if (path == null) return null;
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(path));
            String value;
            while ((value = in.readLine()) != null) {
                if (value.contains(mElement)) {
                    break;
                }
            }
            in.close();
            return value;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
