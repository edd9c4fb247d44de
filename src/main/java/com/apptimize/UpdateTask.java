/*
 * Saves a new stored state and evaluates its config under the ConfigManager's lock, skipping both
 * when the state already stored has a higher etag than this task's version, so a task that runs
 * late cannot replace a newer state with its older one.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a new state and evaluates its config, unless a newer state was stored meanwhile.
 */
class UpdateTask implements Runnable
{
    private final ConfigManager manager;
    private final int version;
    private final StoredState state;
    private final ExperimentConfig update;
    private final RequestData request;
    private final Set<Long> overrides;
    private final TargetContext context;

    UpdateTask(ConfigManager manager, int version, StoredState state, ExperimentConfig update, RequestData request, Set<Long> overrides, TargetContext context)
    {
        this.manager = manager;
        this.version = version;
        this.state = state;
        this.update = update;
        this.request = request;
        this.overrides = overrides;
        this.context = context;
    }

    @Override
    public void run()
    {
        // The check, the save and the processing happen as one step against other code that locks
        // the manager.
        synchronized (manager)
        {
            StoredState current = manager.currentState();
            // Example: stored etag 7 with version 6 returns; version 7 or 8 saves and processes.
            // With no stored state the update always proceeds.
            if (current != null && current.data().etag() > version)
            {
                return;
            }
            manager.currentStore.save(state);
            manager.processEvent(update, request, state, overrides, context);
        }
    }
}
