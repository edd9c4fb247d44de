/*
 * Remembers which variant a config-tree walk is inside, for stages reading it through getVariant.
 */
package com.apptimize;

/**
 * Walk stage that holds the variant being walked.
 */
class ActiveTestCollector extends BaseVisitor implements VariantHolder
{
    private Variant current;

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        // Reset per config, so no earlier variant leaks in; null until one is visited.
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
    public Variant getVariant()
    {
        return current;
    }
}
