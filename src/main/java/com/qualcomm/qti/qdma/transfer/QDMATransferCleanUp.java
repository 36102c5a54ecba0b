/*
 * Deletes request metadata files and collected upload files kept in the Dropbox directories.
 * cleanExpiredMeta walks the upload and download meta directories. It deletes empty metas
 * outright, and for expired ones it first reports through
 * RequestAcceptPolicy.updateQDMAFileSession, removing the meta and, for uploads, the uploaded file
 * only when that call succeeds. cleanAllMeta and cleanAllUploadMeta delete every meta without
 * checks. quotaCleanupDropBox reads a byte quota per client from mtree nodes through DMEFacade,
 * falling back to a default. It trims each client's upload directory to that quota, keeping the
 * newest files and removing each deleted file's meta through removeMetafromFileName.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class QDMATransferCleanUp{
    private final static String LOG_TAG = "QDMATransferCleanUp";
    /**
     * 50 * 64 * 1024 = 3,276,800 bytes, used when a quota node returns null.
     */
    private static final long DEFAULT_QUOTA_NO_DDF_SIZE = 50 * 64 * 1024;  /* default 3.2M */
    /**
     * quotaCleanupDropBox pairs each node with a fixed client id: CPU 2, GPU 1, static 3, diag
     * 1500, alog 1501, location 1502.
     */
    private static final String QDMASTATSD_GPU_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/GpustatsCollectorQuotaSize";
    private static final String QDMASTATSD_CPU_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/CpustatsCollectorQuotaSize";
    private static final String QDMASTATSD_STATIC_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/StaticstatsCollectorQuotaSize";
    private static final String QDMASTATSD_DIAG_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/DiagCollectorQuotaSize";
    private static final String QDMASTATSD_ALOG_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/AlogCollectorQuotaSize";
    private static final String QDMASTATSD_LOCATION_QUOTA_NODE = "./InnoPath/Custom/Configuration/QDMA/LMTPTESTCollectorQuotaSize";

    public QDMATransferCleanUp() {
    }

    /** clean up expired meta */
    public static void cleanExpiredMeta(Context ctx) {

        Log.d(LOG_TAG, "cleanExpiredMeta");

        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        if (upload_metadir.exists()) {
            // true selects upload handling, where the file name is read from the meta and the
            // uploaded file is deleted along with the meta.
            cleanExpiredReqs(ctx, true, upload_metadir);
        }

        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();
        if (dl_metadir.exists()) {
            cleanExpiredReqs(ctx, false, dl_metadir);
        }
    }

    /** clean up all meta */
    public static void cleanAllMeta() {

        Log.d(LOG_TAG, "cleanAllMeta");

        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        // No existence check is needed here because cleanAllReqs returns early for a missing
        // directory.
        cleanAllReqs(upload_metadir);

        File dl_metadir = Dropbox.getInstance().getDownloadMetaDirectory();
        cleanAllReqs(dl_metadir);
    }

    /** clean up all upload meta */
    public static void cleanAllUploadMeta() {

        Log.d(LOG_TAG, "cleanAllUploadMeta");

        File upload_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        cleanAllReqs(upload_metadir);
    }

    /** clean up all files in the given meta directory */
    private static void cleanAllReqs(File mDir) {
        if (!mDir.exists()) {
            return;
        }
        // listFiles returns null on an I/O error or when the path is not a directory, which the
        // check below handles.
        File[] mDirList = mDir.listFiles();

        if (null == mDirList) {
            Log.e(LOG_TAG, "cleanAllReqs - need to check security policies or permission");
            return;
        }

        if (mDirList.length <= 0) {
            return;
        } else {
            for (final File entryMetaFile : mDirList) {
                // The result of delete is ignored, so a file that cannot be removed stays without
                // any log.
                entryMetaFile.delete(); // remove Meta
            }
        }
    }

    /** clean up expired request */
    private static void cleanExpiredReqs(Context ctx, boolean isUpCase, File mDir) {
        // fileName stays null for download metas and is passed as null to updateQDMAFileSession.
        String fileName = null;

        File[] mDirList = mDir.listFiles();
        if (null == mDirList) {
            Log.e(LOG_TAG, "cleanExpiredReqs - need to check security policies or permission");
            return;
        }
        if (mDirList.length <= 0) {
            return;
        } else {
            for (final File entryMetaFile : mDirList) {
                Log.d(LOG_TAG, "entryMetaFile :" + entryMetaFile);

                // Zero-length metas are deleted without being read, whether or not they are
                // expired.
                if (entryMetaFile.length() == 0) {
                    Log.d(LOG_TAG, "entryMetaFile size is :" + entryMetaFile.length() +" will be removed");
                    entryMetaFile.delete();
                    continue;
                }

                // Metas not reported as expired are left in place for a later pass.
                if (QDMATransferMetaHandler.bExpiredRequestTimer(entryMetaFile.getPath())) {
                    String clientId = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "clientID");
                    // Metas with clientID "200" are kept even when expired.
                    if (!clientId.equals("200")) {
                        if (isUpCase) {
                            fileName = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "name");
                            Log.d(LOG_TAG, "up fileName :" + fileName);
                        }
                        // Long.parseLong throws NumberFormatException on a non-numeric clientID,
                        // which ends the loop for the rest of the directory. On a false result
                        // both files are kept and retried on the next call.
                        if (RequestAcceptPolicy.updateQDMAFileSession(ctx, entryMetaFile.getPath(), Long.parseLong(clientId), fileName)) {
                            if (isUpCase) {
                                File upFile = Dropbox.getInstance().getClientUploadFile(clientId, fileName);
                                Log.d(LOG_TAG, "delete upload File :" + upFile);
                                upFile.delete();
                            }
                            entryMetaFile.delete(); //remove Meta
                        } else {
                            Log.e(LOG_TAG, "RAP-updateQDMAFileSession failed");
                        }
                    }
                }
            }
        }

        return;
    }


    /**
     * Keeps the newest files in one client's upload directory while their running total stays
     * under QuotaSize, and deletes the rest together with their metas.
     */
    private static void cleanupSubDirbyQuota(int clientId, long QuotaSize) {
        long totalLength = 0;
        Log.d(LOG_TAG, "cleanupSubDirbyQuota, clientId=" + clientId + " /QuotaSize=" + QuotaSize);

        File subDir = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientId));
        if (!subDir.exists()) {
            Log.d(LOG_TAG, "cleanupSubDirbyQuota - not exist any files");
            return;
        }

        File[] mDirList = subDir.listFiles();
        if (null == mDirList) {
            Log.e(LOG_TAG, "cleanupSubDirbyQuota - need to check security policies or permission");
            return;
        }

        if (mDirList.length <= 0) {
            return;
        } else {
            // newest first
            Arrays.sort(mDirList, new Comparator<File>(){
                // Returns -1 when f2 is older, so newer files sort first. Comparing the long
                // difference by sign avoids the overflow of casting it to int.
                public int compare(File f1, File f2) {
                    long reval  = f2.lastModified() - f1.lastModified();
                    if (reval < 0) {
                        return -1;
                    } else if (reval > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            for (int i = 0; i < mDirList.length; i++){
                File entryFile = mDirList[i];
                Log.d(LOG_TAG, "cleanupSubDirbyQuota - entryFile :" + entryFile.getName() + " / size :" + entryFile.length());
                // The comparison is strict and the check is per file, so a smaller older file can
                // still be kept after a larger one was removed. For example, with quota 100 and
                // sizes 60, 30, 20, 5 newest first, it keeps 60 (total 60), keeps 30 (90), deletes
                // 20 (110 is not under 100) and keeps 5 (95).
                if ((totalLength + entryFile.length()) < QuotaSize) {
                    Log.d(LOG_TAG, "cleanupSubDirbyQuota - totalLength :" + totalLength + " / quotaSize :" + QuotaSize);
                    totalLength = totalLength + entryFile.length();
                } else {
                    Log.d(LOG_TAG, "cleanupSubDirbyQuota - removed :" + entryFile.getName());
                    // The meta is matched by base file name only, across all clients' upload
                    // metas.
                    removeMetafromFileName(entryFile.getName());
                    entryFile.delete(); // remove original
                }
            }
        }
        return;
    }

    /**
     * Deletes the first upload meta whose "name" element equals fname and then stops, so any
     * further metas with the same name remain. Zero-length metas are skipped without being read.
     */
    public static void removeMetafromFileName(String fname) {
        String getFileName = null;
        Log.d(LOG_TAG, "removeMetafromFileName fname : "+ fname);
        File up_metadir = Dropbox.getInstance().getUploadMetaDirectory();
        if (up_metadir.exists()) {
            File[] fileList = up_metadir.listFiles();

            if (null != fileList && fileList.length > 0) {
                for (final File entryMetaFile : fileList) {
                    Log.d(LOG_TAG, "entryMetaFile :" + entryMetaFile);
                    if (entryMetaFile.length() == 0) {
                        continue;
                    }

                    // check file name
                    getFileName = QDMATransferMetaHandler.getElementValueFromMeta(entryMetaFile.getPath(), "name");
                    // Calling equals on fname means a null name read from the meta simply does not
                    // match.
                    if (fname.equals(getFileName)) {
                        Log.d(LOG_TAG, "find meta  :" + entryMetaFile.getName());
                        entryMetaFile.delete(); // remove Meta only;
                        return; // done
                    }
                }
            }
        }
    }

    public static void quotaCleanupDropBox() {
        Log.d(LOG_TAG, "quotaCleanupDropBox");

        String mtreeData = null;
        // A non-null value must be a decimal number: Long.parseLong throws otherwise, and the
        // clients later in this sequence are not trimmed.
        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_CPU_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(2, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(2, DEFAULT_QUOTA_NO_DDF_SIZE);
        }

        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_GPU_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(1, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(1, DEFAULT_QUOTA_NO_DDF_SIZE);
        }

        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_STATIC_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(3, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(3, DEFAULT_QUOTA_NO_DDF_SIZE);
        }

        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_DIAG_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(1500, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(1500, DEFAULT_QUOTA_NO_DDF_SIZE);
        }

        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_ALOG_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(1501, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(1501, DEFAULT_QUOTA_NO_DDF_SIZE);
        }

        mtreeData = DMEFacade.mtreeGetNative(QDMASTATSD_LOCATION_QUOTA_NODE);
        if (mtreeData != null) {
            cleanupSubDirbyQuota(1502, Long.parseLong(mtreeData));
        } else {
            cleanupSubDirbyQuota(1502, DEFAULT_QUOTA_NO_DDF_SIZE);
        }
    }

    public static void quotaCleanupDropBox(String clientID, long quotaSize) {
        Log.d(LOG_TAG, "quotaCleanupDropBox clientID : "+ clientID + " , quotaSize : "+ quotaSize);
        // clientID must parse as an int, or NumberFormatException is thrown before any file is
        // touched.
        cleanupSubDirbyQuota(Integer.parseInt(clientID), quotaSize);
    }
}
