package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the public API's work on the SDK's own thread, one task at a time.
 */
final class TaskRunner
{
    private static final String TAG = TaskRunner.class.getSimpleName();

    private static volatile Thread sdkThread;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable task)
        {
            Thread thread = new Thread(task, TAG);
            sdkThread = thread;
            return thread;
        }
    });

    static void enqueue(Runnable task)
    {
        executor.execute(logged(task));
    }

    static void execute(Runnable task)
    {
        executor.execute(logged(task));
    }

    static void post(Runnable task)
    {
        executor.execute(logged(task));
    }

    /** Logs what the task throws, so that the SDK thread goes on with the next task. */
    private static Runnable logged(final Runnable task)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (RuntimeException e)
                {
                    Logger.error(TAG, e.getClass().getSimpleName(), e);
                }
            }
        };
    }

    /**
     * Runs the task on the SDK thread and returns once it has finished.
     */
    static void runAndWait(Runnable task)
    {
        if (Thread.currentThread() == sdkThread)
        {
            task.run();
            return;
        }
        Future<?> done = executor.submit(task);
        try
        {
            done.get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            Logger.error(TAG, e.getClass().getSimpleName(), e.getCause());
        }
    }
}
