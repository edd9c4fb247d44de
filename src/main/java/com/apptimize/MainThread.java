package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the app's main (UI) thread.
 */
class MainThread
{
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void post(Runnable task)
    {
        handler.post(task);
    }
}
