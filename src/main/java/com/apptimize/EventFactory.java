package com.apptimize;

/**
 * Creates the {@link PropertyEvent} builders.
 */
class EventFactory
{
    static PropertyEvent create()
    {
        return new PropertyEvent();
    }
}
