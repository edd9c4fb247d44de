/*
 * Holds a snapshot of upload results and serialises it into one positional JSON array. Both
 * constructors copy every map and list into unmodifiable wrappers, so later changes to the
 * caller's collections don't show here and the getters can hand out the fields directly. The
 * three-argument form sets sequence and timestamp to -1 and leaves counts, values and
 * participations empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results gathered for upload: the per-experiment entries, the counted and set metrics and the
 * participations, stamped with the change count (etag), the upload sequence number and the window start.
 */
class RequestData
{
    private final Map<Long, ConfigPair> entryMap;
    private final List<ConfigPair> entries;
    private final long etag;
    private final long sequence;
    private final long timestamp;
    private final Map<String, Double> counts;
    private final Map<String, Double> values;
    private final Map<Long, Long> participations;

    RequestData(Map<Long, ConfigPair> entryMap, List<ConfigPair> entries, long etag)
    {
        this(entryMap, entries, etag, -1L, -1L, Collections.<String, Double>emptyMap(), Collections.<String, Double>emptyMap(), Collections.<Long, Long>emptyMap());
    }

    RequestData(Map<Long, ConfigPair> entryMap, List<ConfigPair> entries, long etag, long sequence, long timestamp, Map<String, Double> counts, Map<String, Double> values, Map<Long, Long> participations)
    {
        // These are shallow copies: the ConfigPair objects stay shared with the caller, and a null
        // map or list throws NullPointerException here.
        this.entryMap = Collections.unmodifiableMap(new HashMap<Long, ConfigPair>(entryMap));
        this.entries = Collections.unmodifiableList(new ArrayList<ConfigPair>(entries));
        this.etag = etag;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.counts = Collections.unmodifiableMap(new HashMap<String, Double>(counts));
        this.values = Collections.unmodifiableMap(new HashMap<String, Double>(values));
        this.participations = Collections.unmodifiableMap(new HashMap<Long, Long>(participations));
    }

    public Collection<ConfigPair> getEntries()
    {
        return entries;
    }

    public Map<Long, ConfigPair> getEntryMap()
    {
        return entryMap;
    }

    public long etag()
    {
        return etag;
    }

    public long sequence()
    {
        return sequence;
    }

    public long timestamp()
    {
        return timestamp;
    }

    Map<String, Double> counts()
    {
        return counts;
    }

    Map<String, Double> values()
    {
        return values;
    }

    Map<Long, Long> participations()
    {
        return participations;
    }

    /**
     * The results as one document, for upload.
     */
    JSONArray toJson() throws JSONException
    {
        JSONObject entryJson = new JSONObject();
        for (Map.Entry<Long, ConfigPair> entry : entryMap.entrySet())
        {
            // JSON object keys must be strings, so experiment id 42 is written under key "42".
            entryJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray otherEntries = new JSONArray();
        for (ConfigPair entry : entries)
        {
            otherEntries.put(entry.toJson());
        }
        JSONObject participationJson = new JSONObject();
        for (Map.Entry<Long, Long> entry : participations.entrySet())
        {
            // longValue unboxes the count so it is stored as a number; a null value in the map
            // would throw NullPointerException.
            participationJson.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        // Position is the only label in this array: etag at 0, sequence 1, timestamp 2, keyed
        // entries 3, listed entries 4, counts 5, values 6, participations 7, so changing this
        // order changes the format.
        return new JSONArray()
                .put(etag)
                .put(sequence)
                .put(timestamp)
                .put(entryJson)
                .put(otherEntries)
                .put(new JSONObject(counts))
                .put(new JSONObject(values))
                .put(participationJson);
    }
}
