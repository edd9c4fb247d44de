package com.apptimize;

/**
 * Looks a name up in the groups; the same name selects the URL template of a dependent key.
 */
class KeyLookupMatcher extends Evaluator
{
    KeyLookupMatcher(String name)
    {
        super(name, keys[4]);
    }

    static String keyOf(KeyLookupMatcher matcher)
    {
        return matcher.name;
    }

    @Override
    Object valueFor(TargetContext context)
    {
        return context.getGroups().get(name);
    }
}
