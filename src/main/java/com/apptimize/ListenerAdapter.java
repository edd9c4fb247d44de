package com.apptimize;

import java.util.Map;

/**
 * Forwards listener callbacks to the ``EventReporter``.
 */
class ListenerAdapter implements ReportListener
{
    final EventReporter eventReporter;

    private ListenerAdapter(EventReporter eventReporter)
    {
        this.eventReporter = eventReporter;
    }

    ListenerAdapter(EventReporter eventReporter, ListenerAccess access)
    {
        this(eventReporter);
    }

    @Override
    public void onTime(long millis)
    {
        eventReporter.sendTimeEvent(millis);
    }

    @Override
    public void onEvent(String eventName, EventCategory category, Map<String, Object> parameters)
    {
        eventReporter.sendCustomEvent(eventName, category, parameters);
    }
}
