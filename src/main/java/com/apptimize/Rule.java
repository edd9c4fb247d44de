/*
 * Parses a rule from JSON, keeps an unmodifiable copy of its conditions and writes the rule back
 * out. The primary condition is optional: when it is missing on input the field is null, and a
 * null primary is left out on output. The conditions array is optional on input too, but is always
 * written, empty when there are none.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of an API config: a primary condition and the further conditions that go with it.
 */
public class Rule
{
    private static final String[] keys = { "", "" };

    private final Condition primaryCondition;
    private final List<Condition> conditions;

    private Rule(Condition primaryCondition, List<Condition> conditions)
    {
        this.primaryCondition = primaryCondition;
        // The list is copied so later changes to the caller's list don't reach the rule.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    public static Rule parse(JSONObject json, ProxyConfig environment) throws JSONException
    {
        JSONObject primaryJson = json.optJSONObject(keys[0]);
        // optJSONObject gives null both for an absent key and for a non-object value, so either
        // case leaves the rule without a primary condition.
        Condition primary = primaryJson == null ? null : Condition.fromJson(primaryJson, environment);
        List<Condition> conditions = new ArrayList<Condition>();
        JSONArray conditionsJson = json.optJSONArray(keys[1]);
        if (conditionsJson != null)
        {
            for (int i = 0; i < conditionsJson.length(); i++)
            {
                // getJSONObject throws JSONException when an element isn't an object, failing the
                // whole parse.
                conditions.add(Condition.fromJson(conditionsJson.getJSONObject(i), environment));
            }
        }
        return new Rule(primary, conditions);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        if (primaryCondition != null)
        {
            json.put(keys[0], primaryCondition.toJson());
        }
        json.put(keys[1], Condition.toJsonArray(conditions));
        return json;
    }

    public List<Condition> getConditions()
    {
        return conditions;
    }

    public Condition getPrimaryCondition()
    {
        return primaryCondition;
    }
}
