package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each command the dashboard pushes over the Transport to the EventReporter.
 */
class TransportCallback
{
    private final EventReporter reporter;

    TransportCallback(EventReporter reporter, EmptyMarker access)
    {
        this.reporter = reporter;
    }

    void onMessage(JSONObject command, ProxyConfig context)
    {
        reporter.handleCommand(command, context);
    }
}
