package com.apptimize;

/**
 * Loads the event log's saved counters on the event thread.
 */
class InitTask
implements Runnable
{
    final EventSyncer eventSyncer;

    InitTask(EventSyncer eventSyncer)
    {
        this.eventSyncer = eventSyncer;
    }

    public void run()
    {
        EventSyncer.runLoadState(this.eventSyncer);
    }
}
