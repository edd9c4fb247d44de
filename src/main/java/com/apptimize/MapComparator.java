package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of key/value pairs that identifies something (a view, an environment element); it matches another
 * when all its pairs are found in the other.
 */
public class MapComparator
{
    private final Map<String, String> entries;

    public MapComparator(Map<String, String> entries)
    {
        this.entries = Collections.unmodifiableMap(new HashMap<String, String>(entries));
    }

    /**
     * @return the number of pairs of this found in the other when all are found, else -1
     */
    public int compare(MapComparator other, ComparisonOptions options)
    {
        for (Map.Entry<String, String> entry : entries.entrySet())
        {
            String value = other.entries.get(entry.getKey());
            if (value == null ? entry.getValue() != null || !other.entries.containsKey(entry.getKey()) : !value.equals(entry.getValue()))
            {
                return -1;
            }
        }
        return entries.size();
    }

    public JSONObject toJson()
    {
        return new JSONObject(entries);
    }

    public static JSONArray toJsonArray(List<MapComparator> comparators) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (MapComparator comparator : comparators)
        {
            array.put(comparator.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof MapComparator && entries.equals(((MapComparator) other).entries);
    }

    @Override
    public int hashCode()
    {
        return entries.hashCode();
    }
}
