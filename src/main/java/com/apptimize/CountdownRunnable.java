package com.apptimize;

import java.util.concurrent.CountDownLatch;

class CountdownRunnable
implements Runnable
{

    CountdownRunnable( EventSyncer paramEventSyncer, CountDownLatch paramCountDownLatch )
    {
        this.eventSyncer = paramEventSyncer;
        this.latch = paramCountDownLatch;
    }

    public void run()
    {
        synchronized ( EventSyncer._access$1400( this.eventSyncer ) )
        {
            this.latch.countDown();
            return;
        }
    }

    final CountDownLatch latch;
    final EventSyncer eventSyncer;
}
