/*
 * Builds view-tree nodes. createNode picks a node class from the view's type and passes this
 * factory to the node, so its children are made through the same factory and shared helpers. It
 * then builds the node's subtree at once.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Creates the node that fits a view, sharing the property registry, the UI-thread helper and the event tracker.
 */
public class NodeFactory
{
    static boolean UNINSTALL;

    private final NodeProperties properties;
    private final RetryState retryState;
    private final EventTracker tracker;

    public NodeFactory(NodeProperties properties, RetryState retryState, EventTracker tracker)
    {
        this.properties = properties;
        this.retryState = retryState;
        this.tracker = tracker;
    }

    public NodeProperties getProperties()
    {
        return properties;
    }

    public RetryState getRetryState()
    {
        return retryState;
    }

    public EventTracker getTracker()
    {
        return tracker;
    }

    public boolean accepts(View view)
    {
        return view != null;
    }

    /**
     * Creates the node for the view and builds its subtree.
     */
    public NodeVariantSource createNode(View view, ViewTreeNode parent, Integer position)
    {
        ViewNode node;
        // AdapterView is tested first because it is itself a ViewGroup. Other ViewGroups get the
        // group node only when ClassAvailabilityChecker accepts the view; anything else becomes a
        // plain ViewNode.
        if (view instanceof AdapterView)
        {
            node = new AdapterViewElements((AdapterView) view, parent, position, this);
        }
        else if (view instanceof ViewGroup && ClassAvailabilityChecker.isViewEligible(view))
        {
            node = new ViewGroupElements((ViewGroup) view, parent, position, this);
        }
        else
        {
            node = new ViewNode(view, parent, position, this);
        }
        node.refreshChildren();
        return node;
    }
}
