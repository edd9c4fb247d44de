/*
 * Registers a dispatcher on the application and keeps a list of ActivityCallbacks that starts with
 * the tracker itself; register appends more. The tracker's own callbacks count started activities.
 * The count going from 0 to 1 calls onForeground on every listener, and going from 1 to 0 calls
 * onBackground. A finishing activity destroyed while none is started calls onActivityClosed. The
 * tracker also remembers the activity resumed most recently, until a pause.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the application's activity lifecycle, fans it out to the registered callbacks, and tells the
 * listeners when the app moves between foreground (some activity started) and background.
 */
public class LifecycleTracker implements ActivityCallbacks
{
    /**
     * Copy-on-write lists let callbacks and listeners be added or cleared while another thread
     * iterates them, without ConcurrentModificationException.
     */
    final List<ActivityCallbacks> callbacks = new CopyOnWriteArrayList<ActivityCallbacks>();
    private final List<LifecycleCallbacks> listeners = new CopyOnWriteArrayList<LifecycleCallbacks>();
    /**
     * The number of activities started and not yet stopped.
     */
    volatile int started = 0;
    /** The activity resumed now, if any. */
    volatile Activity resumed;

    public LifecycleTracker(Application application)
    {
        callbacks.add(this);
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(this, null));
    }

    public void register(ActivityCallbacks callback)
    {
        callbacks.add(callback);
    }

    public void addListener(LifecycleCallbacks listener)
    {
        listeners.add(listener);
    }

    /** Drops the callbacks and listeners registered so far (the started count stays). */
    void clear()
    {
        // retainAll with the tracker keeps its own entry in the list while dropping all others.
        callbacks.retainAll(Collections.singleton(this));
        listeners.clear();
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Post-increment tests the old value, so only 0 to 1 notifies; a second start (1 to 2)
        // calls nothing.
        if (started++ == 0)
        {
            for (LifecycleCallbacks listener : listeners)
            {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // The guard keeps a stop with no counted start from driving the count below zero.
        if (started > 0 && --started == 0)
        {
            for (LifecycleCallbacks listener : listeners)
            {
                listener.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // isFinishing is false when an activity is recreated for a configuration change, so only a
        // real close with nothing started notifies.
        if (started == 0 && activity.isFinishing())
        {
            for (LifecycleCallbacks listener : listeners)
            {
                listener.onActivityClosed(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Any pause clears the field, even a pause of an activity other than the one recorded.
        resumed = null;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumed = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity)
    {
    }
}
