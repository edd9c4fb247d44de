package com.apptimize;

/**
 * Creates the {@link TimeEvent} builders.
 */
class TimeFactory
{
    static TimeEvent create()
    {
        return new TimeEvent();
    }
}
