/*
 * Routes report and tracking listener callbacks to one EventReporter. Experiment access and custom
 * events become send calls, and raw JSON reports are queued through enqueue.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards listener callbacks to the ``EventReporter``.
 */
class ListenerAdapter implements ReportListener, TrackingListener
{
    final EventReporter eventReporter;

    private ListenerAdapter(EventReporter eventReporter)
    {
        this.eventReporter = eventReporter;
    }

    /**
     * The only non-private constructor; it ignores the marker argument and delegates to the
     * private one.
     */
    ListenerAdapter(EventReporter eventReporter, EmptyMarker access)
    {
        this(eventReporter);
    }

    @Override
    public void onExperimentAccessed(long experimentId)
    {
        eventReporter.sendExperimentAccessed(experimentId);
    }

    @Override
    public void onEvent(String eventName, EventType category, Map<String, Object> parameters)
    {
        eventReporter.sendCustomEvent(eventName, category, parameters);
    }

    @Override
    public void send(JSONObject report)
    {
        eventReporter.enqueue(report);
    }
}
