package com.apptimize;

/**
 * DispatchTask's step; ConfigManager's scheduleFetch, its only poster, is never called, so it does nothing.
 */
class DispatchAction implements Runnable
{
    DispatchAction(DispatchTask task)
    {
    }

    @Override
    public void run()
    {
    }
}
