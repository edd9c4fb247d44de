/*
 * Immutable feature node of the config tree: a name, a timestamp and a frozen list of events.
 * fromJson reads the required name, the timestamp (0 when absent) and an optional array of
 * exposure records, wrapping each one as an ExposureEvent; toJson writes them back under the same
 * three keys. As a tree node it is visited as a plain node, and its events are its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feature a config offers: its name, when it was set, and the events that go with it.
 */
public class EventCandidate implements ConfigItem, ConfigNode, EvaluationTarget
{
    private static final String[] keys = { "", "", "" };

    private final String name;
    private final long timestamp;
    private final List<EventBase> events;

    public EventCandidate(String name, long timestamp, List<EventBase> events)
    {
        this.name = name;
        this.timestamp = timestamp;
        // Copying before wrapping keeps later changes to the caller's list out of this candidate.
        this.events = Collections.unmodifiableList(new ArrayList<EventBase>(events));
    }

    public static EventCandidate fromJson(JSONObject json) throws JSONException
    {
        List<EventBase> events = new ArrayList<EventBase>();
        JSONArray eventsJson = json.optJSONArray(keys[2]);
        if (eventsJson != null)
        {
            for (int i = 0; i < eventsJson.length(); i++)
            {
                events.add(new ExposureEvent(ExposureRecord.fromJson(eventsJson.getJSONObject(i))));
            }
        }
        // getString throws JSONException when the name is missing, while optLong falls back to 0
        // for the timestamp.
        return new EventCandidate(json.getString(keys[0]), json.optLong(keys[1]), events);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], name);
        json.put(keys[1], timestamp);
        JSONArray eventsJson = new JSONArray();
        for (EventBase event : events)
        {
            // Events of any other type are left out, so a round trip through JSON keeps only
            // exposures.
            if (event instanceof ExposureEvent)
            {
                eventsJson.put(((ExposureEvent) event).getRecord().toJson());
            }
        }
        json.put(keys[2], eventsJson);
        return json;
    }

    public String getName()
    {
        return name;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        return Collections.<ConfigNode>unmodifiableList(events);
    }
}
