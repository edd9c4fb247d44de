/*
 * Walks a config tree: the container goes to the wrapped visitor first, then each child through
 * its accept call. A false from the visitor or from any child's accept ends the walk at that point
 * and is returned upward.
 */
package com.apptimize;

/**
 * Walks the tree of a config until the wrapped visitor returns false.
 */
public class SearchVisitor implements NodeVisitor
{
    final ConfigVisitor visitor;

    public SearchVisitor(ConfigVisitor visitor)
    {
        this.visitor = visitor;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        if (!visitor.visitContainer(config))
        {
            return false;
        }
        return visitChildren(config);
    }

    @Override
    public boolean visitNode(ConfigNode node)
    {
        if (!CollectingVisitor.dispatch(visitor, node))
        {
            return false;
        }
        // Children are reached only after the visitor has accepted the node itself.
        return visitChildren(node);
    }

    private boolean visitChildren(ConfigNode node)
    {
        for (ConfigNode child : node.getChildren())
        {
            if (!child.accept(this))
            {
                // A false from one child skips its remaining siblings.
                return false;
            }
        }
        return true;
    }
}
