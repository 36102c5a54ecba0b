package com.qualcomm.qti.qdma.util;

import android.content.Context;
import android.os.FileObserver;

import com.qualcomm.qti.innodme.util.Log;

/**
 * Watches one path for MOVED_TO events only and forwards each event with this observer's client
 * ID.
 */
public class CommonFileObserver extends FileObserver {

	private static final String LOG_TAG = "CommonFileObserver";

	/**
	 * This field belongs to each instance, so each observer keeps its own callback. The callback
	 * passed to an observer receives only that observer's events.
	 */
	private CommonFileObserverCB mEventCB;
	private String mClientID;
	private Context mContext;

	public CommonFileObserver(Context context, String clientID, String path,
			CommonFileObserverCB eventCB) {
		super(path, FileObserver.MOVED_TO);

		this.mContext = context;
		this.mClientID = clientID;
		this.mPath = path;
		this.mEventCB = eventCB;
	}

	private String mPath;

	// Only MOVED_TO is covered now.
	@Override
	public void onEvent(int event, String path) {

		// Events without a path are dropped. The path is relative to the watched path.
		if (path != null) {
			Log.d(LOG_TAG, "called onEvent" + " event :" + event + ", path:"
					+ path);
			mEventCB.eventCBMethod(event, path, mClientID);
		}
	}
}
