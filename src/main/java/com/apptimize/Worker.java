package com.apptimize;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs the tasks handed to it, one after another.
 */
class Worker
{
    private static final String TAG = Worker.class.getSimpleName();

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final Thread thread;

    Worker()
    {
        thread = new Thread(new WorkerRunnable(this), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    int getId()
    {
        return (int) thread.getId();
    }

    /** Runs the task on the worker thread and waits until it is done. */
    void runBlocking(Runnable task)
    {
        if (Thread.currentThread() == thread)
        {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<Void>(task, null);
        queue.add(future);
        try
        {
            future.get();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException e)
        {
            Logger.error(TAG, String.valueOf(e.getCause()), e.getCause());
        }
    }

    /** The worker thread's loop. */
    void process()
    {
        while (true)
        {
            try
            {
                queue.take().run();
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
