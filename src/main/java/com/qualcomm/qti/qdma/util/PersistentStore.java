/*
 * Stores each value by wrapping it with its key in a DBObject. commit then serializes it to a
 * temporary file that is synced and renamed over "<key>". get reads that file back and unwraps it,
 * while remove and removeDataBase delete files. Every public method locks the class, so reads and
 * writes never interleave. ApplicationManager.getContext must already return a context before any
 * call.
 */
package com.qualcomm.qti.qdma.util;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.app.ApplicationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps objects under long keys, each as a DBObject in a file of its own in device-protected
 * storage, so that they survive a restart and can be read in direct boot. Writes are synchronous.
 * get returns a new copy each time, and null for a key that was never stored.
 */
public class PersistentStore {
    private static final String LOG_TAG = "PersistentStore";
    private static final String STORE_DIR = "PersistentStore";

    /**
     * getDir creates the folder when missing, so callers never need to create it.
     */
    private static File getStoreDirectory() {
        return ApplicationManager.getContext().createDeviceProtectedStorageContext()
                .getDir(STORE_DIR, android.content.Context.MODE_PRIVATE);
    }

    private static File getFile(long key) {
        // The decimal key is the file name, for example key -5 gives "-5".
        return new File(getStoreDirectory(), Long.toString(key));
    }

    /** Stores value under key, overwriting what the key held. */
    public static synchronized void add(long key, Object value) throws ApplicationException {
        // Only the top-level object is checked; a Serializable that holds a non-serializable field
        // fails later inside commit.
        if (!(value instanceof Serializable)) {
            throw new ApplicationException("Object is not serializable: " + key,
                    ApplicationException.NOT_SERIALIZABLE_OBJECT);
        }
        DBObject dbObject = new DBObject();
        dbObject.initDBObject(key, value);
        commit(dbObject);
    }

    public static synchronized void replace(long key, Object value) throws ApplicationException {
        try {
            // Behaves exactly like add; only the error code differs, and the first exception's
            // message is just logged.
            add(key, value);
        } catch (ApplicationException e) {
            Log.e(LOG_TAG, "replace failed: " + e.getMessage());
            throw new ApplicationException("Failed to replace " + key,
                    ApplicationException.PERSISTENT_STORE_REPLACE_FAILED);
        }
    }

    public static synchronized void remove(long key) throws ApplicationException {
        // Deleting a key that was never stored returns false and throws, unlike get, which returns
        // null for such a key.
        if (!getFile(key).delete()) {
            throw new ApplicationException("Failed to remove " + key,
                    ApplicationException.PERSISTENT_STORE_REMOVE_FAILED);
        }
    }

    public static synchronized Object get(long key) throws ApplicationException {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        DBObject dbObject;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file that does not hold a DBObject fails the cast, which is caught and reported as
            // a failed get.
            dbObject = (DBObject) in.readObject();
        } catch (Exception e) {
            Log.e(LOG_TAG, "get failed: " + e.toString());
            throw new ApplicationException("Failed to get " + key,
                    ApplicationException.PERSISTENT_STORE_GET_FAILED);
        }
        return dbObject.getObject();
    }

    /** Removes every stored object. */
    public static synchronized void removeDataBase() {
        // Leftover ".tmp" files are deleted too; a failed delete is only logged and the loop goes
        // on.
        File[] files = getStoreDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.w(LOG_TAG, "removeDataBase: could not delete " + file.getName());
                }
            }
        }
    }

    /** Writes to a temporary file first, so that a failed write leaves the old value. */
    private static void commit(DBObject dbObject) throws ApplicationException {
        File file = getFile(dbObject.getObjectUID());
        // The temporary file sits in the same folder, so the rename stays within one file system.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(dbObject);
            out.flush();
            // Syncing before the rename keeps a crash from exposing a half-written file under the
            // real name.
            fos.getFD().sync();
        } catch (Exception e) {
            Log.e(LOG_TAG, "commit failed: " + e.toString());
            tmp.delete();
            throw new ApplicationException("Failed to commit " + dbObject.getObjectUID(),
                    ApplicationException.PERSISTENT_STORE_COMMIT_FAILED);
        }
        // If the rename fails the temporary file is removed, and whatever the key held before
        // stays in place.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new ApplicationException("Failed to commit " + dbObject.getObjectUID(),
                    ApplicationException.PERSISTENT_STORE_COMMIT_FAILED);
        }
    }
}
