/*
 * Reads a config's schedule conditions through Targeting.readConditions, holds them as an
 * unmodifiable copy and writes them back into a config object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schedule conditions of a config: when the config runs.
 */
public class Schedule
{
    private static final String[] keys = { "" };

    private final List<Condition> conditions;

    private Schedule(List<Condition> conditions)
    {
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static Schedule fromJson(JSONObject config, ProxyConfig environment) throws JSONException
    {
        // optJSONArray gives null when the key is absent or isn't an array.
        return new Schedule(Targeting.readConditions(config.optJSONArray(keys[0]), environment));
    }

    public void writeTo(JSONObject config) throws JSONException
    {
        // put replaces any value already stored under the key in the given config.
        config.put(keys[0], Condition.toJsonArray(conditions));
    }

    public List<Condition> getConditions()
    {
        return conditions;
    }
}
