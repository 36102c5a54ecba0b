package com.qualcomm.qti.qdma.dropbox;

import com.qualcomm.qti.innodme.DMEFacade;

import java.io.File;

/**
 * The file delivery dropbox, rooted at the folder that the native engine names. Layout:
 * down/ and up/ hold one folder per client id and a meta/ folder of numbered meta files;
 * conf/ holds qdma.conf; shared/ holds per-client files for collectors. Only paths are mapped
 * here: callers create the folders they need.
 */
public class Dropbox {
    private static final String DOWN = "down";
    private static final String UP = "up";
    private static final String META = "meta";
    private static final String CONF = "conf";
    private static final String SHARED = "shared";

    private static Dropbox mInstance = null;

    private final File mRoot;

    private Dropbox(File root) {
        mRoot = root;
    }

    /** Resolves the root from the native engine on first use. */
    public static synchronized Dropbox getInstance() {
        if (mInstance == null) {
            mInstance = new Dropbox(new File(DMEFacade.getQdmaDropboxRootPathNative()));
        }
        return mInstance;
    }

    public File getDownloadDirectory() {
        return new File(mRoot, DOWN);
    }

    public File getUploadDirectory() {
        return new File(mRoot, UP);
    }

    public File getConfDirectory() {
        return new File(mRoot, CONF);
    }

    public File getDownloadMetaDirectory() {
        return new File(getDownloadDirectory(), META);
    }

    public File getUploadMetaDirectory() {
        return new File(getUploadDirectory(), META);
    }

    public String getDownloadPath() {
        return getDownloadDirectory().getPath() + File.separator;
    }

    public String getUploadPath() {
        return getUploadDirectory().getPath() + File.separator;
    }

    public File getClientDownloadDirectory(String clientId) {
        return new File(getDownloadDirectory(), clientId);
    }

    public File getClientUploadDirectory(String clientId) {
        return new File(getUploadDirectory(), clientId);
    }

    /** The client's shared folder, created when missing; null when it can't be created. */
    public File getClientSharedDirectory(String clientId) {
        File dir = new File(new File(mRoot, SHARED), clientId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public File getClientDownloadFile(String clientId, String name) {
        return new File(getClientDownloadDirectory(clientId), name);
    }

    /** A file of a sender other than 0, which writes without a client id: down/name. */
    public File getClientDownloadFile(String name) {
        return new File(getDownloadDirectory(), name);
    }

    public File getClientUploadFile(String clientId, String name) {
        return new File(getClientUploadDirectory(clientId), name);
    }

    /** The meta file of tree index metaIdx (./Qdma/File/D/metaIdx). */
    public File getClientDownloadMetaFile(String metaIdx) {
        return new File(getDownloadMetaDirectory(), metaIdx);
    }

    /** The meta file of tree index metaIdx (./Qdma/File/U/metaIdx). */
    public File getClientUploadMetaFile(String metaIdx) {
        return new File(getUploadMetaDirectory(), metaIdx);
    }

    public String getClientDownloadMetaPath(String metaIdx) {
        return getClientDownloadMetaFile(metaIdx).getPath();
    }

    public String getClientUploadMetaPath(String metaIdx) {
        return getClientUploadMetaFile(metaIdx).getPath();
    }
}
