package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definition half of a {@link ConfigPair}: a whole config or one of its variants.
 */
public interface ConfigDefinition
{
    long getId();

    JSONObject toJson() throws JSONException;

    Iterable<EventBase> getEvents();

    static ConfigDefinition fromJson(JSONObject json, ProxyConfig environment) throws JSONException
    {
        try
        {
            return ExperimentConfig.fromJson(json, environment);
        }
        catch (Exception notAConfig)
        {
            return Variant.parse(json);
        }
    }
}
