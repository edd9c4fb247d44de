/*
 * Bundles everything ConfigManager.processIfNewer needs so that a config re-evaluation can be
 * posted as a Runnable; run passes the stored fields on unchanged, then runs the completion.
 */
package com.apptimize;

import java.util.Set;

/**
 * Re-evaluates a stored config once the observers have applied it, then runs the completion.
 */
class RefreshTask implements Runnable
{
    private final ConfigManager manager;
    private final StateData update;
    private final RequestData request;
    private final StoredState state;
    private final Set<Long> overrides;
    private final TargetContext context;
    private final Runnable completion;

    RefreshTask(ConfigManager manager, StateData update, RequestData request, StoredState state, Set<Long> overrides, TargetContext context, Runnable completion)
    {
        this.manager = manager;
        this.update = update;
        this.request = request;
        this.state = state;
        this.overrides = overrides;
        this.context = context;
        this.completion = completion;
    }

    @Override
    public void run()
    {
        // The completion runs once processIfNewer has returned, whether or not the update proved
        // newer; if processIfNewer throws, the completion never runs.
        manager.processIfNewer(update, request, state, overrides, context);
        completion.run();
    }
}
