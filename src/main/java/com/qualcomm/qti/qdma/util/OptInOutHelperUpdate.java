/*
 * Runs one ContentResolver.update on the companion app's settings URI inside an AsyncTask
 * background thread. It uses the values, selection and arguments given to the constructor. The
 * task's result is the number of rows changed.
 */
package com.qualcomm.qti.qdma.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.constants.OptInOutProductConstants;

/** Updates opt-in/opt-out settings in the companion app's settings provider off the caller's thread. */
public class OptInOutHelperUpdate extends AsyncTask<Void, Void, Integer> {
    private static final String LOG_TAG = "OptInOutHelperUpdate";

    private final ContentValues mValues;
    private final String mSelection;
    private final String[] mSelectionArgs;
    /**
     * The context is held until the task runs, so it needs to stay usable for that long.
     */
    private final Context mContext;

    public OptInOutHelperUpdate(ContentValues values, String selection, String[] selectionArgs, Context context) {
        mValues = values;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mContext = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return mContext.getContentResolver().update(OptInOutProductConstants.CONTENT_URI,
                    mValues, mSelection, mSelectionArgs);
        } catch (Exception e) {
            Log.e(LOG_TAG, "update: " + e.toString());
            // An exception also gives 0, so 0 means either that no row matched or that the update
            // failed.
            return 0;
        }
    }
}
