package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The thread whose looper runs the event syncer's provider handler.
 */
class ProviderThread extends HandlerThread
{
    ProviderThread(EventSyncer eventSyncer)
    {
        super(ProviderThread.class.getSimpleName());
    }

    Looper looper()
    {
        return getLooper();
    }
}
