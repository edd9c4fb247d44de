package com.apptimize;

/**
 * Switches the call-order checks (DebugSettings.CALL_ORDER_CHECKS) on the main thread, where they are read.
 */
class ModeSwitchAction implements Runnable
{
    final ModeSwitchTask task;

    ModeSwitchAction(ModeSwitchTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        DebugSettings.CALL_ORDER_CHECKS = task.mode;
    }
}
