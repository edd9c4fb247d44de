/*
 * Runnable that, when run, posts a ModeSwitchAction built from this task, and so carrying its
 * mode, to the main thread.
 */
package com.apptimize;

final class ModeSwitchTask implements Runnable
{
    final boolean mode;
    ModeSwitchTask(boolean mode)
    {
        this.mode = mode;
    }

    @Override
    public void run()
    {
        MainThread.post(new ModeSwitchAction(this));
    }
}
