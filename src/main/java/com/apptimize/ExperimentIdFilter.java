package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Walk stage that knows the overridden (forced) variant ids and tells, for the variant being walked,
 * whether its experiment is overridden and whether it is the forced one.
 */
class ExperimentIdFilter extends BaseVisitor implements SessionState
{
    private final Set<Long> ids;
    private final Set<String> overridden = new HashSet<String>();
    private Variant current;

    ExperimentIdFilter(Set<Long> ids)
    {
        this.ids = ids;
    }

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        overridden.clear();
        for (Variant variant : config.collectVariants())
        {
            if (ids.contains(variant.getId()))
            {
                overridden.add(variant.getExperimentName());
            }
        }
        current = null;
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        current = variant;
        return true;
    }

    @Override
    public boolean isActive()
    {
        return current != null && ids.contains(current.getId());
    }

    boolean hasOverride()
    {
        return current != null && overridden.contains(current.getExperimentName());
    }

    Boolean getOverride()
    {
        return isActive();
    }

    Boolean isForceEnabled()
    {
        return isActive();
    }
}
