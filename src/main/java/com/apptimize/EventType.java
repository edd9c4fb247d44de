package com.apptimize;

/**
 * The category of a logged event; it decides how the event is counted and reported.
 */
public enum EventType
{
    CUSTOM,
    INTERNAL,
    SYSTEM,
    KEYED,
    DETAILED,
    PROPERTIES_UPDATE;

    public String getKey()
    {
        return name();
    }

    public String getV3Prefix()
    {
        return name() + '.';
    }
}
