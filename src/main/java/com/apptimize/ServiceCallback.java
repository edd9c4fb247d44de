package com.apptimize;

/**
 * Called once this process has been granted to be the active one.
 */
interface ServiceCallback
{
    void call();
}
