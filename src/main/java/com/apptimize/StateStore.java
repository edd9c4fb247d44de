package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current stored state and keeps it in its persistent store. A pending store (a pushed config on
 * trial) writes its state to disk only on {@link #commit()}; the default store writes on every save.
 */
class StateStore
{
    private static final String TAG = StateStore.class.getSimpleName();

    private final PersistentStore store;
    private final ProxyConfig context;
    private final boolean pending;
    private boolean loaded = false;
    private StoredState state;

    StateStore(PersistentStore store, ProxyConfig context, boolean pending)
    {
        this.store = store;
        this.context = context;
        this.pending = pending;
    }

    public synchronized StoredState load()
    {
        if (!loaded)
        {
            loaded = true;
            JSONObject json = store.read();
            if (json != null)
            {
                try
                {
                    state = StoredState.fromJson(json, context);
                }
                catch (JSONException e)
                {
                    Logger.warn(TAG, e.getClass().getSimpleName(), e);
                }
                catch (ConfigParseException e)
                {
                    Logger.warn(TAG, e.getClass().getSimpleName(), e);
                }
            }
        }
        return state;
    }

    public synchronized void save(StoredState newState)
    {
        loaded = true;
        state = newState;
        if (!pending)
        {
            commit();
        }
    }

    /**
     * Removes the state from disk and keeps it in memory only, so that it does not outlive this run
     * unless it is committed again.
     */
    public synchronized void touch()
    {
        load();
        store.write(null);
    }

    /**
     * Writes the state held in memory to disk.
     */
    public synchronized void commit()
    {
        try
        {
            store.write(state == null ? null : state.toJson());
        }
        catch (JSONException e)
        {
            Logger.warn(TAG, e.getClass().getSimpleName(), e);
        }
    }
}
