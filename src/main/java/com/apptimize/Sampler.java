package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Gives the current group memberships used for targeting.
 */
interface Sampler
{
    Map<String, Set<String>> sample();
}
