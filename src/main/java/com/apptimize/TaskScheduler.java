package com.apptimize;

/**
 * A task that SchedulerTask hands to the UI thread (through RetryState) to run there.
 */
class TaskScheduler
{
    final Runnable task;

    TaskScheduler(Runnable task)
    {
        this.task = task;
    }
}
