package com.apptimize;

/**
 * One entry of a {@link CompositeCondition}: the content (records) it targets.
 */
public class ConditionEntry
{
    public final Variant.Content target;

    public ConditionEntry(Variant.Content target)
    {
        this.target = target;
    }
}
