package com.apptimize;

/**
 * A condition made of entries, each carrying the records it targets.
 */
public interface CompositeCondition
{
    Iterable<ConditionEntry> getEntries();
}
