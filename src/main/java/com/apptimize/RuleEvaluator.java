package com.apptimize;

/**
 * Walk stage that remembers the last visited node of type T and evaluates it on request.
 * Before any such node was seen the default value holds.
 */
abstract class RuleEvaluator<T, R> extends BaseVisitor
{
    private final Class<T> targetType;
    private final R defaultValue;
    private T current;

    RuleEvaluator(Class<T> targetType, R defaultValue)
    {
        this.targetType = targetType;
        this.defaultValue = defaultValue;
    }

    public R getDefaultValue()
    {
        return defaultValue;
    }

    protected abstract R evaluate(T target);

    /**
     * The value for the node currently being walked.
     */
    R currentValue()
    {
        return current == null ? defaultValue : evaluate(current);
    }

    private boolean see(Object node)
    {
        if (targetType.isInstance(node))
        {
            current = targetType.cast(node);
        }
        return true;
    }

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        current = null;
        return see(config);
    }

    @Override
    public boolean visitFeature(EventCandidate node)
    {
        return see(node);
    }

    @Override
    public boolean visitUpdate(UpdateNode node)
    {
        return see(node);
    }

    @Override
    public boolean visitEvent(EventNode event)
    {
        return see(event);
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        return see(variant);
    }

    @Override
    public boolean visitNode(EventBase node)
    {
        return see(node);
    }

    @Override
    public boolean visitAction(ActionNode action)
    {
        return see(action);
    }

    @Override
    public boolean visitHook(HookNode hook)
    {
        return see(hook);
    }
}
