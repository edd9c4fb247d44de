/*
 * Walks a linked list of observers one at a time. Each run hands the head observer the update
 * together with a new task for the rest of the list as its continuation. When the list is used up,
 * the completion runs.
 */
package com.apptimize;

/**
 * Runs the background step of each observer in turn, then the completion.
 */
class ObserverChainTask implements Runnable
{
    final ListNode<SyncObserver> observers;
    final Runnable completion;
    final StateData update;

    ObserverChainTask(ListNode<SyncObserver> observers, Runnable completion, StateData update)
    {
        this.observers = observers;
        this.completion = completion;
        this.update = update;
    }

    @Override
    public void run()
    {
        if (observers == null)
        {
            completion.run();
            return;
        }
        step(observers.getValue(), (BaseConfig) update);
    }

    void step(SyncObserver observer, BaseConfig config)
    {
        observer.dispatchTracked(config, new ObserverChainTask(observers.getNext(), completion, update));
    }
}
