package com.apptimize;

/**
 * Walks a config through its stages into the tracker of previous experiments.
 */
class SimpleWalker extends ConfigWalker
{
    SimpleWalker(ExperimentTracker reducer)
    {
        super(null, null, reducer);
    }

    @Override
    SimpleWalker add(ConfigVisitor stage)
    {
        super.add(stage);
        return this;
    }
}
