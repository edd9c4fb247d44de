/*
 * Runnable that, when run, submits a new ScheduledRunnable wrapping this task to the retry state
 * it was built with.
 */
package com.apptimize;

class SchedulerTask implements Runnable {

    SchedulerTask(TaskScheduler outer, RetryState scheduler) {
        this.outer = outer;
        this.scheduler = scheduler;
    }

    final TaskScheduler outer;
    final RetryState scheduler;

    @Override
    public void run()
    {
        scheduler.submit(new ScheduledRunnable(this));
    }
}
