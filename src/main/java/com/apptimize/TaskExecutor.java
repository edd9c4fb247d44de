/*
 * Runs its tasks one at a time, in the order they were handed in, on a wrapped executor. Each task
 * is queued inside a wrapper that starts the next task when it ends. Only the first task handed in
 * while nothing is active is started directly.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another, in the order they were handed in, on the given executor.
 */
class TaskExecutor implements Executor
{
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    /**
     * Null only when no task is running or waiting. A non-null value means a wrapper is running or
     * about to run.
     */
    private Runnable active;

    TaskExecutor(Executor executor)
    {
        this.executor = executor;
    }

    public void post(Runnable task)
    {
        execute(task);
    }

    @Override
    public synchronized void execute(final Runnable task)
    {
        tasks.offer(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.run();
                }
                finally
                {
                    // In a finally block, so a task that throws still lets the queue continue
                    // instead of stalling.
                    scheduleNext();
                }
            }
        });
        // For example, A handed in while idle starts at once. B handed in while A runs only waits
        // in the queue, and A's wrapper starts it after A ends.
        if (active == null)
        {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext()
    {
        // Poll returns null once the queue is empty, which marks the executor idle for the next
        // execute.
        active = tasks.poll();
        if (active != null)
        {
            executor.execute(active);
        }
    }
}
