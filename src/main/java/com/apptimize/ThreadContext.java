package com.apptimize;

/**
 * The per-thread context that ContextThreadLocal hands out; each thread starts with a fresh one.
 */
class ThreadContext
{
    ThreadContext(EmptyMarker marker)
    {
    }
}
