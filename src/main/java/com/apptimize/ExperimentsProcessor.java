package com.apptimize;

/**
 * Releases setup's metadata wait, then hands the processed-listener notification to the callback thread.
 */
class ExperimentsProcessor implements Runnable
{
    final ExperimentManager owner;

    ExperimentsProcessor(ExperimentManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Apptimize.initLatch.countDown();
        Threads.callbacks.execute(new ExperimentsProcessedNotifier(this));
    }
}
