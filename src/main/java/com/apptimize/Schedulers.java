package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared background threads: a pool for one-off work and a scheduler for delayed work.
 */
final class Schedulers
{
    private static final ThreadFactory DAEMON = new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable task)
        {
            Thread thread = new Thread(task, Schedulers.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    };

    static final ExecutorService executor = Executors.newCachedThreadPool(DAEMON);
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(DAEMON);

    private final Background background = new Background();

    /** The background executor, as the facade hands it out. */
    Background background()
    {
        return background;
    }

    static final class Background
    {
        void post(Runnable task)
        {
            executor.execute(task);
        }
    }
}
