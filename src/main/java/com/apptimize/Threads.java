package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared threads: the app's main thread for callbacks, and one background thread.
 */
final class Threads
{
    static final Executor callbacks = new Executor()
    {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable task)
        {
            handler.post(task);
        }
    };

    static final ExecutorService background = Executors.newSingleThreadExecutor();
}
