/*
 * Holds a config's targeting conditions as an unmodifiable list, read from and written to JSON
 * under a single key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting conditions of a config: who the config is for.
 */
public class Targeting
{
    private static final String[] keys = { "" };

    private final List<Condition> conditions;

    private Targeting(List<Condition> conditions)
    {
        // A copy, so the caller's list cannot change the conditions afterwards.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static Targeting fromJson(JSONObject config, ProxyConfig environment) throws JSONException
    {
        // optJSONArray gives null when the key is missing or not an array, and readConditions
        // turns that into an empty list rather than failing.
        return new Targeting(readConditions(config.optJSONArray(keys[0]), environment));
    }

    static List<Condition> readConditions(JSONArray array, ProxyConfig environment) throws JSONException
    {
        List<Condition> conditions = new ArrayList<Condition>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                // Each element must be an object. Any other element throws JSONException, and no
                // partial list is returned.
                conditions.add(Condition.fromJson(array.getJSONObject(i), environment));
            }
        }
        return conditions;
    }

    public void writeTo(JSONObject config) throws JSONException
    {
        // Writes under the same key fromJson reads, so a written config reads back with the same
        // conditions.
        config.put(keys[0], Condition.toJsonArray(conditions));
    }

    public List<Condition> getConditions()
    {
        return conditions;
    }
}
