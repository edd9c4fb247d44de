/*
 * Feeds the ExperimentManager the activity starts and stops through adjustPending: +1 for each
 * start and -1 for each stop. The other lifecycle events change nothing. The manager's balance
 * therefore stays correct only while every start is matched by a delivered stop.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Counts the started activities for the manager: pending changes are applied only while none is started.
 */
class LifecycleCallback implements ActivityCallbacks
{
    final ExperimentManager outer;

    LifecycleCallback(ExperimentManager outer)
    {
        this.outer = outer;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // The count is boxed as an Integer because adjustPending takes one.
        ExperimentManager.adjustPending(outer, Integer.valueOf(1));
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        ExperimentManager.adjustPending(outer, Integer.valueOf(-1));
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity)
    {
    }
}
