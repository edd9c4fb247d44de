/*
 * Declares a single failure policy constant, IGNORE.
 */
package com.apptimize;

enum FailurePolicy
{
    IGNORE
}
