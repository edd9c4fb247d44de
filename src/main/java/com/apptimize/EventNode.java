/*
 * Leaf node of the config tree holding an event's parameters. fromJson copies every top-level key
 * with its raw value, so nested objects and arrays stay JSONObject and JSONArray; toJson wraps the
 * map back into a JSONObject.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event a trigger or effect sends, with its parameters.
 */
public class EventNode implements ConfigNode
{
    private final Map<String, Object> parameters;

    public EventNode(Map<String, Object> parameters)
    {
        // The copy keeps later changes to the caller's map out, and getParameters hands out only
        // this read-only view.
        this.parameters = Collections.unmodifiableMap(new HashMap<String, Object>(parameters));
    }

    public static EventNode fromJson(JSONObject json) throws JSONException
    {
        Map<String, Object> parameters = new HashMap<String, Object>();
        Iterator<String> names = json.keys();
        while (names.hasNext())
        {
            String name = names.next();
            parameters.put(name, json.get(name));
        }
        return new EventNode(parameters);
    }

    public JSONObject toJson()
    {
        return new JSONObject(parameters);
    }

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    @Override
    public boolean accept(NodeVisitor visitor)
    {
        return visitor.visitNode(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        return Collections.emptyList();
    }
}
