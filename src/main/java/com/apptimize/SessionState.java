package com.apptimize;

/**
 * Tells whether the experiment being walked is one of the already active ones.
 */
interface SessionState
{
    boolean isActive();
}
