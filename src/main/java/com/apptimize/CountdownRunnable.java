/*
 * Counts down a latch while holding the monitor of the object EventSyncer.targetOf returns. A
 * thread awaiting the latch thus learns that this task ran and that the lock was acquired at that
 * moment.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class CountdownRunnable
implements Runnable
{

    CountdownRunnable( EventSyncer eventSyncer, CountDownLatch latch )
    {
        this.eventSyncer = eventSyncer;
        this.latch = latch;
    }

    public void run()
    {
        synchronized ( EventSyncer.targetOf( this.eventSyncer ) )
        {
            this.latch.countDown();
            return;
        }
    }

    final CountDownLatch latch;
    final EventSyncer eventSyncer;
}
