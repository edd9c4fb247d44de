package com.apptimize;

/**
 * A component that takes part in applying a config. Each step must run {@code next} once it is done.
 */
interface SyncObserver
{
    /** Background step for a newly stored config. */
    void dispatchTracked(BaseConfig config, Runnable next);

    /** Foreground step when a stored config is applied again. */
    void dispatchDirect(BaseConfig config, Runnable next);
}
