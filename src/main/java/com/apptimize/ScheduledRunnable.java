package com.apptimize;

/**
 * Runs the TaskScheduler's task, once SchedulerTask has moved it to the UI thread.
 */
class ScheduledRunnable implements Runnable
{
    final SchedulerTask owner;

    ScheduledRunnable(SchedulerTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.outer.task.run();
    }
}
