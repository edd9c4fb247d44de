/*
 * Applies the attribute name and value held by the outer task to the core when run; if there is no
 * core, the update is dropped.
 */
package com.apptimize;

/**
 * Sets a custom attribute on the SDK thread.
 */
final class AttributeUpdater implements Runnable
{
    final AttributeUpdateTask outer;

    AttributeUpdater(AttributeUpdateTask outer)
    {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        ApptimizeCore core = Apptimize.getCore();
        if (core != null)
        {
            core.setAttribute(outer.attributeName, outer.value);
        }
    }
}
