/*
 * Rebuilds the whole flag map on each update and hands out copies of it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The flags the config's triggers set: every boolean parameter of a trigger's events, by name.
 */
class FlagStore implements Tracker
{
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    @Override
    public synchronized void update(List<HookNode> rules, TargetContext context)
    {
        // A fresh map replaces the old one, so null rules clear every flag and flags absent from
        // the new rules disappear.
        Map<String, Boolean> updated = new HashMap<String, Boolean>();
        if (rules != null)
        {
            for (HookNode rule : rules)
            {
                for (ConfigNode child : rule.getChildren())
                {
                    if (!(child instanceof EventNode))
                    {
                        continue;
                    }
                    for (Map.Entry<String, Object> entry : ((EventNode) child).getParameters().entrySet())
                    {
                        if (entry.getValue() instanceof Boolean)
                        {
                            // Only Boolean values count: parameters {"x": true, "y": "s"} yield
                            // just x. A name repeated later in the rules overwrites the earlier
                            // value.
                            updated.put(entry.getKey(), (Boolean) entry.getValue());
                        }
                    }
                }
            }
        }
        flags = updated;
    }

    @Override
    public synchronized Map<String, Boolean> currentValues()
    {
        // A copy is returned, so callers cannot change the stored flags.
        return new HashMap<String, Boolean>(flags);
    }

    public synchronized Map<String, Boolean> flags()
    {
        return new HashMap<String, Boolean>(flags);
    }
}
