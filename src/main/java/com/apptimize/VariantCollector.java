/*
 * Appends into a list owned by the caller, in visit order and with duplicates kept; other node
 * kinds fall through to BaseVisitor.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every visited variant into the given list.
 */
class VariantCollector extends BaseVisitor
{
    final ExperimentConfig config;
    final List<Variant>   variants;

    VariantCollector(ExperimentConfig config, List<Variant> variants)
    {
        this.config   = config;
        this.variants = variants;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        variants.add(variant);

        return true;
    }
}
