/*
 * Gives each thread its own ThreadContext, created with a null argument on first use, and keeps
 * the TaskQueue it was built with.
 */
package com.apptimize;

/**
 * Thread-local holder of a per-thread ``ThreadContext``.
 */
class ContextThreadLocal extends ThreadLocal<ThreadContext>
{
    final TaskQueue taskQueue;

    ContextThreadLocal(TaskQueue taskQueue)
    {
        this.taskQueue = taskQueue;
    }

    /**
     * ThreadLocal calls this once per thread, on the first get() that has no prior set().
     */
    @Override
    public ThreadContext initialValue()
    {
        return new ThreadContext(null);
    }
}
