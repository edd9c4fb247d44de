package com.apptimize;

import android.view.View;

/**
 * Writes a node's override back to the view after the app's own setter call has overwritten it.
 */
class ApplyOverrideTask implements Runnable
{
    final ViewNode node;
    final InvocationRecord field;
    final View view;

    ApplyOverrideTask(ViewNode node, InvocationRecord field, View view)
    {
        this.node = node;
        this.field = field;
        this.view = view;
    }

    @Override
    public void run()
    {
        if (!node.overrides.containsKey(field))
        {
            return;
        }
        boolean wasUpdating = node.updating;
        node.updating = true;
        try
        {
            field.set(view, node.overrides.get(field));
        }
        finally
        {
            node.updating = wasUpdating;
        }
    }
}
