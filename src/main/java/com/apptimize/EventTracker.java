package com.apptimize;

/**
 * Reports the events of visual changes (shown, clicked, started, ended) as app events.
 */
public class EventTracker
{
    private final ApptimizeCore core;

    public EventTracker(ApptimizeCore core)
    {
        this.core = core;
    }

    public void track(String event)
    {
        if (event != null)
        {
            core.trackEvent(event);
        }
    }
}
