package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the URL templates by name that the current config's events carry; conditions build their
 * dependent keys from them.
 */
class GroupsTracker implements ExposureHandler
{
    private TargetPlan current = new TargetPlan(new HashMap<String, String>());

    @Override
    public synchronized void handle(List<Map<String, Object>> exposures)
    {
        Map<String, String> templates = new HashMap<String, String>();
        for (Map<String, Object> parameters : exposures)
        {
            for (Map.Entry<String, Object> entry : parameters.entrySet())
            {
                if (entry.getValue() instanceof String)
                {
                    templates.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
        current = new TargetPlan(templates);
    }

    public synchronized TargetPlan current()
    {
        return current;
    }
}
