/*
 * Wraps a Runnable so that running it hands the task to RetryState.execute instead of calling it
 * directly.
 */
package com.apptimize;

class DelegatingRunnable implements Runnable
{
    final RetryState retryState;

    final Runnable runnable;

    DelegatingRunnable(RetryState retryState, Runnable runnable)
    {
        this.retryState   = retryState;
        this.runnable     = runnable;
    }

    @Override
    public void run()
    {
        retryState.execute(runnable);
    }
}
