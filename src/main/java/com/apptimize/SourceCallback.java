package com.apptimize;

import org.json.JSONObject;

/**
 * Queues each event of an {@link EventFeed} for the dashboard.
 */
class SourceCallback
{
    private final EventReporter reporter;

    SourceCallback(EventReporter reporter, EmptyMarker access)
    {
        this.reporter = reporter;
    }

    void onEvent(JSONObject event)
    {
        reporter.enqueue(event);
    }
}
