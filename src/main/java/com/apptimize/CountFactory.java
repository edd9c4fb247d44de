package com.apptimize;

/**
 * Creates the {@link CountEvent} builders.
 */
class CountFactory
{
    static CountEvent create()
    {
        return new CountEvent();
    }
}
