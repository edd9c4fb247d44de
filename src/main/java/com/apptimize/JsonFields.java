package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A built event: the fields a {@link RequestBuilder} collected, written as JSON by {@link #payload()}
 * and read back from a saved payload by the static readers.
 */
public abstract class JsonFields
{
    static boolean flag;
    static boolean controlFlag;
    static boolean shortCircuit;

    // field names
    private static final String[] keys = { "", "", "", "", "", "", "", "" };

    private final EventType session;
    private final String name;
    private final long offset;
    private final long limit;
    private final long startTime;
    private final long endTime;
    private final long interval;
    private final Map<String, Object> params;

    protected JsonFields(RequestBuilder<?, ?> builder)
    {
        this.session   = RequestBuilder.sessionOf(builder);
        this.name      = RequestBuilder.nameOf(builder);
        this.offset    = RequestBuilder.offsetOf(builder);
        this.limit     = RequestBuilder.limitOf(builder);
        this.startTime = RequestBuilder.startTimeOf(builder);
        this.endTime   = RequestBuilder.endTimeOf(builder);
        this.interval  = RequestBuilder.intervalOf(builder);
        Map builderParams = RequestBuilder.paramsOf(builder);
        this.params    = builderParams == null ? new HashMap<String, Object>() : new HashMap<String, Object>(builderParams);
    }

    public JSONObject payload() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put(keys[0], name);
        json.put(keys[1], session == null ? null : session.getKey());
        json.put(keys[2], offset);
        json.put(keys[3], limit);
        json.put(keys[4], startTime);
        json.put(keys[5], endTime);
        json.put(keys[6], interval);
        json.put(keys[7], new JSONObject(params));
        return json;
    }

    public static long getSequenceNumber(JSONObject json) throws JSONException
    {
        return json.getLong(keys[2]);
    }

    public static long getTimestamp(JSONObject json) throws JSONException
    {
        return json.getLong(keys[3]);
    }

    public static Map<String, Object> getProperties(JSONObject json) throws JSONException
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        JSONObject saved = json.optJSONObject(keys[7]);
        if (saved != null)
        {
            Iterator<String> names = saved.keys();
            while (names.hasNext())
            {
                String key = names.next();
                properties.put(key, saved.get(key));
            }
        }
        return properties;
    }

    public static String getKey(JSONObject json) throws JSONException
    {
        return json.isNull(keys[0]) ? null : json.getString(keys[0]);
    }
}
