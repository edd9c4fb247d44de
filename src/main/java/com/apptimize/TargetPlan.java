package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The URL templates, by name, that conditions fill in to build the keys a config depends on.
 */
public class TargetPlan
{
    private final Map<String, String> urlTemplates;

    public TargetPlan(Map<String, String> urlTemplates)
    {
        this.urlTemplates = Collections.unmodifiableMap(new HashMap<String, String>(urlTemplates));
    }

    public Map<String, String> getUrlTemplates()
    {
        return urlTemplates;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof TargetPlan && urlTemplates.equals(((TargetPlan) other).urlTemplates);
    }

    @Override
    public int hashCode()
    {
        return urlTemplates.hashCode();
    }
}
