package com.apptimize;

/**
 * Fetches a value from the SDK thread for a caller on another thread.
 */
interface Fetcher<T>
{
    T get();
}
