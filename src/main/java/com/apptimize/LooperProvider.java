package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The one background looper on which the process's messages to and from ApptimizeService are handled.
 */
class LooperProvider
{
    private static LooperProvider instance;

    private final HandlerThread thread;

    private LooperProvider()
    {
        thread = new HandlerThread(LooperProvider.class.getSimpleName());
        thread.start();
    }

    static synchronized LooperProvider getInstance()
    {
        if (instance == null)
        {
            instance = new LooperProvider();
        }
        return instance;
    }

    Looper getLooper()
    {
        return thread.getLooper();
    }
}
