package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each stored event to the callback attached by the {@link EventReporter}, if any.
 */
class EventFeed
{
    private volatile SourceCallback callback;

    public void setCallback(SourceCallback callback)
    {
        this.callback = callback;
    }

    public void onEvent(JSONObject event)
    {
        SourceCallback target = callback;
        if (target != null)
        {
            target.onEvent(event);
        }
    }
}
