package com.apptimize;

/**
 * How an event reaches the stored batch: written to storage at once, or with the next write.
 */
enum EventSource
{
    IMMEDIATE,
    QUEUED
}
