package com.apptimize;

import java.util.List;

/**
 * Walk stage that judges each visited config against the targeting context: its targeting conditions
 * decide whether it is enabled, its schedule conditions whether it is active.
 * A result that cannot be decided (a condition evaluates to null) stays null. A config whose name the
 * context's flags set to true is forced on.
 */
public class ConfigSource extends BaseVisitor
{
    private final TargetContext context;
    private Boolean targeting;
    private Boolean schedule;
    private boolean forced;

    public ConfigSource(TargetContext context)
    {
        this.context = context;
    }

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        forced = Boolean.TRUE.equals(context.getFlags().get(config.getName()));
        targeting = evaluateAll(config.getTargetingConditions());
        schedule = evaluateAll(config.getScheduleConditions());
        return true;
    }

    private Boolean evaluateAll(List<Condition> conditions)
    {
        Boolean result = Boolean.TRUE;
        for (Condition condition : conditions)
        {
            Boolean matched = condition == null ? null : condition.evaluate(context);
            if (matched == null)
            {
                result = null;
            }
            else if (!matched)
            {
                return Boolean.FALSE;
            }
        }
        return result;
    }

    /** The targeting conditions of the current config all match. */
    public boolean isEnabled()
    {
        return Boolean.TRUE.equals(targeting);
    }

    /** A targeting condition of the current config does not match. */
    public boolean isDisabled()
    {
        return Boolean.FALSE.equals(targeting);
    }

    /** The context's flags force the current config on. */
    public boolean isForceEnabled()
    {
        return forced;
    }

    /** The targeting of the current config cannot be decided. */
    public boolean isQuietMode()
    {
        return targeting == null;
    }

    /** The schedule conditions of the current config all match. */
    public boolean isActive()
    {
        return Boolean.TRUE.equals(schedule);
    }

    /** A schedule condition of the current config does not match: nothing new is recorded for it. */
    public boolean isFrozen()
    {
        return Boolean.FALSE.equals(schedule);
    }

    /** The schedule of the current config cannot be decided. */
    public boolean isPreview()
    {
        return schedule == null;
    }
}
