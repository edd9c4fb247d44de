package com.apptimize;

/**
 * Runs the foreground step of each observer in turn, then the completion.
 */
class ObserverStepTask implements Runnable
{
    private final ListNode<SyncObserver> observers;
    private final Runnable completion;
    private final StateData update;

    ObserverStepTask(ListNode<SyncObserver> observers, Runnable completion, StateData update)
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
        observers.getValue().dispatchDirect((BaseConfig) update, new ObserverStepTask(observers.getNext(), completion, update));
    }
}
