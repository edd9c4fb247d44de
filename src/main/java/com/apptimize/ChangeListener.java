package com.apptimize;

/**
 * Told after each evaluation of the config state.
 */
interface ChangeListener
{
    void onChange(boolean testInfoChanged, RequestData request);
}
