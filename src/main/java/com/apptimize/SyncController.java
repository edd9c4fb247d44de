package com.apptimize;

/**
 * Drives one sync: attempts it, handles a failed sync and finishes.
 */
interface SyncController
{
    String TAG = SyncController.class.getSimpleName();

    boolean attempt();

    void handleFailure();

    void finish();
}
