/*
 * Holds a config trigger's event nodes and converts them to and from JSON, where they sit as an
 * array under the name in keys[0]. fromJson builds one EventNode per array object, and toJson
 * writes them back in the same order. The constructor keeps its own unmodifiable snapshot of the
 * list it is given. As a ConfigNode, the hook hands itself to a visitor and exposes its events as
 * its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger of a config: the events it sends when it fires.
 */
public class HookNode implements ConfigNode, EvaluationTarget
{
    private static final String[] keys = { "" };

    final List<EventNode> events;

    HookNode(List<EventNode> events)
    {
        this.events = Collections.unmodifiableList(new ArrayList<EventNode>(events));
    }

    public static HookNode fromJson(JSONObject json, ProxyConfig environment) throws JSONException
    {
        List<EventNode> events = new ArrayList<EventNode>();
        // A missing or non-array value gives a hook with no events instead of an error.
        JSONArray eventsJson = json.optJSONArray(keys[0]);
        if (eventsJson != null)
        {
            for (int i = 0; i < eventsJson.length(); i++)
            {
                events.add(EventNode.fromJson(eventsJson.getJSONObject(i)));
            }
        }
        return new HookNode(events);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONArray eventsJson = new JSONArray();
        for (EventNode event : events)
        {
            eventsJson.put(event.toJson());
        }
        return new JSONObject().put(keys[0], eventsJson);
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // The wrapper only widens the element type to ConfigNode, and callers still cannot add to
        // it.
        return Collections.<ConfigNode>unmodifiableList(events);
    }
}
