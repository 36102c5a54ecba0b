/*
 * getsInstance returns null, both listen methods have empty bodies, and the private constructor
 * keeps other classes from creating instances.
 */
package com.qualcomm.qti.qdma.collector;

import android.content.Context;

public class QDMALMTPTestCollector {

    private static final String LOG_TAG = "QDMALMTPTestCollector";

    private QDMALMTPTestCollector()
    {

    }

    public static QDMALMTPTestCollector getsInstance() {
        return null;
    }

    public void listenForCommand(Context context)
    {
    }

    public void stopListenForCommand()
    {
    }
}
