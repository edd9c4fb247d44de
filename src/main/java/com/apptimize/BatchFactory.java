package com.apptimize;

/**
 * Creates the {@link BatchEvent} builders.
 */
class BatchFactory
{
    static BatchEvent create()
    {
        return new BatchEvent();
    }
}
