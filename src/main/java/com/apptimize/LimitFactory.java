package com.apptimize;

/**
 * Creates the {@link LimitEvent} builders.
 */
class LimitFactory
{
    static LimitEvent create()
    {
        return new LimitEvent();
    }
}
