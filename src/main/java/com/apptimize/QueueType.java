/*
 * Names the queue a posted task is meant for; DEFAULT is its only value.
 */
package com.apptimize;

enum QueueType
{
    DEFAULT
}
