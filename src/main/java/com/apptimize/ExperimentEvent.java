package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment's event in a variant: the value a dynamic variable (or code block) takes for this user.
 * getName() is the key it is found under, getKey() the type of its value.
 */
public class ExperimentEvent extends EventBase
{
    private static final String[] keys = { "", "", "", "", "", "" };

    private final String name;
    private final String key;
    private final Object value;
    private final boolean disabled;

    ExperimentEvent(String name, String key, Object value, boolean disabled)
    {
        this.name = name;
        this.key = key;
        this.value = value;
        this.disabled = disabled;
    }

    public String getName()
    {
        return name;
    }

    /** The type of the value (compared with the variable's expected type). */
    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], name);
        json.put(keys[1], key);
        json.put(keys[2], JSONObject.wrap(value));
        json.put(keys[3], disabled);
        if (this instanceof ExperimentEndEvent)
        {
            json.put(keys[4], ((ExperimentEndEvent) this).getMethodName());
        }
        if (this instanceof ExperimentVariantEvent)
        {
            json.put(keys[5], ((ExperimentVariantEvent) this).getStringValue());
        }
        return json;
    }

    /** Rebuilds an event written by toJson, with its subclass. */
    public static ExperimentEvent fromJson(JSONObject json, ProxyConfig context) throws JSONException
    {
        String name = json.optString(keys[0], null);
        String key = json.optString(keys[1], null);
        Object value = json.isNull(keys[2]) ? null : json.get(keys[2]);
        boolean disabled = json.optBoolean(keys[3], false);
        if (json.has(keys[4]))
        {
            return new ExperimentEndEvent(name, json.getString(keys[4]), disabled, key, value);
        }
        if (json.has(keys[5]))
        {
            return new ExperimentVariantEvent(name, key, value, disabled, json.getString(keys[5]));
        }
        return new ExperimentEvent(name, key, value, disabled);
    }
}
