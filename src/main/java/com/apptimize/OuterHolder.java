package com.apptimize;

/**
 * Hands the experiment-listener notification to the callback thread.
 */
class OuterHolder implements Runnable
{
    final ExperimentManager outer;

    OuterHolder(ExperimentManager outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        Threads.callbacks.execute(new ListenerNotifier(this));
    }
}
