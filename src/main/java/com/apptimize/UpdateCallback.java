package com.apptimize;

/**
 * Runs when the experiments have been re-evaluated after a change of attributes: logs why and tells the listeners.
 */
class UpdateCallback implements Runnable
{
    final ExperimentManager outer;
    final String reason;

    UpdateCallback(ExperimentManager outer, String reason)
    {
        this.outer = outer;
        this.reason = reason;
    }

    @Override
    public void run()
    {
        Logger.debug(ExperimentManager.TAG, reason);
        outer.notifyProcessedListeners();
        outer.notifyExperimentListeners();
    }
}
