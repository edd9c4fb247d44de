package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * The view being matched, its property registry and the node's override map that matching fills.
 */
public class ViewContext
{
    private final NodeProperties properties;
    private final View view;
    private final Map<InvocationRecord<?, ?, ?>, Object> overrides;

    public ViewContext(NodeProperties properties, View view, Map<InvocationRecord<?, ?, ?>, Object> overrides)
    {
        this.properties = properties;
        this.view = view;
        this.overrides = overrides;
    }

    /** Records the entry's value as the override of its property; false if the view has no such property. */
    boolean apply(ResultEntry entry)
    {
        InvocationRecord<?, ?, ?> field = properties.findField(view, entry.getProperty());
        if (field == null)
        {
            return false;
        }
        overrides.put(field, entry.getValue());
        return true;
    }
}
