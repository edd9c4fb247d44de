/*
 * Adds a tracked event's name and parameters to the common payload fields, reading them from the
 * builder once, when the request is built.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked event: its name and parameters besides the common fields.
 */
public class TrackRequest extends JsonFields
{
    private final String extrasKey;
    private final String eventName;
    private final TrackCallback handler;
    private final Map<String, Object> eventParams;

    TrackRequest(TrackRequestBuilder<?> builder)
    {
        super(builder);
        // The concrete builder class's simple name keys the entry, so each builder subclass writes
        // under its own key.
        this.extrasKey = builder.getClass().getSimpleName();
        this.eventName = TrackRequestBuilder.eventNameOf(builder);
        this.handler = TrackRequestBuilder.handlerOf(builder);
        this.eventParams = TrackRequestBuilder.eventParamsOf(builder);
    }

    @Override
    public JSONObject payload() throws JSONException
    {
        JSONObject json = super.payload();
        JSONArray extras = new JSONArray();
        // Example: name "tap" and params {"x":1} give ["tap",{"x":1}]; a missing name or map
        // becomes JSON null, so the array always keeps both slots.
        extras.put(eventName == null ? JSONObject.NULL : eventName);
        extras.put(eventParams == null ? JSONObject.NULL : new JSONObject(eventParams));
        json.put(extrasKey, extras);
        return json;
    }
}
