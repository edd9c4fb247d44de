package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Looks for the variant with the given id and stops the search once found.
 */
class VariantFinder extends BaseVisitor
{
    final ExperimentConfig config;
    final long id;
    final AtomicReference<Variant> result;

    VariantFinder(ExperimentConfig config, long id, AtomicReference<Variant> result)
    {
        this.config = config;
        this.id = id;
        this.result = result;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        if (variant.getId() == id)
        {
            result.set(variant);
            return false;
        }
        return true;
    }
}
