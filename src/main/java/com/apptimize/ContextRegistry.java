/*
 * Process-wide singleton holding the application context that the SDK registers at start.
 */
package com.apptimize;

import android.content.Context;

/**
 * Holds the application context the SDK was started with.
 */
final class ContextRegistry
{
    private static final ContextRegistry instance = new ContextRegistry();

    /**
     * volatile makes a context registered on one thread visible to readers on others.
     */
    private volatile Context context;

    private ContextRegistry()
    {
    }

    static ContextRegistry getInstance()
    {
        return instance;
    }

    void register(Context context)
    {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    Context getContext()
    {
        return context;
    }
}
