package com.apptimize;

/**
 * Runs the foreground step of each observer in turn, then the completion.
 */
class ObserverStepTask extends ObserverChainTask
{
    ObserverStepTask(ListNode<SyncObserver> observers, Runnable completion, StateData update)
    {
        super(observers, completion, update);
    }

    @Override
    void step(SyncObserver observer, BaseConfig config)
    {
        observer.dispatchDirect(config, new ObserverStepTask(observers.getNext(), completion, update));
    }
}
