/*
 * Holds one built event's fields, copied out of a RequestBuilder when the object is made, and
 * writes them into a JSON payload under the names in keys. The static readers take a saved payload
 * back apart. They read the sequence number and timestamp as longs, the user key with null for an
 * absent field, and the parameter object as a map. params is a private copy, so changing the
 * builder's map later does not alter the payload.
 */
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

    private final EventType eventType;
    private final String userKey;
    private final long sequenceNumber;
    private final long timestamp;
    private final long startTime;
    private final long endTime;
    private final long etag;
    private final Map<String, Object> params;

    protected JsonFields(RequestBuilder<?, ?> builder)
    {
        this.eventType      = RequestBuilder.eventTypeOf(builder);
        this.userKey        = RequestBuilder.userKeyOf(builder);
        this.sequenceNumber = RequestBuilder.sequenceNumberOf(builder);
        this.timestamp      = RequestBuilder.timestampOf(builder);
        this.startTime      = RequestBuilder.startTimeOf(builder);
        this.endTime        = RequestBuilder.endTimeOf(builder);
        this.etag           = RequestBuilder.etagOf(builder);
        Map builderParams = RequestBuilder.paramsOf(builder);
        // A builder without params gives an empty map, so payload always writes an object under
        // keys[7].
        this.params         = builderParams == null ? new HashMap<String, Object>() : new HashMap<String, Object>(builderParams);
    }

    public JSONObject payload() throws JSONException
    {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the name, so a null user key or event type
        // leaves its field out; getKey then sees isNull as true for the absent name and returns
        // null.
        json.put(keys[0], userKey);
        json.put(keys[1], eventType == null ? null : eventType.getKey());
        json.put(keys[2], sequenceNumber);
        json.put(keys[3], timestamp);
        json.put(keys[4], startTime);
        json.put(keys[5], endTime);
        json.put(keys[6], etag);
        json.put(keys[7], new JSONObject(params));
        return json;
    }

    public static long getSequenceNumber(JSONObject json) throws JSONException
    {
        // getLong throws JSONException when the field is missing or not numeric; the same holds
        // for the timestamp.
        return json.getLong(keys[2]);
    }

    public static long getTimestamp(JSONObject json) throws JSONException
    {
        return json.getLong(keys[3]);
    }

    public static Map<String, Object> getProperties(JSONObject json) throws JSONException
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        // A payload without the parameter object gives an empty map; the values stay org.json
        // values, so nested objects are not converted to maps.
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
