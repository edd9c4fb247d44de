/*
 * Tracks, per experiment id, the variant sequence the user last took part in and when it was
 * recorded, in two maps updated together, and mirrors them to a persistent store. The constructor
 * loads the saved JSON, markParticipated adds or changes an entry, and update prunes experiments
 * the snapshot no longer applies. Each change rewrites the whole store through save, and the
 * public methods are synchronized on the instance.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which experiments the user has taken part in, with which variant sequence and since when; kept in a persistent store.
 */
class AssignmentStore
{
    private static final String TAG = AssignmentStore.class.getSimpleName();

    private final PersistentStore store;
    private final Map<Long, Integer> sequences = new HashMap<Long, Integer>();
    private final Map<Long, Long> times = new HashMap<Long, Long>();

    AssignmentStore(PersistentStore store)
    {
        this.store = store;
        // The saved form is an object keyed by experiment id in decimal, each value an array
        // [sequence, epoch millis]; a missing store leaves both maps empty.
        JSONObject saved = store.read();
        if (saved == null)
        {
            return;
        }
        try
        {
            Iterator<String> ids = saved.keys();
            while (ids.hasNext())
            {
                String id = ids.next();
                JSONArray record = saved.getJSONArray(id);
                sequences.put(Long.valueOf(id), record.getInt(0));
                times.put(Long.valueOf(id), record.getLong(1));
            }
        }
        catch (JSONException e)
        {
            // A malformed record stops the load at that point, and records read before it stay
            // loaded.
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
        }
        catch (NumberFormatException e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Forgets the experiments the snapshot no longer applies.
     */
    public synchronized void update(ConfigSnapshot snapshot)
    {
        Set<Long> applied = snapshot.getAppliedTestIds();
        // The non-short-circuit | makes both maps prune even when the first one already changed;
        // the store is rewritten only if an id was dropped.
        if (sequences.keySet().retainAll(applied) | times.keySet().retainAll(applied))
        {
            save();
        }
    }

    /**
     * Records that the user takes part in the experiment with the variant of the given sequence.
     *
     * @return true when this is the first time for that sequence
     */
    public synchronized boolean markParticipated(long experimentId, int sequence)
    {
        Integer previous = sequences.get(experimentId);
        // The same sequence again returns false and keeps the first timestamp: (7, 2) twice gives
        // true then false, and (7, 3) afterwards gives true with a new time.
        if (previous != null && previous.intValue() == sequence)
        {
            return false;
        }
        sequences.put(experimentId, sequence);
        times.put(experimentId, System.currentTimeMillis());
        save();
        return true;
    }

    public synchronized Map<Long, Long> participationTimes()
    {
        // A copy, so callers cannot change the store's own map.
        return new HashMap<Long, Long>(times);
    }

    public synchronized boolean hasParticipated(long experimentId)
    {
        return times.containsKey(experimentId);
    }

    private void save()
    {
        try
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<Long, Integer> entry : sequences.entrySet())
            {
                json.put(String.valueOf(entry.getKey()), new JSONArray().put(entry.getValue().intValue()).put(times.get(entry.getKey()).longValue()));
            }
            store.write(json);
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
        }
    }
}
