/*
 * Appends variants and features to one caller-owned list in the order the traversal meets them, so
 * the two kinds end up interleaved.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every visited variant and feature into the given list.
 */
class VariantAndFlagCollector extends BaseVisitor
{
    final ExperimentConfig config;
    /**
     * Raw List because it holds both Variant and EventCandidate objects.
     */
    final List variants;

    VariantAndFlagCollector(ExperimentConfig config, List variants)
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

    @Override
    public boolean visitFeature(EventCandidate feature)
    {
        variants.add(feature);

        return true;
    }
}
