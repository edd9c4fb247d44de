package com.apptimize;

/**
 * The SDK's locally stored data, which the dashboard may ask to clear.
 */
interface LocalStorage
{
    void clear();
}
