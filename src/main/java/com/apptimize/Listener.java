package com.apptimize;

/**
 * Told when the experiments have been processed anew.
 */
interface Listener
{
    void notifyChanged();
}
