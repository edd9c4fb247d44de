package com.apptimize;

/**
 * Walk stage that allows the variant being walked only when the walker allocated it to this user.
 */
class ForwardingStage extends BaseVisitor
{
    ConfigWalker walker;
    private Variant current;

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        walker.allocate(config);
        current = null;
        return true;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        current = variant;
        return true;
    }

    Boolean isAllowed()
    {
        return current == null || walker.isAllocated(current);
    }
}
