package com.apptimize;

/**
 * Runs the background step of each observer in turn, then the completion.
 */
class ObserverChainTask implements Runnable
{
    private final ListNode<SyncObserver> observers;
    private final Runnable completion;
    private final StateData update;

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
        observers.getValue().dispatchTracked((BaseConfig) update, new ObserverChainTask(observers.getNext(), completion, update));
    }
}
