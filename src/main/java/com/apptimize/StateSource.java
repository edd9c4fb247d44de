package com.apptimize;

import java.util.Set;

/**
 * Gives the override ids a reset state starts with.
 */
interface StateSource
{
    Set<Long> defaultOverrides();
}
