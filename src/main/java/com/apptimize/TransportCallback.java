package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Hands each command the dashboard pushes over the Transport to the EventReporter.
 */
class TransportCallback
{
    // names of the opening request's parameters
    private static final String[] keys = { "", "", "" };

    private final EventReporter reporter;

    TransportCallback(EventReporter reporter, EmptyMarker access)
    {
        this.reporter = reporter;
    }

    void onMessage(JSONObject command, ProxyConfig context)
    {
        reporter.handleCommand(command, context);
    }

    /** The app, user and device the channel speaks for, as the query of its opening request. */
    String identity() throws UnsupportedEncodingException
    {
        String[] values = { reporter.appKey, reporter.userId, reporter.deviceKey };
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            query.append(i == 0 ? "" : "&").append(keys[i]).append('=')
                    .append(values[i] == null ? "" : URLEncoder.encode(values[i], "UTF-8"));
        }
        return query.toString();
    }
}
