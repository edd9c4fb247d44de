/*
 * Converts recursively between org.json trees and plain Java collections. toMap and toList turn
 * JSONObject into HashMap and JSONArray into ArrayList, and map JSONObject.NULL to null. toJson
 * and toJsonArray go the other way, turning maps, collections and object arrays into JSON and null
 * into JSONObject.NULL. valuesEqual sends both values through both directions, so a list, an
 * Object[] and a JSONArray with the same content reduce to the same structure.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between org.json values and plain maps and lists, recursively.
 */
public class JsonUtils
{
    /** The keys are the object's names; K is whatever key type the caller's map declares. */
    @SuppressWarnings("unchecked")
    public static <K> Map<K, Object> toMap(JSONObject json) throws JSONException
    {
        Map<K, Object> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // The cast is unchecked: the keys are always Strings, whatever K the caller names.
            result.put((K) key, fromJsonValue(json.get(key)));
        }
        return result;
    }

    public static List<Object> toList(JSONArray array) throws JSONException
    {
        List<Object> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++)
        {
            result.add(fromJsonValue(array.get(i)));
        }
        return result;
    }

    public static JSONObject toJson(Map<?, ?> map) throws JSONException
    {
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet())
        {
            // Keys become their String.valueOf text, so the keys 1 and "1" collide and one entry
            // overwrites the other.
            result.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<?> list) throws JSONException
    {
        JSONArray result = new JSONArray();
        for (Object o : list)
        {
            result.put(toJsonValue(o));
        }
        return result;
    }

    /**
     * Compares two values as JSON values: numbers by value, objects and arrays by content.
     */
    public static boolean valuesEqual(Object a, Object b)
    {
        try
        {
            Object x = fromJsonValue(toJsonValue(a));
            Object y = fromJsonValue(toJsonValue(b));
            if (x instanceof Number && y instanceof Number)
            {
                // Top-level numbers compare as doubles, so Integer 1 equals Double 1.0; two longs
                // above 2^53 that round to the same double also compare equal.
                return ((Number) x).doubleValue() == ((Number) y).doubleValue();
            }
            if (x instanceof CharSequence && y instanceof CharSequence)
            {
                return x.toString().equals(y.toString());
            }
            // Nested values compare with HashMap and ArrayList equals, which needs the same boxed
            // types: 1 and 1.0 are equal at the top level, but {"a":1} and {"a":1.0} are not.
            return x == null ? y == null : x.equals(y);
        }
        catch (JSONException e)
        {
            // Any conversion failure, such as a NaN number that JSONObject.put rejects, counts as
            // not equal.
            return false;
        }
    }

    private static Object fromJsonValue(Object value) throws JSONException
    {
        if (value == null || value == JSONObject.NULL)
        {
            return null;
        }
        if (value instanceof JSONObject)
        {
            return JsonUtils.<Object>toMap((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            return toList((JSONArray) value);
        }
        return value;
    }

    private static Object toJsonValue(Object value) throws JSONException
    {
        if (value == null)
        {
            return JSONObject.NULL;
        }
        if (value instanceof Map)
        {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof Collection)
        {
            return toJsonArray((Collection<?>) value);
        }
        // Only object arrays are converted; a primitive array such as int[] is passed through
        // unchanged.
        if (value instanceof Object[])
        {
            JSONArray result = new JSONArray();
            for (Object o : (Object[]) value)
            {
                result.put(toJsonValue(o));
            }
            return result;
        }
        return value;
    }
}
