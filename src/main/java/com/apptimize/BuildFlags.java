package com.apptimize;

/**
 * Runs a task at once on the calling thread; what it throws is logged under the caller's tag instead of
 * ending the thread (a looper thread, a scheduler thread).
 */
class BuildFlags
{
    static void runGuarded(String tag, Runnable task)
    {
        try
        {
            task.run();
        }
        catch (RuntimeException e)
        {
            Logger.error(tag, String.valueOf(e.getMessage()), e);
        }
    }
}
