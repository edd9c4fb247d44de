package com.apptimize;

/**
 * Runs when the experiments have been reloaded at start: tells the listeners.
 */
class ReloadCallback implements Runnable
{
    final ExperimentManager outer;

    ReloadCallback(ExperimentManager outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        outer.notifyProcessedListeners();
        outer.notifyExperimentListeners();
    }
}
