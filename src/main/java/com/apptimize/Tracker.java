package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Keeps the flag values that a config's tracking rules give for a targeting context.
 */
interface Tracker
{
    void update(List<HookNode> rules, TargetContext context);

    Map<String, Boolean> currentValues();
}
