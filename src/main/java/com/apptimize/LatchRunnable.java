/*
 * Blocks whatever thread runs it until the latch reaches zero, so work queued behind it on that
 * thread waits for the release.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the event thread until the latch is released.
 */
class LatchRunnable
implements Runnable
{
    final EventSyncer eventSyncer;
    final CountDownLatch latch;

    LatchRunnable(EventSyncer eventSyncer, CountDownLatch latch)
    {
        this.eventSyncer = eventSyncer;
        this.latch = latch;
    }

    public void run()
    {
        try
        {
            this.latch.await();
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early, and the flag is set again so the thread's owner
            // still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
