package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the keys a config depends on: those of an enabled config, and those of a config whose variant is forced.
 */
class KeyCollector extends BaseVisitor
{
    ExperimentIdFilter idFilter;
    ConfigSource source;
    final Set<String> keys = new HashSet<String>();
    private ExperimentConfig current;

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        current = config;
        if (source.isEnabled())
        {
            keys.addAll(config.getRequiredKeys());
        }
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        if (current != null && idFilter.isActive())
        {
            keys.addAll(current.getRequiredKeys());
        }
        return true;
    }
}
