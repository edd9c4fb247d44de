package com.apptimize;

/**
 * Looks a key up in the custom attributes only.
 */
class CustomMatcher extends Evaluator
{
    CustomMatcher(String key)
    {
        super(key, keys[1]);
    }

    @Override
    Object valueFor(TargetContext context)
    {
        return context.getValues().get(name);
    }
}
