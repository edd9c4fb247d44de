/*
 * Daemon thread running posted tasks one at a time in the order posted; tasks posted before start
 * wait in the queue.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The single thread on which the event log is kept; tasks run in the order they were posted.
 */
class EventThread extends Thread
{
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    EventThread()
    {
        super(EventThread.class.getSimpleName());
        setDaemon(true);
    }

    public void post(Runnable task)
    {
        tasks.add(task);
    }

    public boolean isStarted()
    {
        return isAlive();
    }

    public void assertCurrent()
    {
        if (Thread.currentThread() != this)
        {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    @Override
    public void run()
    {
        while (true)
        {
            Runnable task;
            try
            {
                // take blocks while the queue is empty; an interrupt ends the thread and leaves
                // queued tasks unrun.
                task = tasks.take();
            }
            catch (InterruptedException e)
            {
                return;
            }
            try
            {
                // A RuntimeException is reported and the loop goes on, so one failing task doesn't
                // stop later ones; an Error still ends the thread.
                task.run();
            }
            catch (RuntimeException e)
            {
                Logger.reportException(SyncManager.TAG, String.valueOf(e.getMessage()), e);
            }
        }
    }
}
