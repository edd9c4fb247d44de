/*
 * Wraps one SharedPreferences file, private to the app and named after this class, behind a
 * process-wide singleton whose methods are synchronized. Each single put commits at once. execute
 * lets a PreferencesAction read values and stage several edits, which are then committed together.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences (install id, user id, key check, crash and kill lists).
 */
final class PreferencesOwner implements LocalStorage
{
    private static final PreferencesOwner instance = new PreferencesOwner();

    private PreferencesOwner()
    {
    }

    static PreferencesOwner getInstance()
    {
        return instance;
    }

    private static SharedPreferences preferences(Context context)
    {
        // Fetched again on each call from the Context that is passed in, not cached.
        return context.getSharedPreferences(PreferencesOwner.class.getName(), Context.MODE_PRIVATE);
    }

    synchronized String getString(Context context, String key, String defaultValue)
    {
        return preferences(context).getString(key, defaultValue);
    }

    synchronized boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return preferences(context).getBoolean(key, defaultValue);
    }

    synchronized void putString(Context context, String key, String value)
    {
        preferences(context).edit().putString(key, value).commit();
    }

    synchronized void putBoolean(Context context, String key, boolean value)
    {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    synchronized void execute(Context context, PreferencesAction action)
    {
        SharedPreferences storage = preferences(context);
        SharedPreferences.Editor editor = storage.edit();
        action.perform(storage, editor);
        // commit writes synchronously, so the changes are stored by the time execute returns.
        editor.commit();
    }

    /** Clears the stored data of the context the SDK was started with. */
    @Override
    public void clear()
    {
        Context context = ContextRegistry.getInstance().getContext();
        // Nothing is cleared when no context has been registered.
        if (context != null)
        {
            execute(context, new PreferencesClearer(this));
        }
    }
}
