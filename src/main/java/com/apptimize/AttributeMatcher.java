/*
 * Supplies an evaluator with the app-defined attribute named by name, read from the context's
 * target source.
 */
package com.apptimize;

/**
 * Asks the app's attribute source for the named attribute.
 */
class AttributeMatcher extends Evaluator
{
    private static final String TAG = AttributeMatcher.class.getSimpleName();

    AttributeMatcher(String attribute, ProxyConfig environment)
    {
        super(attribute, keys[3]);
    }

    @Override
    Object valueFor(TargetContext context)
    {
        TargetSource source = context.getSource();
        // No source, an unknown attribute, or a getter that throws all yield null; the throw is
        // logged rather than passed on.
        if (source == null || !source.hasAttribute(name))
        {
            return null;
        }
        try
        {
            return source.getAttribute(name);
        }
        catch (RuntimeException e)
        {
            Logger.logException(TAG, name, e);
            return null;
        }
    }
}
