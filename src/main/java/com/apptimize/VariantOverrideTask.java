/*
 * Carries the arguments of one variant override so it can run later on another thread; run passes
 * them unchanged to ExperimentManager.overrideVariant, the ids still as strings.
 */
package com.apptimize;

/**
 * Applies a variant override on the manager's executor.
 */
class VariantOverrideTask implements Runnable
{
    final ExperimentManager outer;
    final ExperimentConfig config;
    final String experimentId;
    final String variantId;
    final boolean exposure;

    VariantOverrideTask(ExperimentManager outer, ExperimentConfig config, String experimentId, String variantId, boolean exposure)
    {
        this.outer = outer;
        this.config = config;
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.exposure = exposure;
    }

    @Override
    public void run()
    {
        // Takes no lock of its own here.
        outer.overrideVariant(config, experimentId, variantId, exposure);
    }
}
