package com.apptimize;

/**
 * Looks a key up in the flags, then the attributes, then the device attributes.
 * Device attributes are compared as versions.
 */
class KeyValueMatcher extends Evaluator
{
    KeyValueMatcher(String key)
    {
        super(key, keys[0]);
    }

    @Override
    boolean usesVersionComparison(TargetContext context)
    {
        return !context.getFlags().containsKey(name) && !context.getValues().containsKey(name)
                && context.getDefaults().containsKey(name);
    }

    @Override
    Object valueFor(TargetContext context)
    {
        if (context.getFlags().containsKey(name))
        {
            return context.getFlags().get(name);
        }
        if (context.getValues().containsKey(name))
        {
            return context.getValues().get(name);
        }
        return context.getDefaults().get(name);
    }
}
