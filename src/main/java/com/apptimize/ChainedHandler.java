/*
 * Fans each kind of config visit out to a list of visitors in the order they were added and
 * combines their answers: the chain returns true only if every handler does, and an empty chain
 * returns true. Every method uses the same loop, so a later handler is still called after an
 * earlier one returned false.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each visit to its handlers in order.
 */
class ChainedHandler extends BaseVisitor
{
    /**
     * Insertion order is call order, and a handler added twice is called twice.
     */
    private final List<ConfigVisitor> handlers = new ArrayList<ConfigVisitor>();

    ChainedHandler()
    {
    }

    /**
     * Builds a two-handler chain in which first is called before second.
     */
    ChainedHandler(ConfigVisitor first, ConfigVisitor second)
    {
        handlers.add(first);
        handlers.add(second);
    }

    void add(ConfigVisitor handler)
    {
        handlers.add(handler);
    }

    @Override
    public boolean visitContainer(ExperimentConfig config)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            // &= does not short-circuit: with answers true, false, true the result is false, yet
            // the third handler still sees the config.
            result &= handler.visitContainer(config);
        }
        return result;
    }

    @Override
    public boolean visitFeature(EventCandidate node)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitFeature(node);
        }
        return result;
    }

    @Override
    public boolean visitUpdate(UpdateNode config)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitUpdate(config);
        }
        return result;
    }

    @Override
    public boolean visitEvent(EventNode event)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitEvent(event);
        }
        return result;
    }

    @Override
    public boolean visitVariant(Variant variant)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitVariant(variant);
        }
        return result;
    }

    @Override
    public boolean visitNode(EventBase node)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitNode(node);
        }
        return result;
    }

    @Override
    public boolean visitAction(ActionNode action)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitAction(action);
        }
        return result;
    }

    @Override
    public boolean visitHook(HookNode hook)
    {
        boolean result = true;
        for (ConfigVisitor handler : handlers)
        {
            result &= handler.visitHook(hook);
        }
        return result;
    }
}
