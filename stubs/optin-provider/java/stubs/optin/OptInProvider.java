/*
 * STAND-IN, not part of the app. This stands in for the opt-in/opt-out settings provider of the
 * companion UI app, which can't be had; the tests and the start command register it (AppHost).
 * A key/value table ("key" text, "value" int) kept in SQLite; every change is announced on exactly
 * OptInOutProductConstants.CONTENT_URI, the URI the app's observer listens to.
 */
package stubs.optin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;

public class OptInProvider extends ContentProvider {
    private static final String TABLE = "settings";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(TABLE, projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changed();
        return Uri.withAppendedPath(OptInOutProductConstants.CONTENT_URI, values.getAsString("key"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(TABLE, values, selection, args);
        if (n > 0) {
            changed();
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(TABLE, selection, args);
        if (n > 0) {
            changed();
        }
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(OptInOutProductConstants.CONTENT_URI, null);
    }
}
