package com.apptimize;

/**
 * Source of truth for a given key
 */
public abstract class ValueProvider<T> {
    /**
     * Whether or not there is valid source of truth for this value
     */
    public boolean isValid() {
        return false;
    }

    /**
     * Get the current value from this source.
     */
    public abstract T getValue();

    /**
     * Store results from the server.
     * @param value Value from the server
     */
    public abstract void store(T value);

    /**
     * Gets the key for this source of truth.
     * @return The key for this value.
     */
    public abstract String getKey();
}
