package com.apptimize;

/**
 * Applies a change of user key on the event thread.
 */
class KeyTask
implements Runnable
{
    final EventSyncer eventSyncer;
    final String key;

    KeyTask(EventSyncer eventSyncer, String key)
    {
        this.eventSyncer = eventSyncer;
        this.key = key;
    }

    public void run()
    {
        EventSyncer.runUpdateKey(this.eventSyncer, this.key);
    }
}
