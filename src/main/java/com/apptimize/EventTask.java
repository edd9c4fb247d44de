package com.apptimize;

/**
 * Adds one event to the stored batch on the event thread.
 */
class EventTask
implements Runnable
{
    final EventSyncer eventSyncer;
    final RequestBuilder<?, ?> eventBuilder;
    final EventSource source;

    EventTask(EventSyncer eventSyncer, RequestBuilder<?, ?> eventBuilder, EventSource source)
    {
        this.eventSyncer = eventSyncer;
        this.eventBuilder = eventBuilder;
        this.source = source;
    }

    public void run()
    {
        EventSyncer.runProcessEvent(this.eventSyncer, this.eventBuilder, this.source);
    }
}
