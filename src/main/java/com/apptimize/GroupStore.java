/*
 * Loads the groups once at construction and serves the current map to samplers. Only a direct sync
 * dispatch re-reads the store; a tracked dispatch passes straight on. A change swaps the map under
 * the lock, and listeners are then called on a background thread.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups the user belongs to (group name to member names), kept in a persistent store. Each time a config
 * is synced the store is read again, and the listeners are told when the groups changed.
 */
class GroupStore
{
    private static final String TAG = GroupStore.class.getSimpleName();

    private final PersistentStore store;
    /**
     * A copy-on-write list lets listeners be added while the background loop iterates over them.
     */
    private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();
    private Map<String, Set<String>> groups;

    GroupStore(PersistentStore store)
    {
        this.store = store;
        // The map is loaded before any listener can be added, so the first load notifies no one.
        this.groups = read();
    }

    public void addListener(GroupChangeListener listener)
    {
        listeners.add(listener);
    }

    public synchronized Map<String, Set<String>> groups()
    {
        // The map and its sets are unmodifiable, so it is shared without copying.
        return groups;
    }

    public Sampler sampler()
    {
        return new Sampler()
        {
            @Override
            public Map<String, Set<String>> sample()
            {
                // Each sample fetches the map current at call time, not the one present when the
                // sampler was made.
                return groups();
            }
        };
    }

    public SyncObserver evaluator()
    {
        return new SyncObserver()
        {
            @Override
            public void dispatchTracked(BaseConfig config, Runnable next)
            {
                next.run();
            }

            @Override
            public void dispatchDirect(BaseConfig config, Runnable next)
            {
                // Reloading before next makes the later steps of the sync see the groups just
                // stored.
                reload();
                next.run();
            }
        };
    }

    private void reload()
    {
        // The store is read outside the lock, so callers of groups() wait only for the swap.
        Map<String, Set<String>> stored = read();
        synchronized (this)
        {
            // Map equality compares names and member sets regardless of order, so an unchanged
            // store sends no notification.
            if (stored.equals(groups))
            {
                return;
            }
            groups = stored;
        }
        // Listeners run after the lock is released and off the sync thread.
        Threads.background.submit(new Runnable()
        {
            @Override
            public void run()
            {
                for (GroupChangeListener listener : listeners)
                {
                    listener.onGroupsChanged();
                }
            }
        });
    }

    private Map<String, Set<String>> read()
    {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        JSONObject saved = store.read();
        // A null from the store gives an empty map.
        if (saved != null)
        {
            try
            {
                Iterator<String> names = saved.keys();
                while (names.hasNext())
                {
                    String name = names.next();
                    // A value that is not an array throws; the catch ends the loop, so groups read
                    // before the bad one are kept and the rest dropped.
                    JSONArray members = saved.getJSONArray(name);
                    Set<String> set = new HashSet<String>();
                    for (int i = 0; i < members.length(); i++)
                    {
                        set.add(members.getString(i));
                    }
                    result.put(name, Collections.unmodifiableSet(set));
                }
            }
            catch (JSONException e)
            {
                Logger.warn(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
