/*
 * Default ConfigVisitor in which every visit method does nothing and returns true. Subclasses
 * override only the node kinds they handle and inherit a true result for all others.
 */
package com.apptimize;

public class BaseVisitor implements ConfigVisitor
{
    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        return true;
    }

    @Override
    public boolean visitFeature(EventCandidate node)
    {
        return true;
    }

    @Override
    public boolean visitUpdate(UpdateNode config)
    {
        return true;
    }

    @Override
    public boolean visitEvent(EventNode event)
    {
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        return true;
    }

    /**
     * VariantRecorder calls this through super after its own tracking, so its visitNode result is
     * this true.
     */
    @Override
    public boolean visitNode(EventBase node)
    {
        return true;
    }

    @Override
    public boolean visitAction(ActionNode action)
    {
        return true;
    }

    @Override
    public boolean visitHook(HookNode hook)
    {
        return true;
    }
}
