package com.apptimize;

/**
 * Hands the processed-listener notification to the callback thread.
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
        Threads.callbacks.execute(new ExperimentsProcessedNotifier(this));
    }
}
