package com.apptimize;

/**
 * Lets ConfigManager's change listeners know of a change replayed from another process.
 */
class DispatchAction implements Runnable
{
    final DispatchTask task;

    DispatchAction(DispatchTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.configManager.notifyChangeListeners();
    }
}
