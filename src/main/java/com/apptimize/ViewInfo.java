/*
 * Holds one screen part's root view weakly and builds its root node through the tracker's factory
 * the first time it is needed. Rendering, state application and descendant collection are all
 * passed on to that node. Every operation goes through getNode first, so while the root view is
 * collected and no node exists, each call does nothing or returns an empty result. refresh
 * re-reads the result, rescans children and applies state without actions, and nodes flattens the
 * tree so that start and end actions can run on every node.
 */
package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A part of the screen shown by an activity, a fragment or a popup: the root of its view tree's nodes.
 */
public class ViewInfo implements ViewTreeNode
{
    final FragmentTracker tracker;
    final Object owner;
    /**
     * Weak, so this object does not keep a discarded view tree alive; getRootView can return null.
     */
    final WeakReference<View> rootRef;
    final Integer position;
    private NodeVariantSource node;

    ViewInfo(FragmentTracker tracker, Object owner, View root, Integer position)
    {
        this.tracker = tracker;
        this.owner = owner;
        this.rootRef = new WeakReference<View>(root);
        this.position = position;
    }

    public View getRootView()
    {
        return rootRef.get();
    }

    private NodeVariantSource getNode()
    {
        View root = rootRef.get();
        // Built at most once: a node that exists is kept even after the root view has been
        // collected.
        if (node == null && root != null)
        {
            node = tracker.factory.createNode(root, this, position);
        }
        return node;
    }

    /** Matches the current result against the tree again and applies the overrides to the views. */
    void refresh()
    {
        NodeVariantSource root = getNode();
        if (root != null)
        {
            root.update();
            root.rescanChildren();
            // false leaves out actions here; start and end actions run on their own through
            // runStartActions and runEndActions.
            root.applyState(false, new HashSet<ViewTreeNode>());
        }
    }

    void runStartActions()
    {
        for (NodeVariantSource each : nodes())
        {
            each.runStartActions();
        }
    }

    void runEndActions()
    {
        for (NodeVariantSource each : nodes())
        {
            each.runEndActions();
        }
    }

    List<NodeVariantSource> nodes()
    {
        Set<ViewTreeNode> all = new HashSet<ViewTreeNode>();
        collectDescendants(all);
        List<NodeVariantSource> result = new ArrayList<NodeVariantSource>();
        // A HashSet has no order, so actions run across nodes in no fixed order, and a node
        // reached twice is listed once.
        for (ViewTreeNode each : all)
        {
            result.add((NodeVariantSource) each);
        }
        return result;
    }

    @Override
    public JSONObject toJson()
    {
        NodeVariantSource root = getNode();
        return root == null ? new JSONObject() : root.toJson();
    }

    @Override
    public List<MapComparator> getIdentifiers()
    {
        // A fresh empty list each call: this root has no identifiers to match against.
        return new ArrayList<MapComparator>();
    }

    @Override
    public void applyState(boolean includeActions, Set<ViewTreeNode> descendants)
    {
        NodeVariantSource root = getNode();
        if (root != null)
        {
            root.applyState(includeActions, descendants);
        }
    }

    @Override
    public ResultSet getResult()
    {
        return tracker.result;
    }

    @Override
    public void collectDescendants(Set<ViewTreeNode> nodes)
    {
        NodeVariantSource root = getNode();
        if (root != null)
        {
            nodes.add(root);
            root.collectDescendants(nodes);
        }
    }
}
