/*
 * Carries an uploaded batch's events together with its HTTP connection, so that
 * EventSyncer.processBatch runs with both on whichever thread executes this task.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Commits an uploaded batch on the event thread.
 */
class BatchTask
implements Runnable
{
    final EventSyncer eventSyncer;
    final List<JSONObject> events;
    final HttpURLConnection request;

    BatchTask(EventSyncer eventSyncer, List<JSONObject> events, HttpURLConnection request)
    {
        this.eventSyncer = eventSyncer;
        this.events = events;
        this.request = request;
    }

    public void run()
    {
        this.eventSyncer.processBatch(this.events, this.request);
    }
}
