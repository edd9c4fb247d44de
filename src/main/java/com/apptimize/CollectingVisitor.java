/*
 * Walks a config tree depth-first, parent before children: each child's accept calls back into
 * this visitor, which dispatches the node to the wrapped visitor and then recurses into its
 * children. The wrapped visitor's return values are ignored, so a false answer never prunes the
 * walk, and both walk methods return true.
 */
package com.apptimize;

/**
 * Walks the whole tree of a config and hands every node to the wrapped visitor.
 */
public class CollectingVisitor implements NodeVisitor
{
    final ConfigVisitor visitor;

    public CollectingVisitor(ConfigVisitor visitor)
    {
        this.visitor = visitor;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        // The container itself is reported once, before its children.
        visitor.visitContainer(config);
        for (ConfigNode child : config.getChildren())
        {
            child.accept(this);
        }
        return true;
    }

    @Override
    public boolean visitNode(ConfigNode node)
    {
        dispatch(visitor, node);
        for (ConfigNode child : node.getChildren())
        {
            child.accept(this);
        }
        return true;
    }

    /**
     * Calls the visit method of the given visitor that matches the node's kind.
     */
    static boolean dispatch(ConfigVisitor visitor, ConfigNode node)
    {
        // The checks run in this order and the first match wins, so a node of several of these
        // types reaches only one method; a node of none of them is skipped and counts as true.
        if (node instanceof ExperimentConfig)
        {
            return visitor.visitContainer((ExperimentConfig) node);
        }
        if (node instanceof Variant)
        {
            return visitor.visitVariant((Variant) node);
        }
        if (node instanceof EventCandidate)
        {
            return visitor.visitFeature((EventCandidate) node);
        }
        if (node instanceof EventBase)
        {
            return visitor.visitNode((EventBase) node);
        }
        if (node instanceof EventNode)
        {
            return visitor.visitEvent((EventNode) node);
        }
        if (node instanceof UpdateNode)
        {
            return visitor.visitUpdate((UpdateNode) node);
        }
        if (node instanceof ActionNode)
        {
            return visitor.visitAction((ActionNode) node);
        }
        if (node instanceof HookNode)
        {
            return visitor.visitHook((HookNode) node);
        }
        return true;
    }
}
