package com.apptimize;

/**
 * Ends a refresh that only reloaded the snapshot: marks it as known (the completion reads it), then runs the completion.
 */
class FinishTask implements Runnable
{
    private final ConfigManager manager;
    private final Runnable completion;

    FinishTask(ConfigManager manager, Runnable completion)
    {
        this.manager = manager;
        this.completion = completion;
    }

    @Override
    public void run()
    {
        manager.takeChange();
        completion.run();
    }
}
