/*
 * Holds an id and a fixed copy of named values, and converts records to and from JSON (id under
 * the first key, values under the second) singly or as arrays. It also flattens records into data
 * messages. fromJson and toJson are built so that a record written by one reads back through the
 * other.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record a config exposes: an id and its named values (resource references and the like).
 */
public class ExposureRecord
{
    private static final String[] keys = { "", "" };

    private final Long id;
    private final Map<String, Object> values;

    public ExposureRecord(Long id, Map<String, Object> values)
    {
        this.id = id;
        // The caller's map is copied before it is wrapped, so later changes to that map never show
        // in the record; the map passed in must not be null.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public static ExposureRecord fromJson(JSONObject json) throws JSONException
    {
        // isNull is true both for a missing key and for JSON null, so either one gives a null id.
        Long id = json.isNull(keys[0]) ? null : Long.valueOf(json.getLong(keys[0]));
        Map<String, Object> values = new HashMap<String, Object>();
        // A missing or non-object values entry leaves the map empty rather than failing.
        JSONObject valuesJson = json.optJSONObject(keys[1]);
        if (valuesJson != null)
        {
            Iterator<String> names = valuesJson.keys();
            while (names.hasNext())
            {
                String name = names.next();
                // Values keep their org.json types, so a nested object stays a JSONObject.
                values.put(name, valuesJson.get(name));
            }
        }
        return new ExposureRecord(id, values);
    }

    public Long getId()
    {
        return id;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Putting a null id removes the key, which fromJson reads back as a null id.
        json.put(keys[0], id);
        json.put(keys[1], new JSONObject(values));
        return json;
    }

    public static List<ExposureRecord> listFromJson(JSONArray array) throws JSONException
    {
        List<ExposureRecord> records = new ArrayList<ExposureRecord>();
        for (int i = 0; i < array.length(); i++)
        {
            // One element that is not an object throws, and the whole list fails.
            records.add(fromJson(array.getJSONObject(i)));
        }
        return records;
    }

    public static JSONArray listToJson(List<ExposureRecord> records) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (ExposureRecord record : records)
        {
            array.put(record.toJson());
        }
        return array;
    }

    /**
     * Turns the values of the given records into one data message each.
     */
    public static List<ConfigMessage> toMessages(List<ExposureRecord> records)
    {
        // Message order follows the map's iteration, not the order of insertion; records with 2
        // and 1 values give 3 messages.
        List<ConfigMessage> messages = new ArrayList<ConfigMessage>();
        for (ExposureRecord record : records)
        {
            for (Map.Entry<String, Object> entry : record.values.entrySet())
            {
                messages.add(new DataMessage(entry.getKey(), entry.getValue()));
            }
        }
        return messages;
    }
}
