/*
 * Keeps one Volley RequestQueue for the whole process and hands it to every caller of getInstance.
 * Requests added here run on Volley's own threads and report back through their own listeners.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app-wide Volley request queue for file transfers. */
public class QDMATransferVolleyRequestQueue {
    private static QDMATransferVolleyRequestQueue mInstance = null;

    private final RequestQueue mRequestQueue;

    private QDMATransferVolleyRequestQueue(Context context) {
        // The application context is used so the process-wide singleton never holds on to the
        // activity or service that first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized QDMATransferVolleyRequestQueue getInstance(Context context) {
        // The lock on getInstance keeps two first callers from each building and starting a queue.
        if (mInstance == null) {
            mInstance = new QDMATransferVolleyRequestQueue(context);
        }
        return mInstance;
    }

    /** Queues the request; its listeners get the result. */
    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
