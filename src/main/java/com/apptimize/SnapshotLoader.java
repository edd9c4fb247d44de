/*
 * Rebuilds a config snapshot from JSON in one pass: the stored state, two event maps, a count map,
 * an id set, a key set and the exposure list, each read under its own entry of the key table.
 * Every part is required. If any part fails to read or parse, the whole load is abandoned, the
 * error is logged and reported, and null is returned rather than a partly filled snapshot.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a saved snapshot back from its JSON form.
 */
class SnapshotLoader
{
    private static final String TAG = SnapshotLoader.class.getSimpleName();
    private static final String[] keys = new String[] { "", "", "", "", "", "", "", "" };

    static ConfigSnapshot load(JSONObject json, ProxyConfig context)
    {
        // A null document yields no snapshot, and nothing is logged or reported.
        if (json == null)
        {
            return null;
        }
        try
        {
            // Arguments are read in order from key indexes 0 to 6. getJSONObject and getJSONArray
            // throw on a missing or mistyped entry, which lands in the catch below.
            return new ConfigSnapshot(
                    StoredState.fromJson(json.getJSONObject(keys[0]), context),
                    readEvents(json.getJSONObject(keys[1]), context),
                    readEvents(json.getJSONObject(keys[2]), context),
                    readCounts(json.getJSONObject(keys[3])),
                    readIds(json.getJSONArray(keys[4])),
                    readKeys(json.getJSONArray(keys[5])),
                    ExposureRecord.listFromJson(json.getJSONArray(keys[6])));
        }
        catch (JSONException | ConfigParseException e)
        {
            Logger.warn(TAG, keys[7], e);
            // Besides the local log, the failure is passed to the context's error reporter as a
            // parse failure, so a corrupt snapshot is visible beyond logcat.
            context.getErrorReporter().report(ErrorCode.PARSE_FAILURE, e);
            return null;
        }
    }

    private static Map<String, ExperimentEvent> readEvents(JSONObject json, ProxyConfig context) throws JSONException
    {
        Map<String, ExperimentEvent> result = new HashMap<>();
        // Builds one event per top-level name; an empty object gives an empty map.
        for (Iterator<String> names = json.keys(); names.hasNext(); )
        {
            String name = names.next();
            result.put(name, ExperimentEvent.fromJson(json.getJSONObject(name), context));
        }
        return result;
    }

    private static Map<String, Long> readCounts(JSONObject json) throws JSONException
    {
        Map<String, Long> result = new HashMap<>();
        for (Iterator<String> names = json.keys(); names.hasNext(); )
        {
            String name = names.next();
            // getLong accepts numbers and numeric strings; anything else throws and aborts the
            // whole load.
            result.put(name, json.getLong(name));
        }
        return result;
    }

    private static Set<Long> readIds(JSONArray json) throws JSONException
    {
        // Collects into a set, so repeated ids collapse. For example, [3, 3, 5] gives {3, 5}.
        Set<Long> result = new HashSet<>();
        for (int i = 0; i < json.length(); i++)
        {
            result.add(json.getLong(i));
        }
        return result;
    }

    private static Set<String> readKeys(JSONArray json) throws JSONException
    {
        // As with the ids, duplicate keys collapse and order is not kept.
        Set<String> result = new HashSet<>();
        for (int i = 0; i < json.length(); i++)
        {
            result.add(json.getString(i));
        }
        return result;
    }
}
